/*
 * Extends the CSV data handler contract with a getter for a target string.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.csv.CSVDataHandler;

public interface StickerCSVDataHandler extends CSVDataHandler {

	public String getTarget();
}

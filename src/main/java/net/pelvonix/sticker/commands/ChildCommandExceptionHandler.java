/*
 * Hook that receives the runner so a command can respond to an exception.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;

public interface ChildCommandExceptionHandler{
	void handleException(CommandRunner runner) throws Exception;
}

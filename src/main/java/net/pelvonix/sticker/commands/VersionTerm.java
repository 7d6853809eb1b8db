/*
 * Holds an inclusive version range for a command and checks a current version against it, throwing
 * CommandExecutionException when the version falls outside.
 */
package net.pelvonix.sticker.commands;

import java.lang.module.ModuleDescriptor.Version;

import net.pelvonix.sticker.commands.exception.CommandExecutionException;

public class VersionTerm {

	/**
	 * Starts at 0.0 and keeps the default upper bound, so it accepts every version from 0.0
	 * through 100.00.
	 */
	public static final VersionTerm PERMANENT_COMMAND = new VersionTerm("0.0");

	private String validVersion = "0.0";
	private String removeVersion = "100.00";

	public VersionTerm(String startVersion) {
		this.validVersion = startVersion;
	}

	public VersionTerm(String startVersion, String endVersion) {
		this.validVersion = startVersion;
		this.removeVersion = endVersion;
	}

	public void compare(String currentVersion) throws CommandExecutionException {
		Version current = Version.parse(currentVersion);
		// Both bounds are inclusive: with a start of 0.1.4, version 0.1.3 throws and 0.1.4 passes.
		if (current.compareTo(Version.parse(validVersion)) < 0 || current.compareTo(Version.parse(removeVersion)) > 0) {
			throw new CommandExecutionException("このバージョンのStickerではサポートされないコマンドです");
		}
	}
}

/*
 * Root node of a definition. It holds child commands and, when executed, logs the definition
 * version and refuses to proceed if that version is newer than the running Sticker version.
 * Children are added through addChild into one final collection, and both hooks return fixed
 * constants. The debug flag is only stored and read through its accessors in this class.
 */
package net.pelvonix.sticker.commands;

import java.lang.module.ModuleDescriptor.Version;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.Sticker;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stickerの設定ファイルの親ノード。定義ファイルのバージョンがStickerのバージョン以下であることを検査する。
 */
public class StickerCommand implements ParentCommand {

	private final Commands childlen = new Commands();
	private boolean debug = false;
	private final Log log = LogFactory.getLog(Command.class);

	private String version;

	@Override
	public void addChild(ExecutableCommand child) {
		this.childlen.add(child);
	}

	@Override
	public void execute(CommandRunner runner) throws Exception {
		log.info("定義ファイルバージョン : " + this.getVersion());
		// Both strings are parsed as module versions and compared. For example, Sticker 0.1.4 with
		// definition 0.2 gives a negative result and throws, while definition 0.1.4 or 0.1 passes;
		// a string that does not parse makes Version.parse throw IllegalArgumentException.
		if (Version.parse(Sticker.VERSION).compareTo(Version.parse(this.version)) < 0) {
			throw new CommandExecutionException(this, "定義ファイルのバージョンが違います");
		}

		// This line is reached only after the check passes, so a failed check stops before
		// anything runner.run would do.
		runner.run(this);
	}

	@Override
	public Commands getChildlen() {
		return this.childlen;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public VersionTerm getVersionTerm() {
		return VersionTerm.PERMANENT_COMMAND;
	}

	public boolean isDebug() {
		return debug;
	}

	@Override
	public boolean isDebugPrint() {
		return true;
	}

	@Override
	public PostChildCommandExecutionType postChildCommandExecute(CommandRunner runner) throws Exception {
		return PostChildCommandExecutionType.NOT_REPEAT;
	}

	@Override
	public PreChildCommandExecutionType preChildCommandExecute(CommandRunner runner) throws Exception {
		return PreChildCommandExecutionType.CHILD_EXECUTE;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Sticker version:");
		buffer.append(this.getVersion());
		return buffer.toString();
	}
}

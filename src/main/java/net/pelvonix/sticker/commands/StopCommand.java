/*
 * Logs a stop message, asks the runner to stop command execution, and then still calls
 * runner.run(this) like the other commands; it requires version 0.1.4 or later.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StopCommand implements Command {

	private final Log log = LogFactory.getLog(Command.class);

	@Override
	public void execute(CommandRunner runner) throws Exception {
		log.info("Stopコマンドによりプログラムを終了します");
		runner.stopCommandExecution();
		runner.run(this);
	}

	@Override
	public VersionTerm getVersionTerm() {
		return new VersionTerm("0.1.4");
	}

	@Override
	public boolean isDebugPrint() {
		return false;
	}

	@Override
	public String toString() {
		return "<stop>";
	}
}

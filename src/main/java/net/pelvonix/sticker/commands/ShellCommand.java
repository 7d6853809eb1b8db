/*
 * Runs an external program built from the command setting after context substitution, either
 * waiting for it or starting it in the background, then hands itself to the runner. Output and
 * error streams are discarded in both modes. A non-zero exit code can stop execution only in the
 * waiting mode, and only when exitOnError is set.
 */
package net.pelvonix.sticker.commands;

import java.lang.ProcessBuilder.Redirect;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.StickerContextUtil;

import org.apache.commons.lang.SystemUtils;

public class ShellCommand implements Command {

	private boolean async;
	private String command;
	private boolean exitOnError;

	@Override
	public void execute(CommandRunner runner) throws Exception {
		String commandShell = "";
		// On Windows the line is prefixed with cmd /c so shell built-ins can run; elsewhere the
		// tokens are started directly with no shell.
		if (SystemUtils.IS_OS_WINDOWS) {
			commandShell = "cmd /c ";
		}
		final StickerContext context = runner.getStickerContext();
		// Substitution happens in two passes: context variables are applied first, then
		// replacement strings are resolved on that result.
		final String command = StickerContextUtil.applyContextValiable(context, this.getCommand());
		final String concreteCommand = StickerContextUtil.getReplacementString(context, command);

		// Trimming and then splitting on runs of whitespace turns each token into one argument,
		// and quotes get no special treatment; for example, "cmd /c dir x" becomes the four
		// arguments cmd, /c, dir and x.
		ProcessBuilder builder = new ProcessBuilder((commandShell + concreteCommand).trim().split("\\s+"))
				.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
		if (this.async) {
			// In async mode the process is started and not tracked, so its exit code is never
			// checked and exitOnError has no effect.
			builder.start();
		} else {
			Process proc = builder.start();
			proc.waitFor();
			if (this.isExitOnError() && proc.exitValue() != 0) {
				// The message carries the raw command setting, not the substituted one.
				throw new CommandExecutionException(this, "The error was detected by executing the command.\n  "
						+ this.getCommand());
			}
		}
		runner.run(this);
	}

	public String getCommand() {
		return command;
	}

	@Override
	public VersionTerm getVersionTerm() {
		return VersionTerm.PERMANENT_COMMAND;
	}

	public boolean isAsync() {
		return async;
	}

	@Override
	public boolean isDebugPrint() {
		return true;
	}

	public boolean isExitOnError() {
		return exitOnError;
	}

	public void setAsync(boolean asynchronous) {
		this.async = asynchronous;
	}

	public void setCommand(String statement) {
		this.command = statement;
	}

	public void setExitOnError(boolean exitOnError) {
		this.exitOnError = exitOnError;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("<shell> Shell command execute:\n");

		buffer.append(" asynchronous:");
		buffer.append(this.isAsync());
		buffer.append("\n");

		buffer.append(" exitOnError:");
		buffer.append(this.isExitOnError());
		buffer.append("\n");

		buffer.append(" command:");
		buffer.append(this.getCommand());
		buffer.append("\n");

		return buffer.toString();
	}

}

/*
 * Logs its text after context replacement, then hands itself to the runner; it requires version
 * 0.0.3 or later, and isDebugPrint returns false.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.commands.util.StickerContextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfoCommand implements Command {

	private final Log log = LogFactory.getLog(Command.class);
	private String text;

	@Override
	public void execute(CommandRunner runner) throws Exception {
		// The text is resolved through StickerContextUtil.getReplacementString against the
		// runner's context before logging, so the log shows the resolved form rather than the raw
		// setting.
		log.info(StickerContextUtil.getReplacementString(runner.getStickerContext(), this.getText()));
		runner.run(this);
	}

	public String getText() {
		return text;
	}

	@Override
	public VersionTerm getVersionTerm() {
		return new VersionTerm("0.0.3");
	}

	@Override
	public boolean isDebugPrint() {
		return false;
	}

	public void setText(String txt) {
		this.text = txt;
	}

	@Override
	public String toString() {
		return this.text;
	}

}

/*
 * Defines one named value in the shared StickerContext: execute stores the value under the
 * prefixed name and then hands itself to the runner. It requires version 0.1.4 or later.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.StickerContext;

import org.apache.commons.lang.SystemUtils;

public class ValiableCommand implements Command {

	/**
	 * Every key this command writes starts with this prefix; for example, a name of dir is stored
	 * under CONTEXT_VALIANT_VALUE:dir.
	 */
	public static final String CONTEXT_VALIABLE_PREFIX = "CONTEXT_VALIANT_VALUE:";

	private String name;
	private String value;

	@Override
	public void execute(CommandRunner runner) throws Exception {
		final StickerContext context = runner.getStickerContext();
		// Name and value are stored as given, and a null name still yields a key, because string
		// concatenation turns it into the text null after the prefix.
		context.put(ValiableCommand.CONTEXT_VALIABLE_PREFIX + this.getName(), this.getValue());

		runner.run(this);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public VersionTerm getVersionTerm() {
		return new VersionTerm("0.1.4");
	}

	@Override
	public boolean isDebugPrint() {
		return true;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<valiable> valiant definition:");
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" name:");
		buffer.append(this.getName());
		buffer.append("  / value:");
		buffer.append(this.getValue());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		return buffer.toString();
	}

}

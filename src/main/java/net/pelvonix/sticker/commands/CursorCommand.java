/*
 * Registers itself in the runner's context under a prefixed name, then passes itself to the
 * runner. Its SQL is resolved against context variables on each getSql call, using the context
 * stored by execute.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.Messages;
import net.pelvonix.sticker.commands.util.StickerContextUtil;

import org.apache.commons.lang.SystemUtils;

public class CursorCommand implements Command{

	/**
	 * Context keys are this prefix plus the cursor name, so cursor entries do not collide with
	 * other context entries.
	 */
	public static final String CURSOR_NAME_PREFIX = Messages.getString("net.pelvonix.sticker.commands.CursorCommand.cursor_name_prefix"); //$NON-NLS-1$
	private String name;
	private String sql;
	/**
	 * Null until execute runs, so getSql and toString before that resolve against a null context.
	 */
	private StickerContext context;
	
	public void execute(final CommandRunner runner) throws Exception {
		
		
		context = runner.getStickerContext();
		
		// A second cursor with the same name in the same context throws before anything is
		// registered.
		if (context.containsKey(CURSOR_NAME_PREFIX + getName())){
			throw new CommandExecutionException(Messages.getString("net.pelvonix.sticker.commands.CursorCommand.Duplicated_cursor_name") + getName()); //$NON-NLS-1$
		}
		
		// Registration happens before runner.run, so the cursor is already in the context while
		// the runner handles it.
		context.put(CURSOR_NAME_PREFIX + getName(), this);
		
		runner.run(this);
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		// Variables are substituted on every call, so later changes to the context show up in the
		// returned SQL.
		return StickerContextUtil.applyContextValiable(context, sql);
	}

	/**
	 * このコマンドのバージョンの範囲を返します。
	 * @return
	 */
	public VersionTerm getVersionTerm(){
		return new VersionTerm("0.1.3");
	}

	public boolean isDebugPrint() {
		return true;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setSql(final String sql) {
		this.sql = sql;
	}

	/* （非 Javadoc）
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		final StringBuffer buffer = new StringBuffer();
		buffer.append("<cursor>"); //$NON-NLS-1$
		buffer.append(" name : "); //$NON-NLS-1$
		buffer.append(getName());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(getSql());

		return buffer.toString();
	}
	
}

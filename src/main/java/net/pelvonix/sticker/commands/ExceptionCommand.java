/*
 * Parent command that holds a child list. Its hooks do not check the runner: children are always
 * requested to execute, and no repeat is ever requested. Whether the children run at all therefore
 * depends on how the runner invokes this command.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;

/**
 * このクラスはエラーの発生時に子コマンドを実行します。
 * 例外が発生しない場合は子コマンドは実行されません。
 */
public class ExceptionCommand implements ParentCommand {
	private final Commands childlen = new Commands();

	/* (非 Javadoc)
	 * @see net.pelvonix.sticker.commands.ParentCommand#addChild(net.pelvonix.sticker.commands.ExecutableCommand)
	 */
	public void addChild(final ExecutableCommand child) {
		childlen.add(child);
	}

	public void execute(final CommandRunner runner) throws Exception {
		runner.run(this);
	}

	/* (非 Javadoc)
	 * @see net.pelvonix.sticker.commands.ParentCommand#getChildlen()
	 */
	public Commands getChildlen() {
		return childlen;
	}

	/**
	 * このコマンドのバージョンの範囲を返します。
	 * @return
	 */
	public VersionTerm getVersionTerm(){
		return VersionTerm.PERMANENT_COMMAND;
	}

	/**
	 * Returns true, but toString is not overridden, so the logged debug text is the default
	 * Object.toString output.
	 */
	public boolean isDebugPrint() {
		return true;
	}

	/**
	 * 子コマンドを実行した後に呼び出されるメソッドです。
	 */
	public PostChildCommandExecutionType postChildCommandExecute(final CommandRunner runner) throws Exception{
		return PostChildCommandExecutionType.NOT_REPEAT;
	}

	/**
	 * 子コマンドを実行する前に呼び出されるメソッドです。
	 * このコマンドは子コマンドのラッパーであるため
	 * 子コマンドを実行することを示すCHILD_EXECUTEを返します。
	 */
	public PreChildCommandExecutionType preChildCommandExecute(final CommandRunner runner) throws Exception{
		// Returns CHILD_EXECUTE regardless of the runner's state, leaving the decision to run the
		// children with the caller.
		return PreChildCommandExecutionType.CHILD_EXECUTE;
	}

}

/*
 * Parent command that binds its children to a named connection. Before the children run, it sets
 * the pool's current connection name to its own; afterwards it resets that name to null and asks
 * for no repeat. handleException rolls back the pool's remote connection unless it is in
 * auto-commit mode.
 */
package net.pelvonix.sticker.commands;

import java.sql.Connection;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;

/**
 * スティッカーの接続コマンドを表すクラス。
 * 接続コマンドは、このコマンドの子コマンドに対して
 * 指定の接続先を使用するように設定します。
 * 子コマンドで例外が発生した場合、自動コミットでなければ
 * ロールバックします。
 */
public class ConnectCommand implements ParentCommand, ChildCommandExceptionHandler {
	/**
	 * Package-private and non-final, unlike the child lists in the other parent commands.
	 */
	Commands childlen = new Commands();
	private String name;

	/* （非 Javadoc）
	 * @see net.pelvonix.sticker.commands.ParentCommand#addChild(net.pelvonix.sticker.commands.ExecutableCommand)
	 */
	public void addChild(final ExecutableCommand child) {
		childlen.add(child);
	}

	public void execute(final CommandRunner runner) throws Exception {
		runner.run(this);
	}

	/* （非 Javadoc）
	 * @see net.pelvonix.sticker.commands.ParentCommand#getChildlen()
	 */
	public Commands getChildlen() {
		return childlen;
	}

	public String getName() {
		return name;
	}

	/**
	 * このコマンドのバージョンの範囲を返します。
	 * @return
	 */
	public VersionTerm getVersionTerm(){
		return VersionTerm.PERMANENT_COMMAND;
	}

	/* （非 Javadoc）
	 * @see net.pelvonix.sticker.commands.ChildCommandExceptionHandler#handleException(net.pelvonix.sticker.CommandRunner)
	 */
	public void handleException(final CommandRunner runner) throws Exception {
		final Connection currentRemoteConnection = runner.getConnectionPool().getRemoteConnection();
		// Rollback happens only when auto-commit is off; with auto-commit on, there is nothing
		// pending to undo.
		if (currentRemoteConnection.getAutoCommit() == false){
			currentRemoteConnection.rollback();
		}
	}

	public boolean isDebugPrint() {
		return true;
	}

	/**
	 * 子コマンドの実行終了後に呼び出されます。
	 * このコマンドでは現在の接続名を解除します。
	 */
	public PostChildCommandExecutionType postChildCommandExecute(final CommandRunner runner) throws Exception{
		// The name is reset to null rather than to any earlier value, so no connection name stays
		// current after this block.
		runner.getConnectionPool().setCurrentConnectionName(null);

		return PostChildCommandExecutionType.NOT_REPEAT;
	}

	/**
	 * 子コマンドを実行する前に呼び出されます。
	 * このコマンドでは現在の接続名を設定します。
	 */
	public PreChildCommandExecutionType preChildCommandExecute(final CommandRunner runner) throws Exception{
		// Returning CHILD_EXECUTE means the children always run, with this command's name as the
		// current connection.
		runner.getConnectionPool().setCurrentConnectionName(getName());

		return PreChildCommandExecutionType.CHILD_EXECUTE;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * このコマンドの文字列表現を返します。
	 */
	@Override
	public String toString() {

		final StringBuffer buffer = new StringBuffer();
		buffer.append("<connect>"); //$NON-NLS-1$
		buffer.append(" connect to "); //$NON-NLS-1$
		// For example, the name "main" renders as "<connect> connect to main.".
		buffer.append(getName());
		buffer.append('.');

		return buffer.toString();
	}
}

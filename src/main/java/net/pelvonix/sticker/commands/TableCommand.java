/*
 * Builds a CREATE TABLE statement from the command's name and the string form of each child, runs
 * it on the pool's local connection, records the table name with the pool, then passes itself to
 * the runner. Children must be added through addChild before execute is called, since the column
 * list is read only there.
 */
package net.pelvonix.sticker.commands;

import java.sql.Statement;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.ConnectionPool;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;

/**
 * ローカルの HSQL DB にテーブルを作成するコマンド。
 * 列の定義は子の ColumnCommand から作成する。
 */
public class TableCommand implements ParentCommand {

	Commands childlen = new Commands();

	private String name;

	@Override
	public void addChild(ExecutableCommand child) {
		this.childlen.add(child);
	}

	@Override
	public void execute(CommandRunner runner) throws Exception {
		final ConnectionPool pool = runner.getConnectionPool();
		final StringBuffer sql = new StringBuffer("create table ");
		sql.append(getName());
		sql.append(" (");
		// Each child contributes its toString text followed by a comma, so a child's toString must
		// yield a column definition.
		for (ExecutableCommand column : this.childlen) {
			sql.append(column);
			sql.append(',');
		}
		// Turns the trailing comma into the closing parenthesis, e.g. "create table T (a INT,b
		// INT," becomes "create table T (a INT,b INT)".
		sql.replace(sql.length() - 1, sql.length(), ")");
		try {
			final Statement stmt = pool.getLocalConnection().createStatement();
			try {
				stmt.execute(sql.toString());
			} finally {
				// Closed in finally so the statement is released even when the SQL fails.
				stmt.close();
			}
		} catch (Exception e) {
			throw new CommandExecutionException(this, e);
		}
		// Reached only after the statement succeeded, so failed tables are never registered.
		pool.addLocalTableName(getName());

		runner.run(this);
	}

	@Override
	public Commands getChildlen() {
		return this.childlen;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public VersionTerm getVersionTerm() {
		return VersionTerm.PERMANENT_COMMAND;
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

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "<table> local table definition: " + getName();
	}

}

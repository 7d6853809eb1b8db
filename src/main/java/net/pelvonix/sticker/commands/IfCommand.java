/*
 * Runs a named cursor's SQL and compares the first column of its first row, as text, with value.
 * On a match the nested commands run once. execute makes the decision and stores it in
 * childExecute, which preChildCommandExecute reads during runner.run. postChildCommandExecute
 * never asks for a repeat.
 */
package net.pelvonix.sticker.commands;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.ConnectionPool;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.TargetType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.Messages;

import org.apache.commons.lang.SystemUtils;

/**
 * Cursorの先頭行を評価し、ValueとMatchした場合に 子要素を実行するコマンド
 *
 */
public class IfCommand implements ParentCommand {

    Commands childlen = new Commands();

    private TargetType target = TargetType.remote;

    private String name;

    private String value;

    /**
     * Set by execute and read by preChildCommandExecute and toString. It keeps its last value
     * until the next execute.
     */
    private boolean childExecute = false;

    public void addChild(ExecutableCommand child) {
        this.childlen.add(child);
    }

    public void execute(CommandRunner runner) throws Exception {

        ConnectionPool pool = runner.getConnectionPool();
        StickerContext context = runner.getStickerContext();

        // Reset on every run so a match from an earlier run cannot carry over.
        this.childExecute = false;

        Connection con = pool.getLocalConnection();
        // The cursor is looked up under CURSOR_NAME_PREFIX plus name, and a missing cursor fails
        // before any query runs.
        CursorCommand cursor = (CursorCommand) context
                .get(CursorCommand.CURSOR_NAME_PREFIX + getName());
        if (cursor == null) {
            throw new CommandExecutionException(
                    Messages.getString("net.pelvonix.sticker.commands.CursorCommand.Cursor_not_found")
                            + getName());
        }
        if (this.target == TargetType.remote) {
            con = pool.getRemoteConnection();
        }
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Only an SQLException while opening the cursor is wrapped with the open-failure
            // message, with the original exception kept as the cause.
            try {
                stmt = con.createStatement();
                rs = stmt.executeQuery(cursor.getSql());
            } catch (SQLException se) {
                throw new CommandExecutionException(this,
                        Messages.getString("net.pelvonix.sticker.commands.CursorCommand.Cursor_open_failure")
                                + getName(), se);
            }

            ResultSetMetaData meta = rs.getMetaData();
            // With no rows or no columns the children are skipped and runner.run is never called.
            if (rs.next() && meta.getColumnCount() > 0) {
                Object first = rs.getObject(1);
                // Compares by toString. A numeric 1 matches value "1", but a decimal 1.0 gives
                // "1.0" and does not, and SQL NULL never matches.
                if (first != null && getValue().equals(first.toString())) {
                    this.childExecute = true;
                    runner.run(this);
                }
            }
        } finally {
            // The statement and then the result set are closed whether or not the children ran or
            // threw.
            if (stmt != null) {
                stmt.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
    }

    public Commands getChildlen() {
        return this.childlen;
    }

    public String getName() {
        return this.name;
    }

    public String getTarget() {
        return this.target.name();
    }

    public String getValue() {
        return this.value;
    }

    public VersionTerm getVersionTerm() {
        return new VersionTerm("0.1.3");
    }

    public boolean isDebugPrint() {
        return false;
    }

    public PostChildCommandExecutionType postChildCommandExecute(
            CommandRunner runner) throws Exception {
        // The children run at most once per execute.
        return PostChildCommandExecutionType.NOT_REPEAT;
    }

    public PreChildCommandExecutionType preChildCommandExecute(
            CommandRunner runner) throws Exception {

        // Passes on the decision execute already made.
        return this.childExecute ? PreChildCommandExecutionType.CHILD_EXECUTE
                : PreChildCommandExecutionType.CHILD_NOT_EXECUTE;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTarget(String target) {
        this.target = TargetType.valueOf(target);
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<if> : child execute ... ");
        buffer.append(this.childExecute);
        buffer.append(SystemUtils.LINE_SEPARATOR);
        buffer.append(" cursor");
        buffer.append(':');
        buffer.append(getName());
        buffer.append(SystemUtils.LINE_SEPARATOR);
        buffer.append(" target");
        buffer.append(':');
        buffer.append(getTarget());
        buffer.append(SystemUtils.LINE_SEPARATOR);
        return buffer.toString();
    }

}

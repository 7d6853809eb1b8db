/*
 * Loops over the rows of a named cursor and runs the nested commands once per row, giving each
 * pass its own field frame. execute finds the CursorCommand stored in the context, runs its SQL on
 * the chosen connection and keeps the statement and result set in fields. runner.run(this) then
 * drives the loop through the two hooks. preChildCommandExecute moves to the first row and pushes
 * its columns, and postChildCommandExecute pops that frame and advances. It then either pushes the
 * next row and asks for a repeat, or closes the cursor and stops.
 */
package net.pelvonix.sticker.commands;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.ConnectionPool;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.TargetType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.Messages;

/**
 * Cursor名で指定されたCursorを1行ずつさらって
 * ネストされたコマンドを実行する。
 * カーソルをさらった1回ごとに新しい変数コンテキストが構成される.
 *
 */
public class ForCommand implements ParentCommand {

    /**
     * Holds the nested commands, which run once per cursor row.
     */
    Commands childlen = new Commands();

    private TargetType target = TargetType.remote;

    private String name;

    /**
     * Shared between execute and the two hooks, and only meaningful while runner.run(this) is in
     * progress.
     */
    private Statement cursorStatement = null;
    private ResultSet cursorRecordSet = null;

    public void addChild(ExecutableCommand child) {
        this.childlen.add(child);
    }

    public void execute(CommandRunner runner) throws Exception {

        ConnectionPool pool = runner.getConnectionPool();
        StickerContext context = runner.getStickerContext();

        Connection con = pool.getLocalConnection();
        // The cursor is stored in the context under CURSOR_NAME_PREFIX plus this command's name. A
        // missing cursor fails before any query runs.
        CursorCommand cursor = (CursorCommand)context.get(CursorCommand.CURSOR_NAME_PREFIX+getName());
        if( cursor == null ) {
            throw new CommandExecutionException(Messages.getString("net.pelvonix.sticker.commands.CursorCommand.Cursor_not_found")+getName());
        }
        if (this.target==TargetType.remote ) {
            con = pool.getRemoteConnection();
        }

        // On any failure while opening, whatever was created is closed and cursorRecordSet is left
        // null, so the check below throws the open-failure message. The original exception is not
        // kept.
        try {
            this.cursorStatement = con.createStatement();
            this.cursorRecordSet = this.cursorStatement.executeQuery(cursor.getSql());
        } catch (Exception e) {
            if ( this.cursorStatement != null ) {
                this.cursorStatement.close();
            }
            if (this.cursorRecordSet != null ) {
                this.cursorRecordSet.close();
            }
            this.cursorRecordSet = null;
        }
        if ( this.cursorRecordSet == null ) {
            throw new CommandExecutionException(this,Messages.getString("net.pelvonix.sticker.commands.CursorCommand.Cursor_open_failure")+getName());
        }

        // The statement is closed even when a child command throws.
        try {
            runner.run(this);
        } finally {
            this.cursorStatement.close();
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

    public VersionTerm getVersionTerm() {
        return new VersionTerm("0.1.3");
    }

    public boolean isDebugPrint() {
        return false;
    }

    /**
     * For two rows the flow is this: pre pushes row 1, then post pops it, moves to row 2, pushes
     * it and returns REPEAT_EXECUTE. The second post pops row 2, moves past the end, closes the
     * cursor and returns NOT_REPEAT, so the children run twice.
     */
    public PostChildCommandExecutionType postChildCommandExecute(
            CommandRunner runner) throws Exception {
        boolean last = true;
        if ( this.cursorRecordSet != null ) {
            // Pops the frame pushed for the pass that just finished, keeping pushes and pops
            // paired.
            runner.getStickerContext().popFieldStack();
            // The return value of next is ignored, and isAfterLast decides whether the loop ends.
            this.cursorRecordSet.next();
            last = this.cursorRecordSet.isAfterLast(); 
        }
        if ( last ) {
            try {
                if( this.cursorStatement != null ) {
                    this.cursorStatement.close();
                }
                if( this.cursorRecordSet != null ) {
                    this.cursorRecordSet.close();
                }
            } catch (SQLException e) {
            }
        } else {
            StickerContext context = runner.getStickerContext();

            if ( this.cursorRecordSet != null ) {
                ResultSetMetaData metaData = this.cursorRecordSet.getMetaData();
                Map<String,Object> fieldMap = new HashMap<String,Object>();
                // Keys are upper-cased, so columns id and name are read as ID and NAME. Columns
                // that differ only by case overwrite each other.
                for( int c=1 ; c <= metaData.getColumnCount() ; c++ ) {
                   fieldMap.put(metaData.getColumnName(c).toUpperCase(), this.cursorRecordSet.getObject(c));
                }
                context.pushFieldStack(fieldMap);
            }
        }
        return last?PostChildCommandExecutionType.NOT_REPEAT:PostChildCommandExecutionType.REPEAT_EXECUTE;
    }

    /**
     * Starts the loop only once, while the cursor still sits before its first row.
     */
    public PreChildCommandExecutionType preChildCommandExecute(
            CommandRunner runner) throws Exception {

        //カーソルが先頭行の前にあれば、子コマンドを実行する
        boolean execute = false;
        if ( this.cursorRecordSet != null ) {
            // isBeforeFirst is false for a result set with no rows, so an empty cursor runs the
            // children zero times and pushes no frame.
            execute = this.cursorRecordSet.isBeforeFirst();
        }

        if ( execute ) {
            StickerContext context = runner.getStickerContext();

            ResultSetMetaData metaData = this.cursorRecordSet.getMetaData();
            //最初の行に移動
            this.cursorRecordSet.next();
            Map<String,Object> fieldMap = new HashMap<String,Object>();
            for( int c=1 ; c <= metaData.getColumnCount() ; c++ ) {
               fieldMap.put(metaData.getColumnName(c).toUpperCase(), this.cursorRecordSet.getObject(c));
            }
            context.pushFieldStack(fieldMap);
        }

        return execute?PreChildCommandExecutionType.CHILD_EXECUTE:PreChildCommandExecutionType.CHILD_NOT_EXECUTE;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTarget(String target) {
        this.target = TargetType.valueOf(target);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<For name=\"");
        buffer.append(getName());
        buffer.append("\" ");
        buffer.append("target=\"");
        buffer.append(getTarget());
        buffer.append("\">");
        return buffer.toString();
    }

}

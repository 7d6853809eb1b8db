/*
 * Checked exception that carries the command that raised it and an optional extra info object,
 * besides the usual message and cause. Each constructor taking a command first chains to a plain
 * constructor for message and cause, then sets the command field. getAppendInfo turns the extra
 * info into a string, and gives an empty string when none was given.
 */
package net.pelvonix.sticker.commands.exception;

import net.pelvonix.sticker.commands.ExecutableCommand;

public class CommandExecutionException extends Exception {
    private static final long serialVersionUID = 2320501039299916888L;

    /**
     * Transient, so a serialized and restored exception returns null from getCauseCommand.
     */
    private transient ExecutableCommand causeCommand;
    private Object appendInfo;

    public CommandExecutionException() {
        super();
    }

    public CommandExecutionException(ExecutableCommand causeCommand) {
        this();
        this.causeCommand = causeCommand;
    }

    public CommandExecutionException(ExecutableCommand causeCommand,
            Object appendInfo, Throwable cause) {
        // The chained constructor already stores the command and cause, so only appendInfo is left
        // to set here.
        this(causeCommand, cause);
        this.appendInfo = appendInfo;
    }

    public CommandExecutionException(ExecutableCommand causeCommand, String message) {
        this(message);
        this.causeCommand = causeCommand;
    }

    public CommandExecutionException(ExecutableCommand causeCommand,
            String message, Throwable cause) {
        this(message, cause);
        this.causeCommand = causeCommand;
    }

    public CommandExecutionException(ExecutableCommand causeCommand,
            Throwable cause) {
        this(cause);
        this.causeCommand = causeCommand;
    }

    public CommandExecutionException(String message) {
        super(message);
    }

    public CommandExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandExecutionException(Throwable cause) {
        super(cause);
    }

    public String getAppendInfo() {
        return (appendInfo == null) ? "" : appendInfo.toString();
    }

    /**
     * この例外を引き起こしたコマンドを返します
     * @return 引き金となったコマンド
     */
    public ExecutableCommand getCauseCommand() {
        return causeCommand;
    }
}

/*
 * Unchecked exception for CSV parsing failures that carries an optional line number and builds its
 * localized text from message keys, that line number and the cause's message.
 */
package net.pelvonix.csv.exception;

import net.pelvonix.sticker.commands.util.Messages;

import org.apache.commons.lang.SystemUtils;

/**
 * Packege名 : net.pelvonix.csv.exception
 *
 * 概要 : CSV ファイルの解析時にExceptionとして発生するオブジェクト。 同時に行数も表す
 *
 */
public class CSVParseException extends RuntimeException {

  /**
   * 説明 : SerialVersionUID
   */

  private static final long serialVersionUID = 8452097775791827667L;

  /**
   * 説明 : 行数フィールド<br>
   * 備考 : なし
   */

  private int lineNo = -1;

  public CSVParseException(int no) {
    super();
    this.lineNo = no;
  }

  public CSVParseException(int no, String message) {
    super(message);
    this.lineNo = no;
  }

  public CSVParseException(int no, String message, Throwable cause) {
    super(message, cause);
    this.lineNo = no;
  }

  public CSVParseException(int no, Throwable cause) {
    super(cause);
    this.lineNo = no;
  }

  /**
   * Leaves lineNo at -1, so getMessage omits both the line-number label and the value.
   */
  public CSVParseException(Throwable cause) {
    super(cause);
  }

  public int getLineNo() {
    return this.lineNo;
  }

  @Override
  public String getLocalizedMessage() {
    // Returns the same composed text as getMessage, so callers see identical output from either
    // method.
    return getMessage();
  }

  @Override
  public String getMessage() {
    // Builds the text from message keys and ignores any message given to a constructor; for
    // example lineNo 12 with a cause gives the base error text, the line label, 12, a line
    // separator, then the cause label and the cause's localized message. The separator is appended
    // even without a cause, and any lineNo other than -1, including 0, is printed.
    StringBuilder messageString = new StringBuilder(
            Messages.getString("net.pelvonix.csv.exception.errormessage")).
            append(this.lineNo == -1 ? ""
            : Messages.getString("net.pelvonix.csv.exception.errormessage.lineno")).
            append(this.lineNo == -1 ? "" : this.lineNo).
            append(SystemUtils.LINE_SEPARATOR).
            append(super.getCause() != null
            ? Messages.getString("net.pelvonix.csv.exception.errorcause")
            + super.getCause().getLocalizedMessage() : "");
    return messageString.toString();
  }
}

/*
 * Loads rows from a CSV file, or from an existing local table, and inserts each one into the
 * destination table on the local or remote connection. execute resolves the source through the
 * context and chooses the input. A path is parsed as a file, while a local table name is read with
 * "select *". In both cases CSVParser gets this object as its handler, so rows come back through
 * addCSVData. addCSVData uses the pool and context that execute stores in fields.
 */
package net.pelvonix.sticker.commands;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.pelvonix.csv.CSVParser;
import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.ConnectionPool;
import net.pelvonix.sticker.Sticker;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.enums.TargetType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.StickerContextUtil;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * データベースインポートコマンド
 * テーブルへの書き込み処理を実装
 * 
 *
 */
public class ImportCommand implements Command, StickerCSVDataHandler {

	private final Log log = LogFactory.getLog(Command.class);

	/**
	 * Set by execute and used by addCSVData to get the insert connection.
	 */
	private ConnectionPool conPool;

	private String destination;

	private String fileCharset = SystemUtils.FILE_ENCODING;

	private boolean header = true;

	/**
	 * ラベル
	 */
	private String labe;

	private char quot = CSVParser.QUOTE_NONE;

	private char separator = ',';

	/**
	 * ソースデータ
	 */
	private String source;

	/**
	 * Chooses the connection used for inserts. A source table is always read from the local
	 * connection whatever this is set to.
	 */
	private TargetType target = TargetType.remote;

	/**
	 * Initialize When executed command
	 */
	private StickerContext context;

	/**
	 * Inserts one parsed row, with a new prepared statement per row.
	 */
	public void addCSVData(String[] currentDatas) throws Exception {

		// DBへ書き込み
		String destination = StickerContextUtil.getReplacementString(
				this.context, getDestination());

		// The insert has one placeholder per field and no column list, so the fields must follow
		// the destination table's column order.
		String sql = createInsertPrepareStatement(destination, currentDatas);
		PreparedStatement stmt = null;

		Connection targetConnection = null;
		// local inserts through the local connection, and any other target inserts through the
		// remote one.
		if (TargetType.local == this.target) {
			targetConnection = this.conPool.getLocalConnection();
		} else {
			targetConnection = this.conPool.getRemoteConnection();
		}

		stmt = targetConnection.prepareStatement(sql);
		int parameterIndex = 1;
		for (Object field : currentDatas) {
			// Empty strings are bound as null, so a row {"1",""} inserts 1 and SQL NULL.
			stmt.setObject(parameterIndex++, "".equals(field) ? null
					: field);
		}
		// Debug output lists each value in brackets, for example "[1][]" for the row above.
		if (Sticker.isDebug()) {
			StringBuffer buffer = new StringBuffer();
			for (String param : currentDatas) {
				buffer.append('[').append(param).append(']');
			}
			this.log.debug(stmt + ": parameters=" + buffer.toString());
		}
		try {
			// On failure the row is logged at error level and the exception rethrown. The
			// statement is closed either way.
			stmt.executeUpdate();
		} catch (Exception e) {
			StringBuffer buffer = new StringBuffer();
			for (String param : currentDatas) {
				buffer.append('[').append(param).append(']');
			}
			this.log.error(buffer.toString());
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * PreparedStatement用insert文を作成.
	 */
	private String createInsertPrepareStatement(String targetTable,
			String[] values) throws UnsupportedEncodingException {

		// For table T and two fields this builds "insert into T values (?,?," before the trailing
		// comma is fixed.
		StringBuffer sql = new StringBuffer("insert into ");
		sql.append(targetTable);
		sql.append(" values (");

		for (@SuppressWarnings("unused")
		String field : values) {
			sql.append('?');
			sql.append(',');
		}
		// Replaces the last comma with ")", giving "insert into T values (?,?)".
		sql.replace(sql.length() - 1, sql.length(), ")");
		return sql.toString();
	}

	public void execute(CommandRunner runner) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		this.context = runner.getStickerContext();
		try {
			this.conPool = runner.getConnectionPool();

			String source = StickerContextUtil.getReplacementString(
					this.context, getSource());
			// The source is read as a file path unless it names an existing local table. A
			// relative path resolves against the process working directory.
			if (!this.conPool.existsLocalTable(source)) {
				new CSVParser(this).doParse(new File(source));
			} else {
				Connection sourceConnection = null;
				String sourceTableName = null;
				sourceConnection = this.conPool.getLocalConnection();
				sourceTableName = source;
				// "select *" reads columns in table order. Together with the positional insert,
				// this means the source and destination tables need matching column order.
				stmt = sourceConnection.prepareStatement("select * from "
						+ sourceTableName);
				rs = stmt.executeQuery();
				new CSVParser(this).doParse(rs);
			}

			// runner.run is called only after every row has been imported.
			runner.run(this);
		} catch (Exception e) {
			// Any failure, including a failed insert from addCSVData, is rethrown wrapped with
			// this command.
			throw new CommandExecutionException(this, e);
		} finally {
			// The result set and statement exist only when the source was a local table, so in
			// file mode both are null.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public String getDestination() {
		return this.destination;
	}

	public String getFileCharset() {
		return this.fileCharset;
	}

	/**
	 * @return the labe
	 */
	@Deprecated
	public String getLabe() {
		return this.labe;
	}

	public char getQuot() {
		return this.quot;
	}

	public char getSeparator() {
		return this.separator;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * @return the target
	 */
	public String getTarget() {
		return this.target.name();
	}

	public VersionTerm getVersionTerm() {
		return VersionTerm.PERMANENT_COMMAND;
	}

	public boolean isDebugPrint() {
		return true;
	}

	public boolean isHeader() {
		return this.header;
	}

	public void setDestination(String dest) {
		this.destination = dest;
	}

	public void setFileCharset(String charset) {
		this.fileCharset = charset;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	/**
	 * @param labe
	 *            the labe to set
	 */
	@Deprecated
	public void setLabe(String labe) {
		this.labe = labe;
	}

	public void setQuot(char quot) {
		this.quot = quot;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * valueOf needs an exact constant name and throws IllegalArgumentException otherwise.
	 */
	public void setTarget(String target) {
		this.target = TargetType.valueOf(target);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<import> import execute:");
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" source");
		buffer.append(':');
		buffer.append(getSource());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" destination");
		buffer.append(':');
		buffer.append(getDestination());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" target");
		buffer.append(':');
		buffer.append(getTarget());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" header");
		buffer.append(':');
		buffer.append(isHeader());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" separator");
		buffer.append(':');
		buffer.append(getSeparator());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" quot");
		buffer.append(':');
		// Prints "None" for QUOTE_NONE instead of the raw character.
		buffer.append(getQuot() == CSVParser.QUOTE_NONE ? "None" : getQuot());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" charset");
		buffer.append(':');
		buffer.append(getFileCharset());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		return buffer.toString();
	}

}

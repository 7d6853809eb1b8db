/*
 * Runs a query and sends each result row either to a CSV file or, when the resolved destination
 * names an existing local table, into that table. execute resolves context placeholders in the SQL
 * and the destination, runs the query on the local or remote connection, and in file mode opens
 * the CSV writer and writes the header. It then hands the result set to CSVParser with this object
 * as its handler, so rows come back through addCSVData. addCSVData relies on the pool, context and
 * writer that execute stores in fields, so execute must set them first.
 */
package net.pelvonix.sticker.commands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import net.pelvonix.csv.CSVParser;
import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.ConnectionPool;
import net.pelvonix.sticker.Sticker;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.enums.TargetType;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.StickerContextUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * SQLの結果をCSVファイルまたはローカルテーブルへエクスポートするコマンド.
 * 
 */
public class ExportCommand implements Command , StickerCSVDataHandler {

    /**
     * Logs under the Command class category, the same category ImportCommand uses.
     */
    private final Log log = LogFactory.getLog(Command.class);
    
    private ConnectionPool conPool;
    
    private String destination;
    
    private String fileCharset = SystemUtils.FILE_ENCODING;
    
    private boolean header = true;
    
    private boolean overwrite = true;
    
    /**
     * QUOTE_NONE is the default, and toString prints it as "None".
     */
    private char quot = CSVParser.QUOTE_NONE;
    
    private char separator = ',';
    
    private String sql = "";
    
    private TargetType target = TargetType.remote;

    /**
     * execute opens this only in file mode and closes it in its finally block, and addCSVData
     * writes rows to it.
     */
    private CsvListWriter writer;
    
    private StickerContext context;
    
    /**
     * Handles one row. It resolves the destination again and repeats the existsLocalTable check
     * that execute made, so rows go to the same place that execute prepared for unless the context
     * or the local tables change in between.
     */
    public void addCSVData(String[] currentDatas) throws Exception {
        // CSVファイルへ出力
        String destination = StickerContextUtil.getReplacementString(this.context, getDestination());
        if(!this.conPool.existsLocalTable(destination)) {
            // Rewrites the caller's array in place. For example, a cell "a\r\nb" becomes "a\nb", a
            // lone "\r" also becomes "\n", and a null cell becomes "", so the writer never gets a
            // null cell.
            for ( int c=0 ; c < currentDatas.length ; c++ ) {
                if( currentDatas[c] == null ) {
                    currentDatas[c] = "";
                }
                // 改行コードを\nに統一
                currentDatas[c] = currentDatas[c].replaceAll("(\r\n)|(\r)", "\n");
            }
            // The return keeps file-mode rows out of the table insert below.
            this.writer.write(currentDatas);
            return;
        }
  
        // DBへエクスポート
        String sql = createInsertPrepareStatement(destination, currentDatas);
        
        sql = sql.replaceAll("\t", " ");   // タブをスペースに置換えを行う
        
        if ( sql.charAt(sql.length()-1) == ';') {
            sql = sql.substring(0, sql.length()-1);  // When Statement ends ';' , remove it
        }
        
        // Table mode always inserts through the local connection, because target only chooses
        // where the export query runs.
        Connection destConnection = this.conPool.getLocalConnection();
        PreparedStatement stmt = destConnection.prepareStatement(sql);
        // JDBC parameters are 1-based. The insert names no columns, so values bind by position and
        // must follow the destination table's column order.
        int parameterIndex = 1;
        for(Object field: currentDatas) { 
            stmt.setObject( parameterIndex++, field);
        }
        // Debug output lists each value in brackets. For example, {"1", null} logs as "[1][null]",
        // because nulls are not replaced in this branch.
        if( Sticker.isDebug() ) {
            StringBuffer buffer = new StringBuffer();
            for(String param: currentDatas) {
                buffer.append('[').append(param).append(']');
            }
            this.log.debug(stmt+": parameters="+buffer.toString());
        }
        // A new statement is prepared for every row. On failure the row's values are logged at
        // error level before the exception is rethrown, and the statement is closed either way.
        try {
            stmt.execute();
        } catch (Exception e) {
            StringBuffer buffer = new StringBuffer();
            for(String param: currentDatas) {
                buffer.append('[').append(param).append(']');
            }
            this.log.error(buffer.toString());
            throw e;
        } finally {
            if( stmt != null ) {
                stmt.close();
            }
        }
        
    }

    /**
     * PreparedStatement用insert文を作成.
     */
    private String createInsertPrepareStatement(String targetTable, String[] values) throws UnsupportedEncodingException {

        // Emits one "?" per value. For table T and three values this builds "insert into T values
        // (?,?,?," before the trailing comma is replaced.
        StringBuffer sql = new StringBuffer("insert into ");
        sql.append(targetTable);
        sql.append(" values (");
        
        for(@SuppressWarnings("unused")  String field: values ) {
            sql.append('?'); sql.append(',');
        }
        // Swaps the last comma for the closing parenthesis, giving "insert into T values (?,?,?)".
        sql.replace(sql.length()-1, sql.length(), ")");
        return sql.toString();
    }
    
    public void execute( CommandRunner runner ) throws Exception {
        
        this.conPool = runner.getConnectionPool();
        this.context = runner.getStickerContext();
    
        // Empty or whitespace-only SQL is rejected before any query runs.
        if( StringUtils.isEmpty(getSql().trim()) ) {
            throw new CommandExecutionException(this,"SQL of the export is not defined.");
        }
        
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // The local connection is the default. The try block swaps in the remote connection when
        // target is remote.
        Connection sourceConnection = conPool.getLocalConnection();
        
        CsvPreference pref;
        
        try {
            if( this.target == TargetType.remote ) {
                sourceConnection = conPool.getRemoteConnection();
            }
            
            // The SQL gets context variables applied and then replacement strings resolved, while
            // the destination only gets replacement strings.
            String sql = StickerContextUtil.applyContextValiable(this.context, getSql());
            String executableSql = StickerContextUtil.getReplacementString(this.context, sql);
            String destination = StickerContextUtil.getReplacementString(this.context, getDestination());
        
            stmt = sourceConnection.prepareStatement(executableSql);
            rs = stmt.executeQuery();
            
            // The destination is treated as a file path whenever no local table of that name
            // exists.
            if(!this.conPool.existsLocalTable(destination)) {
                // Uses "\n" as the record terminator, which matches the line-break normalization
                // in addCSVData.
                pref = new CsvPreference.Builder(getQuot(), getSeparator(),"\n").build();
                File destFile = new File(destination);
                // ファイルを開く前に存在を確認しておく
                boolean destExists = destFile.exists();
                // Existence is checked beforehand because opening a FileOutputStream creates the
                // file. The append flag is !isOverwrite(), so overwrite=true truncates the file
                // and overwrite=false appends to it.
                this.writer = new CsvListWriter(new OutputStreamWriter( new FileOutputStream(destFile, !isOverwrite()) , getFileCharset() ), pref);
                if ( isHeader() ) {
                    ResultSetMetaData rsMetaData = rs.getMetaData();
                    // Metadata columns are 1-based and are copied into a 0-based array, so column
                    // c lands at header[c-1].
                    String[] header = new String[rsMetaData.getColumnCount()];
                    for(int c=1 ; c < rsMetaData.getColumnCount()+1 ; c++) {
                        header[c-1] = rsMetaData.getColumnName(c);
                    }
                    // The header is written when truncating or when the file is new. Appending to
                    // an existing file skips it, so a second run with overwrite=false does not
                    // repeat the header mid-file.
                    if(isOverwrite() || !destExists) {
                    this.writer.writeHeader(header);
                    }
                }
            }
            
            // The parser reads the result set and passes each row to addCSVData.
            new CSVParser(this).doParse(rs);
            
            // runner.run is called only after every row has been exported.
            runner.run(this);
        } catch (Exception e) {
        	// Any failure, including a bad destination file or charset, is rethrown wrapped with
        	// this command.
        	throw new CommandExecutionException(this, e);
        } finally {
            try {
                // Resolves the destination again so the writer is closed only in file mode.
                // Closing it flushes the buffered rows.
                String destination = StickerContextUtil.getReplacementString(this.context, getDestination());
                if(!this.conPool.existsLocalTable(destination) && this.writer != null) {
                    this.writer.close();
                }
            } finally {
                // The nested finally still closes the result set and statement when closing the
                // writer throws.
                if (rs != null) {
                    rs.close();
                }
                if ( stmt != null ) {
                    stmt.close();
                }
            }
        }
    }

    public String getDestination() {
        return this.destination;
    }

    public String getFileCharset() {
        return this.fileCharset;
    }

    public char getQuot() {
        return this.quot;
    }

    public char getSeparator() {
        return this.separator;
    }
    
    public String getSql() {
        return this.sql;
    }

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
    
    public boolean isOverwrite() {
        return this.overwrite;
    }
    
    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setFileCharset( String fileCharset ) {
        this.fileCharset = fileCharset;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }
    
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setQuot(char quot) {
        this.quot = quot;
    }
    
    public void setSeparator(char separator) {
        this.separator = separator;
    }
    
    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * valueOf needs an exact constant name and throws IllegalArgumentException for anything else.
     */
    public void setTarget(String target) {
        this.target = TargetType.valueOf(target);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<export> export execute:");
        buffer.append('\n');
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
        buffer.append(getQuot()==CSVParser.QUOTE_NONE?"None":getQuot());
        buffer.append(SystemUtils.LINE_SEPARATOR);
        buffer.append(" charset");
        buffer.append(':');
        buffer.append(getFileCharset());
        buffer.append(SystemUtils.LINE_SEPARATOR);
        buffer.append(" sql");
        buffer.append(':');
        buffer.append(getSql());
        buffer.append(SystemUtils.LINE_SEPARATOR);
        return buffer.toString();
    }
    
}

package net.pelvonix.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import net.pelvonix.csv.exception.CSVParseException;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CSVParser {

  /**
   * NUL character, for a handler to return from getQuot so that no ordinary text character acts as
   * the quote.
   */
  public static final char QUOTE_NONE = '\0';

  private final CSVDataHandler handler;

  public CSVParser(CSVDataHandler handler) {
    this.handler = handler;
  }

  /**
   * CSV ファイルを解析し、 handler 値を呼び出す。
   *
   * @param source
   *        読み込む CSV ファイルオブジェクト
   * @throws CSVParseException
   *         Exceptionの詳細は {@link CSVParseException} を参照すること
   *
   */

  public void doParse(File source) throws CSVParseException {
    CsvListReader reader = null;
    List<String> currentDatas = null;
    try {
      // Quote and separator are read from the handler on every doParse call, so a handler may
      // change them between parses.
      CsvPreference pref = new CsvPreference.Builder(handler.getQuot(), handler.getSeparator(), "\n").build();
      reader = new CsvListReader(new BufferedReader(new InputStreamReader(new FileInputStream(
          source), handler.getFileCharset())), pref);
      // getHeader(true) consumes the first line so it never reaches addCSVData.
      if (handler.isHeader()) {
        reader.getHeader(true);
      }
      while ((currentDatas = reader.read()) != null) {
        // Each record is handed over as a new array whose length follows that row, so rows may
        // differ in width.
        handler.addCSVData(currentDatas.toArray(new String[] {}));
      }
    } catch (Exception e) {
      // reader is still null only when opening the file or building the preference failed, so
      // there is no line to report yet.
      if (reader == null) {
        throw new CSVParseException(e);
      }else {
        throw new CSVParseException(reader.getLineNumber(), e);
      }
    } finally {
      if (reader != null) {
        try {
          // A failure while closing is ignored so it cannot replace an exception already thrown
          // from the try block.
          reader.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Reads every remaining row of source from its current position and passes each one to the
   * handler as a record.
   */
  public void doParse(ResultSet source) throws CSVParseException {
    // Rows are counted from 1; on failure lineNo is the row being read or handled at that moment.
    int lineNo = 1;
    try {
      while (source.next() == true) {
        String[] currentDatas = parseStrings(source);
        this.handler.addCSVData(currentDatas);
        lineNo++;
      }
    } catch (Exception e) {
      throw new CSVParseException(lineNo, e);
    }
  }

  /**
   * JDBC columns are 1-based, so column i goes to index i - 1. SQL NULL stays null in the array;
   * other values use toString.
   */
  private String[] parseStrings(ResultSet rs)
      throws UnsupportedEncodingException, SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    String[] csvData = new String[columnCount];
    for (int i = 1; i < columnCount + 1; i++) {
      Object o = rs.getObject(i);
      if (o != null) {
        csvData[i - 1] = o.toString();
      }
    }
    return csvData;
  }
}

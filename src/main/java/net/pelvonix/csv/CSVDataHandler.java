/*
 * Receives parsed CSV fields and supplies the charset, quote, separator and header settings.
 */
package net.pelvonix.csv;

public interface CSVDataHandler {

  void addCSVData(String[] datas) throws Exception;

  String getFileCharset();

  char getQuot();

  char getSeparator();

  boolean isHeader();
}

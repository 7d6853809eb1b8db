/*
 * Holds the files chosen on the command line: the config file given at construction, and a log
 * property file and HSQLDB data file that stay null until set.
 */
package net.pelvonix.sticker;

import java.io.File;

public final class CommandLineOption {
  private File configFile;
  private File logPropertyFile;
  private File hsqldbDataFile = null;

  public CommandLineOption(File configFilePath) {
    this.configFile = configFilePath;
  }

  public File getConfigFile() {
    return configFile;
  }

  public File getHsqldbDataFile() {
    return hsqldbDataFile;
  }

  public File getLogPropertyFile() {
    return logPropertyFile;
  }

  /**
   * True exactly when the log property file holds a non-null value.
   */
  public boolean isLogPropertyFileSet() {
    if (logPropertyFile != null) {
      return true;
    }
    return false;
  }

  public void setConfigFile(File configFile) {
    this.configFile = configFile;
  }

  public void setHsqldbDataFile(File dataFile) {
    hsqldbDataFile = dataFile;
  }

  public void setLogPropertyFile(File logPropertyFile) {
    this.logPropertyFile = logPropertyFile;
  }
}

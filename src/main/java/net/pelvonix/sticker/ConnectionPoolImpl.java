/*
 * Keeps one local HSQLDB connection plus named remote connections, one of which is chosen as
 * current by name. A runner opens the local connection first; commands then register remote
 * connections, switch the current name and fetch connections, while local table names are only
 * recorded and checked for membership. On shutdown the remote connections are closed before the
 * local one. The Vector and Hashtable give synchronized access to the name list and the map.
 */
package net.pelvonix.sticker;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.Messages;

/**
 * 
 * Packege名 : net.pelvonix.sticker
 * 
 * 概要 : ローカルの HSQL DB とリモートDBのコネクションを保持する
 * 
 */
final class ConnectionPoolImpl implements ConnectionPool, ShutdownEventHandler {

  /**
   * 説明 : カレントコネクション名
   */

  private String currentConnectionName = null;

  /**
   * HSQL DB のコネクション 説明 :
   */

  private Connection hsqlDbConnection = null;

  /**
   * 説明 : ローカルテーブルのテンポラリ名を格納する
   */

  private final List<String> localTableNames = new Vector<String>();

  /**
   * 説明 : ConnectionPool本体
   */

  private final Map<String, Connection> remoteConnections =
      new Hashtable<String, Connection>();

  /**
   * 説明 : ローカルテーブルテンポラリ名を追加する
   * 
   * @param localTableName
   */

  @Override
  public void addLocalTableName(String localTableName) {
    this.localTableNames.add(localTableName);
  }

  /**
   * すべてのリモートDBコネクションをクローズする。
   * 
   * @throws SQLException
   */

  public void closeRemoteConnections() throws SQLException {
    // If one close throws, the remaining connections in the map are not visited and the exception
    // propagates to shutdownEvent.
    for (Connection con : this.remoteConnections.values()) {
      con.close();
    }
  }

  /**
   * メモリ上の HSQL DB に接続する。
   * 
   * @throws ClassNotFoundException
   * @throws SQLException
   */

  void connectToHsqlDb() throws ClassNotFoundException, SQLException {
    String connectURL = "jdbc:hsqldb:mem:sticker;shutdown=false";
    Class.forName("org.hsqldb.jdbcDriver");
    hsqlDbConnection = DriverManager.getConnection(connectURL, "sa", "");
  }

  /**
   * メモリではなく、実ファイルを使用して初期化する。
   * 
   * @param dataFile
   *        データファイルの所在
   * @throws ClassNotFoundException
   * @throws SQLException
   */

  void connectToHsqlDb(File dataFile) throws ClassNotFoundException,
      SQLException {
    String connectURL =
        "jdbc:hsqldb:file:/$$DataFile$$/sticker;shutdown=true";
    Class.forName("org.hsqldb.jdbcDriver");
    connectURL =
        connectURL.replace("$$DataFile$$", dataFile.getAbsolutePath());
    hsqlDbConnection = DriverManager.getConnection(connectURL, "sa", "");
  }

  /**
   * 説明 : Connection を解体する。
   */

  protected void disConnectToHsqlDb() {
    // The field is nulled in finally even when close fails, so a repeated call does nothing; an
    // SQLException is rethrown as an unchecked UnsupportedOperationException.
    if (hsqlDbConnection != null) {
      try {
        if (hsqlDbConnection.isClosed() == false) {
          hsqlDbConnection.close();
        }
      } catch (SQLException se) {
        throw new UnsupportedOperationException(se);
      } finally {
        hsqlDbConnection = null;
      }
    }
  }

  /**
   * 説明 : 終了時にリモートDBと HSQL DB のコネクションをクローズする。
   */

  @Override
  public void shutdownEvent() throws Exception {
    try {
      // The local connection is closed in finally, so it is released even when a remote close
      // throws.
      closeRemoteConnections();
    } finally {
      disConnectToHsqlDb();
    }
  }

  /**
   * 説明 : テーブルが存在するか否か調査する
   * 
   * @param localTableName
   */

  @Override
  public boolean existsLocalTable(String localTableName) {
    // Matches recorded names with equals; a name added twice is stored twice and still matches.
    return this.localTableNames.contains(localTableName);
  }

  /**
   * HSQL DB のコネクションを取得する。
   */

  @Override
  public Connection getLocalConnection() throws CommandExecutionException {
    // Returns null before a connect method has run or after disconnection.
    return hsqlDbConnection;
  }

  /**
   * カレントのリモートDBのコネクションを取得する。
   * 
   * @throws CommandExecutionException
   */

  @Override
  public Connection getRemoteConnection() throws CommandExecutionException {
    // Hashtable rejects a null key, so calling this before a current name is set throws
    // NullPointerException instead of the message exception.
    Connection result = remoteConnections.get(currentConnectionName);
    if (result == null) {
      throw new CommandExecutionException(Messages
          .getString("sticker.err.net.pelvonix.sticker.ConnectionPoolImpl.cantfindconnection")
          + currentConnectionName);
    }
    return result;
  }

  /**
   * 説明 : カレントのコネクション名を変更する
   */

  @Override
  public void setCurrentConnectionName(String name) {
    this.currentConnectionName = name;
  }

  /**
   * リモートDBのコネクションを名前付きで登録する
   * 
   * @param con
   *        登録するリモートDBのコネクション
   * @throws CommandExecutionException
   */

  @Override
  public void setRemoteConnection(String name, Connection con)
      throws CommandExecutionException {
    // Each name can be registered only once: the first connection stays and a duplicate is
    // rejected. Hashtable also refuses a null name or connection.
    if (this.remoteConnections.containsKey(name)) {
      throw new CommandExecutionException(Messages
          .getString("sticker.err.net.pelvonix.sticker.ConnectionPoolImpl.duplicateconnection")
          + name);
    }
    this.remoteConnections.put(name, con);
  }
}

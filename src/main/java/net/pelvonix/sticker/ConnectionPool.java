package net.pelvonix.sticker;

import java.sql.Connection;

import net.pelvonix.sticker.commands.exception.CommandExecutionException;

/**
 * Holds one local HSQL DB connection and remote connections registered by name.
 * getRemoteConnection returns the connection named by setCurrentConnectionName.
 */
public interface ConnectionPool {
  /**
   * 説明 : ローカルテーブル名を追加する
   * 
   * @param localTableName
   */

  public void addLocalTableName(String localTableName);

  /**
   * 存在チェックをする。
   * 
   * @param localTableName
   */

  public boolean existsLocalTable(String localTableName);

  /**
   * HSQL DB のコネクションを取得する。
   */

  public Connection getLocalConnection() throws CommandExecutionException;

  /**
   * カレントのリモートコネクションを取得する。
   * 
   * @throws CommandExecutionException
   */

  public Connection getRemoteConnection() throws CommandExecutionException;

  /**
   * 説明 : カレントのコネクション名を設定する
   */

  public void setCurrentConnectionName(String name);

  /**
   * リモートDBのコネクションを名前付きで登録する。
   * 
   * @param con
   */

  public void setRemoteConnection(String name, Connection con)
      throws CommandExecutionException;
}

package net.pelvonix.sticker;

import net.pelvonix.sticker.commands.Command;
import net.pelvonix.sticker.commands.ParentCommand;

/**
 * Runs commands and gives them the shared connection pool and StickerContext.
 */
public interface CommandRunner {

  /**
   * 説明 : コネクションプールを取得する。 備考 : なし
   */

  public ConnectionPool getConnectionPool();

  /**
   * 説明 : StickerContext を取得する。 備考 : なし
   */

  public StickerContext getStickerContext();

  /**
   * イベントを捕らえ、これを実行する。
   * 
   * @param event
   * @throws Exception
   */

  public void run(Command event) throws Exception;

  /**
   * イベントを捕らえ、これを実行する。
   * 
   * @param event
   * @throws Exception
   */

  public void run(ParentCommand event) throws Exception;

  /**
   * コマンドの実行を停止させる
   */
  public void stopCommandExecution();
}

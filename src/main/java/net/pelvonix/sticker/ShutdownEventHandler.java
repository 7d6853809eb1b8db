package net.pelvonix.sticker;

/**
 * 終了処理を行うオブジェクトのインターフェース
 * 
 */
public interface ShutdownEventHandler {
  /**
   * 終了処理時を処理するメソッド
   * 
   * @throws Exception
   */
  void shutdownEvent() throws Exception;
}

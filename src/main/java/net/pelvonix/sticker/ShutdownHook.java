/*
 * A thread the JVM runs at exit to call one handler's shutdownEvent, rethrowing any failure as an
 * unchecked RuntimeException.
 */
package net.pelvonix.sticker;

/**
 * 
 * Packege名 : net.pelvonix.sticker
 * 
 * 説明 : シャットダウン時に ShutdownEventHandler を呼び出すスレッド
 * 
 */
public class ShutdownHook extends Thread {
  private ShutdownEventHandler handler = null;

  public ShutdownHook(ShutdownEventHandler shutdown) {
    this.handler = shutdown;
  }

  @Override
  public void run() {
    try {
      handler.shutdownEvent();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

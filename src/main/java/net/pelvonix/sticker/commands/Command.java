package net.pelvonix.sticker.commands;

/**
 * このインターフェイスはコマンドの基本的な定義です。
 */
public interface Command extends ExecutableCommand{

}

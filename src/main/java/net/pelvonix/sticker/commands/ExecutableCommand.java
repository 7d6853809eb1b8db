package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;

/**
 * このインターフェイスは実行可能なコマンドの基本的な定義です。
 *
 */
public interface ExecutableCommand{

	/**
	 * コマンドを実行します。
	 */
	void execute(final CommandRunner runner) throws Exception;

	/**
	 * このコマンドのバージョンの範囲を返します。
	 * @return
	 */
	VersionTerm getVersionTerm();
	
	/**
	 * ログへのコマンド実行時のデバッグ文字列の出力を行うかを表します。
	 * このメソッドがtrueを返す場合、toString()の呼び出し結果がログに出力されます。
	 * @return
	 */
	boolean isDebugPrint();
}

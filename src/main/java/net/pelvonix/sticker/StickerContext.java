package net.pelvonix.sticker;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <p> 
 * スティッカーのコンテキストオブジェクトです。
 * </p>
 */
public interface StickerContext extends Map<String, Object>{

	/**
	 * このマップが指定のキーのマッピングを含んでいるか調べます。
	 * @param key コンテキストから取得したいオブジェクトのkey。
	 * @return true キーが含まれている。
	 */
	boolean containsKey(final Object key);

	/**
	 * このマップが指定の値のマッピングを含んでいるか調べます。
	 * @param value
	 * @return true 値が含まれている。
	 */
	boolean containsValue(final Object value);


	/**
	 * マップに含まれるマッピングのSetビューを返します。
	 * keyとvalueのペアがEntryオブジェクトとして格納されます
	 * 
	 * @return マップに含まれるマッピングをEntryオブジェクトとして格納したSetビュー
	 */
	Set<Entry<String, Object>> entrySet();

	/**
	 * このマップが指定のキーのための値のマッピングをもっていれば、その値を返します。
	 * そうでなければnullを返します。
	 * 返却されるnullが単にこのマップにマッピングされた値なのか、
	 * マッピングが存在しないことを示しているのかは、containsKeyメソッドにより確認できます。
	 * 
	 * @param key コンテキストから取得したいオブジェクトのkey。
	 * @return 指定したキーが持っている値。
	 */
	Object get(final Object key);


	/**
	 * 
	 * @return true マップがキーと値のマッピングを含んでいない場合。
	 */
	boolean isEmpty();

	/**
	 * 
	 * @return マップに含まれるkeyのセットビューを返す。
	 */
	Set<String> keySet();

	/**
	 * コンテキストに格納された値のスタックからスタックに変更を加えずに、トップの値を取得します。
	 * @return スタックのトップに格納された値。
	 */
	Map<String, Object> peekFieldStack();

	/**
	 * コンテキストに格納された値のスタックのトップを取得して、取得した値をスタックから削除します。
	 * @return スタックのトップに格納された値。
	 */
	Map<String, Object> popFieldStack();


	/**
	 * コンテキストに格納された値のスタックに値を格納します。
	 * @param fieldMap スタックに格納する値。
	 */
	void pushFieldStack(final Map<String, Object> fieldMap);

	/**
	 * このマップの指定のキーに値を関連付けます。必要であれば指定した値によってすでに
	 * 存在する値を置き換えます。
	 * 
	 * @param key コンテキストに設定するキー。
	 * @param value 設定する値。
	 * @return 指定のキーに以前関連付けられていた値。マッピングが存在しなかった場合はnull。
	 */
	Object put(final String key, final Object value);

	/**
	 * 指定のkeyのマッピングをマップから削除します。
	 * 
	 * @param key 削除しようとするマッピングのkey。
	 * @return このkeyに関連付けられていた値。マッピングが存在しなかった場合はnull。
	 */
	Object remove(final Object key);

	/**
	 * このマップのkey-value ペアの数を返します。
	 * 
	 * @return マップの中のkey-value ペアの数を返します。
	 */
	int size();

	/**
	 * このマップに含まれる値のコレクションビューを返します。
	 * 
	 * @return マップに含まれる値のコレクションを返します。
	 */
	Collection<Object> values();
}

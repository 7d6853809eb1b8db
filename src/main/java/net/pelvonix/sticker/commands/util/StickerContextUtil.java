/*
 * Replaces placeholders in strings with values held in a StickerContext. applyContextValiable
 * first checks that each brace-wrapped token names a stored variable, then substitutes every
 * prefixed context entry. getReplacementString swaps placeholders defined in the messages bundle
 * for values from the map on top of the field stack. Both methods are synchronized on the class.
 */
package net.pelvonix.sticker.commands.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.ValiableCommand;

import org.apache.commons.lang.SystemUtils;

public class StickerContextUtil {

	protected StickerContextUtil() {

	}

   /**
    * 文字列内に［CONTEXT_VALIANT_VALUE：］で始まるコンテキスト変数が存在する場合
    * comtext内に格納された変数値で置き換える。<br>
    * 
    * @param context
    * @param target
    * @return 置換後の文字列
    */
   public synchronized static String applyContextValiable(StickerContext context, String target) {
	   // A null context returns the text unchanged and skips validation.
	   if (context==null) return target;
       // The match is non-greedy and allows no whitespace, so "a {x}{y}" yields {x} and then {y},
       // while "{a b}" is never matched.
       Pattern pattern = Pattern.compile("\\{\\S+?\\}");
       Matcher matcher = pattern.matcher(target);
       while (matcher.find()) {
           //存在しない置換変数を見つけたら例外を送出する
           String key = matcher.group();
           // Strips the braces, so "{host}" becomes "host", which is then looked up with the
           // variable prefix.
           key = key.substring(1, key.length() - 1);
           if (context.containsKey(ValiableCommand.CONTEXT_VALIABLE_PREFIX + key))
               continue;
           throw new IllegalStateException(
                   "不明な置換文字列  "
                           + target
                           + " " + "が見つかりました。<valiable>タグの定義を見直してください"
                           + SystemUtils.LINE_SEPARATOR
                           + target);
       }
       Set<String> keys = context.keySet();
       String result = target;
       for (String key : keys){
           if (!key.startsWith(ValiableCommand.CONTEXT_VALIABLE_PREFIX))
               continue;
           // The key and value are quoted so regex symbols, $ and backslashes in them stay
           // literal. The value is cast to String, so an entry of another type throws.
           result=result.replaceAll("\\{"+Pattern.quote(key.substring(ValiableCommand.CONTEXT_VALIABLE_PREFIX.length()))+"\\}", Matcher.quoteReplacement((String) context.get(key)));
       }
       return result;
   }

/**
 * プレースホルダをフィールドスタック先頭の値（キーは大文字）で置き換える。
 */
public synchronized static String getReplacementString(StickerContext context,
		String before) {
	StringBuffer result = new StringBuffer();
	Pattern pattern = Pattern.compile(Messages.getString("StickerContextUtil.pattern"));
	Matcher matcher = pattern.matcher(before);
	boolean findResult = matcher.find();

	while(findResult){
		String placeHolder= matcher.group();
		// The key is the text between the bundle's start and end markers, cut by their lengths,
		// and is uppercased before the lookup.
		String replaceKey = placeHolder.substring(Messages.getString("StickerContextUtil.placeholder.start").length(), placeHolder.length() - Messages.getString("StickerContextUtil.placeholder.end").length());
		Object replaceValue =context.peekFieldStack().get(replaceKey.toUpperCase());
		// appendReplacement copies the text before the match plus the value, and appendTail adds
		// the rest once the loop ends.
		matcher.appendReplacement(result, Matcher.quoteReplacement(replaceValue.toString()));
		findResult = matcher.find();
	}
	matcher.appendTail(result);
	return result.toString();
}
}

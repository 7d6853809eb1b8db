/*
 * Holds variables and cursors as entries in the inherited HashMap, while a separate stack of field
 * maps is pushed, peeked and popped around nested processing.
 */
package net.pelvonix.sticker;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * Packege名 : net.pelvonix.sticker
 * 
 * 概要 : 変数とカーソルを格納するマップと、 for コマンドの行を格納するフィールドスタックを保持する
 * 
 */
final class StickerContextImpl extends HashMap<String, Object> implements StickerContext {

  private static final long serialVersionUID = 1L;

  /**
   * 説明 : フィールドスタック
   */

  private final Stack<Map<String, Object>> fieldStack = new Stack<Map<String, Object>>();

  /**
   * Throws EmptyStackException if no field map has been pushed.
   */
  @Override
  public Map<String, Object> peekFieldStack() {
    return this.fieldStack.peek();
  }

  /**
   * Must pair with an earlier push; popping an empty stack throws EmptyStackException.
   */
  @Override
  public Map<String, Object> popFieldStack() {
    return this.fieldStack.pop();
  }

  @Override
  public void pushFieldStack(Map<String, Object> fieldMap) {
    this.fieldStack.push(fieldMap);
  }
}

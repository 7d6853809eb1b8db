/*
 * A List of executable commands that forwards every operation to one private ArrayList, giving
 * command trees a named child-list type. Iterators, list iterators and subList come straight from
 * the ArrayList, so they are backed by it and fail fast if the list is structurally changed during
 * iteration. equals and hashCode are not overridden, so two instances compare by identity even
 * when they hold the same commands.
 */
package net.pelvonix.sticker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.pelvonix.sticker.commands.ExecutableCommand;

/**
 * 
 * Packege名 : net.pelvonix.sticker
 * 
 * 概要 : 実行可能コマンドのリスト
 * 
 */
public class Commands implements List<ExecutableCommand> {

  /**
   * 説明 : 子リスト
   */

  private final ArrayList<ExecutableCommand> childs =
      new ArrayList<ExecutableCommand>();

  @Override
  public boolean add(ExecutableCommand o) {
    return childs.add(o);
  }

  @Override
  public void add(int index, ExecutableCommand element) {
    childs.add(index, element);
  }

  @Override
  public boolean addAll(Collection<? extends ExecutableCommand> c) {
    return childs.addAll(c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends ExecutableCommand> c) {
    return childs.addAll(index, c);
  }

  @Override
  public void clear() {
    childs.clear();
  }

  @Override
  public boolean contains(Object o) {
    return childs.contains(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return childs.containsAll(c);
  }

  @Override
  public ExecutableCommand get(int index) {
    return childs.get(index);
  }

  @Override
  public int indexOf(Object o) {
    return childs.indexOf(o);
  }

  @Override
  public boolean isEmpty() {
    return childs.isEmpty();
  }

  @Override
  public Iterator<ExecutableCommand> iterator() {
    // The runner iterates this during child execution; adding or removing children from inside a
    // child's execute makes the next iteration step throw ConcurrentModificationException.
    return childs.iterator();
  }

  @Override
  public int lastIndexOf(Object o) {
    return childs.lastIndexOf(o);
  }

  @Override
  public ListIterator<ExecutableCommand> listIterator() {
    return childs.listIterator();
  }

  @Override
  public ListIterator<ExecutableCommand> listIterator(int index) {
    return childs.listIterator(index);
  }

  @Override
  public ExecutableCommand remove(int index) {
    return childs.remove(index);
  }

  @Override
  public boolean remove(Object o) {
    return childs.remove(o);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return childs.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return childs.retainAll(c);
  }

  @Override
  public ExecutableCommand set(int index, ExecutableCommand element) {
    return childs.set(index, element);
  }

  @Override
  public int size() {
    return childs.size();
  }

  @Override
  public List<ExecutableCommand> subList(int fromIndex, int toIndex) {
    // Changes made through the returned view write through to this list.
    return childs.subList(fromIndex, toIndex);
  }

  @Override
  public Object[] toArray() {
    return childs.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return childs.toArray(a);
  }
}

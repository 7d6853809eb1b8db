/*
 * Two-valued flag for whether children run first or not at all.
 */
package net.pelvonix.sticker.commands.enums;

/**
 * 1：子を先に実行する。
 * 2：子は実行しない。（親だけを実行する）
 */
public enum PreChildCommandExecutionType {
    CHILD_EXECUTE, CHILD_NOT_EXECUTE
}

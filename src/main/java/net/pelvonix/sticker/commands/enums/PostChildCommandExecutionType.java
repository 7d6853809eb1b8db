/*
 * Two-valued flag for whether execution repeats after child commands.
 */
package net.pelvonix.sticker.commands.enums;

/**
 * 1：再実行する
 * 2：再実行しない
 */
public enum PostChildCommandExecutionType {
    REPEAT_EXECUTE, NOT_REPEAT
}

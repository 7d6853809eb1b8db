/*
 * Chooses the target where a command runs; the lowercase constants make name() return local or
 * remote.
 */
package net.pelvonix.sticker.commands.enums;

/**
 * コマンドの実行対象を示す列挙型。 実行対象はSticker自身（local）、リモートサーバ（remote）でスイッチする。
 */
public enum TargetType {
    local, remote
}

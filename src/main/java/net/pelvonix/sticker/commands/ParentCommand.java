/*
 * Contract for commands that hold child commands: children are added one at a time and read back
 * as a Commands collection, and two hooks that take the runner return a pre-child and a post-child
 * execution type.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;

public interface ParentCommand extends ExecutableCommand {

	public void addChild(ExecutableCommand child);

	public Commands getChildlen();

	public PostChildCommandExecutionType postChildCommandExecute(CommandRunner runner) throws Exception;

	public PreChildCommandExecutionType preChildCommandExecute(CommandRunner runner) throws Exception;

}

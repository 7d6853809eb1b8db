/*
 * Groups variable definitions as child commands. execute only hands the node to the runner, and
 * the hooks always return CHILD_EXECUTE before children and NOT_REPEAT after them.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.Commands;
import net.pelvonix.sticker.commands.enums.PostChildCommandExecutionType;
import net.pelvonix.sticker.commands.enums.PreChildCommandExecutionType;

public class ValiablesCommand implements ParentCommand {

	private final Commands childlen = new Commands();

	@Override
	public void addChild(ExecutableCommand child) {
		this.childlen.add(child);
	}

	@Override
	public void execute(CommandRunner runner) throws Exception {
		runner.run(this);
	}

	@Override
	public Commands getChildlen() {
		return this.childlen;
	}

	@Override
	public VersionTerm getVersionTerm() {
		// Unlike the other grouping nodes, which use the permanent term, this one requires version
		// 0.1.4 or later.
		return new VersionTerm("0.1.4");
	}

	@Override
	public boolean isDebugPrint() {
		return true;
	}

	@Override
	public PostChildCommandExecutionType postChildCommandExecute(CommandRunner runner) throws Exception {
		return PostChildCommandExecutionType.NOT_REPEAT;
	}

	@Override
	public PreChildCommandExecutionType preChildCommandExecute(CommandRunner runner) throws Exception {
		return PreChildCommandExecutionType.CHILD_EXECUTE;
	}

	@Override
	public String toString() {
		return "<Valiables> valiables definition.";
	}
}

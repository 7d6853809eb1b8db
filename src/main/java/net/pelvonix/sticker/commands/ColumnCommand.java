/*
 * Holds one column definition and renders it as a SQL column clause in toString; execute simply
 * passes the command to the runner.
 */
package net.pelvonix.sticker.commands;

import net.pelvonix.sticker.CommandRunner;

import org.apache.commons.lang.StringUtils;

public class ColumnCommand implements Command{

	private String defaultValue;
	
	private String name;
	
	private String optionValue;
	
	private boolean nullable;
	
	private String type;

	/**
	 * コマンドを実行します。
	 */
	public void execute(final CommandRunner runner) throws Exception {
		runner.run(this);
	}

	public String getDefault() {
		return defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return optionValue;
	}

	public String getType() {
		return type;
	}

	/**
	 * このコマンドのバージョンの範囲を返します。
	 * @return
	 */
	public VersionTerm getVersionTerm(){
		return VersionTerm.PERMANENT_COMMAND;
	}

	/**
	 * Always false, so this command's toString text is never written to the debug log.
	 */
	public boolean isDebugPrint() {
		return false;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setDefault(final String value) {
		this.defaultValue = value;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setNullable(final boolean nullable) {
		this.nullable = nullable;
	}

	public void setOption(final String option) {
		this.optionValue = option;
	}

	public void setType(final String type) {
		this.type = type;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// For example, name "id", type "INTEGER", nullable false, default "0" and no option
		// produce "id INTEGER not null DEFAULT '0'".
		final StringBuffer buffer = new StringBuffer();

		buffer.append(getName());
		buffer.append(' ');
		buffer.append(getType());

		if(!isNullable()){
			buffer.append(' ');
			buffer.append("not null");
		}
		
		if (defaultValue != null){
			buffer.append(' ');
			buffer.append("DEFAULT");
			buffer.append(' ');

			// "NULL" in any case, with or without surrounding spaces, becomes an unquoted null.
			// Any other value is single-quoted as given.
			if ("NULL".equalsIgnoreCase(defaultValue.trim())){
				buffer.append("null");
			}else{
				buffer.append('\'');
				buffer.append(defaultValue);
				buffer.append('\'');
			}
		}
		
		// The option is appended only when it is non-empty, so null and "" both add nothing.
		if(!StringUtils.isEmpty(optionValue)){
			buffer.append(' ');
			buffer.append(getOption());
		}
		
		return buffer.toString();
	}
	
}

/*
 * Connection settings accessors; name, password and auto-commit are read-only here.
 */
package net.pelvonix.sticker.commands;

public interface DatabaseConnectionProperties{

	String getCharset();

	String getDriver();

	String getDriverJarFile();

	String getName();

	String getPass();

	String getUrl();

	String getUser();

	boolean isAutoCommit();

	void setCharset(String charset);

	void setDriver(String driver);

	void setDriverJarFile(String name);

	void setUrl(String url);

	void setUser(String user);
}

package net.pelvonix.sticker.commands;

public interface DatabaseConnectionProperties{

	String getCharset();

	String getDriver();

	String getName();

	String getPass();

	String getUrl();

	String getUser();

	boolean isAutoCommit();
}

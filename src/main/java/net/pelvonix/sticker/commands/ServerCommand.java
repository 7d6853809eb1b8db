/*
 * Opens a JDBC connection from the configured driver, URL and credentials, and registers it in the
 * runner's connection pool under this command's name. execute calls createConnection, which
 * resolves context variables in each setting, loads the driver class (optionally from a separate
 * jar) and connects. The connection's auto-commit is then set from the autoCommit field before
 * registration, and runner.run(this) happens only after the connection is stored. Settings are
 * plain mutable fields that must be filled through the setters before execute runs, since
 * createConnection reads them directly.
 */
package net.pelvonix.sticker.commands;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import net.pelvonix.sticker.CommandRunner;
import net.pelvonix.sticker.StickerContext;
import net.pelvonix.sticker.commands.exception.CommandExecutionException;
import net.pelvonix.sticker.commands.util.StickerContextUtil;

import org.apache.commons.lang.SystemUtils;

public class ServerCommand implements Command, DatabaseConnectionProperties {

	/**
	 * Defaults to true, so under JDBC semantics each statement commits on its own unless the
	 * setting is turned off.
	 */
	private boolean autoCommit = true;
	private String charset;
	private String driver;
	private String driverJarFileName;
	private String name;
	private String pass;
	private String url;
	private String user;

	/**
	 * The context resolves variables in every setting; driver and URL are read from props, while
	 * the jar, user and password are read from this object.
	 */
	private Connection createConnection(StickerContext context, DatabaseConnectionProperties props)
			throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		ClassLoader loader = getClass().getClassLoader();
		// When a driver jar is set, its resolved path is made canonical and loaded through a new
		// URLClassLoader whose parent is this class's loader, so classes on the normal classpath
		// stay visible; without a jar, the driver must already be on that classpath.
		if (this.getDriverJarFile() != null) {
			String driverJarName = StickerContextUtil.applyContextValiable(context, this.getDriverJarFile());
			File driverFile = new File(driverJarName).getCanonicalFile();
			URL driverURL = driverFile.toURL();
			loader = URLClassLoader.newInstance(new URL[] { driverURL }, getClass().getClassLoader());
		}

		String driverName = StickerContextUtil.applyContextValiable(context, props.getDriver());
		String user = StickerContextUtil.applyContextValiable(context, this.getUser());
		String pass = StickerContextUtil.applyContextValiable(context, this.getPass());

		@SuppressWarnings("unchecked")
		Class<Driver> driverClass = (Class<Driver>) Class.forName(driverName, true, loader);
		Driver driverInstance = driverClass.newInstance();
		// The resolved credentials go under the standard JDBC property keys user and password.
		Properties info = new Properties();
		info.put("user", user);
		info.put("password", pass);
		return driverInstance.connect(StickerContextUtil.applyContextValiable(context, props.getUrl()), info);
	}

	@Override
	public void execute(CommandRunner runner) throws Exception {
		// The try also covers runner.run(this), so any exception from that call is likewise
		// rethrown wrapped in a CommandExecutionException that carries this command.
		try {
			Connection con = createConnection(runner.getStickerContext(), this);
			con.setAutoCommit(isAutoCommit());
			// The pool receives the connection keyed by getName(), so that setting must be filled
			// for the registration to carry a usable key.
			runner.getConnectionPool().setRemoteConnection(this.getName(), con);

			runner.run(this);
		} catch (Exception e) {
			throw new CommandExecutionException(this, e);
		}
	}

	@Override
	public String getCharset() {
		return charset;
	}

	@Override
	public String getDriver() {
		return driver;
	}

	@Override
	public String getDriverJarFile() {
		return this.driverJarFileName;
	}

	public String getName() {
		return name;
	}

	public String getPass() {
		return pass;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public VersionTerm getVersionTerm() {
		return VersionTerm.PERMANENT_COMMAND;
	}

	@Override
	public boolean isAutoCommit() {
		return autoCommit;
	}

	@Override
	public boolean isDebugPrint() {
		return true;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public void setDriver(String driver) {
		this.driver = driver;
	}

	@Override
	public void setDriverJarFile(String name) {
		this.driverJarFileName = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String toString() {
		// Builds a multi-line description with one labelled setting per line, each ending with the
		// platform line separator.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<server> create connection:");
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" name:");
		buffer.append(this.getName());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" driver:");
		buffer.append(this.getDriver());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" url:");
		buffer.append(this.getUrl());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" user:");
		buffer.append(this.getUser());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" pass:");
		buffer.append(this.getPass());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" charset:");
		buffer.append(this.getCharset());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		buffer.append(" autocommit:");
		buffer.append(this.isAutoCommit());
		buffer.append(SystemUtils.LINE_SEPARATOR);
		return buffer.toString();
	}

}

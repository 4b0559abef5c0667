/*
 * Opens a JDBC connection and wraps it with statement and transaction helpers. The connection
 * comes either from DriverManager or from a driver class loaded out of a jar named in "jar!class"
 * form. connectAndLoadHosts swaps in the new connection and requires generated-key support. It
 * then matches the driver info against DriverType and, when that type has a session query,
 * collects the hosts of sessions on the current catalog. prepareStatement, beginTransaction and
 * endTransaction all use the connection field, so connectAndLoadHosts must run first. close clears
 * the instance cache and closes the connection.
 */
package com.mirivia.dbLib;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public final class DbConnection implements AutoCloseable {
	/**
	 * Per-database settings: the driver class name matched against driverInfo, a session-listing
	 * query (null for the last constant), a one-parameter table-by-name query, and SQL type,
	 * auto-increment and trailing-clause fragments.
	 */
	public enum DriverType {
		mySqlDriver("org.gjt.mm.mysql.Driver", "show processlist;",
				"SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", "longblob", "double", "AUTO_INCREMENT", ""),
		msSqlDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver",
				"select DB_NAME(dbid) AS db, hostname AS Host from sys.sysprocesses where dbid > 0",
				"SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", "VARBINARY(MAX)", "decimal(10,2)",
				"IDENTITY(1,1)", ""),
		sqliteDriver("org.sqlite.JDBC", null, "SELECT * FROM sqlite_master WHERE type='table' AND name=?", "longbinary",
				"double", "AUTOINCREMENT", " without rowid");

		DriverType(String dName, String processListQuery, String tableExists, String tBinary, String tDouble, String tAuto,
				String endAuto) {
			this.dName = dName;
			this.processListQuery = processListQuery;
			this.tableExists = tableExists;
			this.tBinary = tBinary;
			this.tDouble = tDouble;
			this.tAuto = tAuto;
			this.endAuto = endAuto;
		}

		private final String dName, processListQuery, tableExists, tBinary, tDouble, tAuto, endAuto;
	}

	private DriverType driverType;
	private Connection connection = null;
	private final HashMap<Class<?>, Object> instanceCache = new HashMap<>();

	public DbConnection() {
	}

	private static final String[] supportedTypes = { ":binary", ":double", ":auto" };

	// driverInfo "jarPath!driverClass" loads the driver class from the given jar
	private static Connection openConnection(String connectString, String driverInfo, Properties properties)
			throws SQLException {
		Connection result;
		// Exactly two parts selects the jar path; with no '!' or with several, the whole string
		// falls through to DriverManager. For example "a.jar!x.Y" gives jar a.jar and class x.Y.
		String[] arr = driverInfo.split("!");
		if (arr.length == 2) {
			File file = new File(arr[0]);
			try {
				URL url = file.toURI().toURL();
				// A fresh class loader is created on each call. The driver is instantiated
				// directly and never registered, so its own connect is called, which under JDBC
				// returns null for a URL it does not accept.
				URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { url });
				Driver driver = (Driver) Class.forName(arr[1], true, classLoader).newInstance();
				if ((result = driver.connect(connectString, properties)) == null)
					throw new SQLException("Connection error");
			} catch (MalformedURLException | ReflectiveOperationException e) {
				// A malformed jar path and any failure to find or instantiate the class both reach
				// the caller as SQLException.
				throw new SQLException(e);
			}
		} else if ((result = DriverManager.getConnection(connectString, properties)) == null)
			throw new SQLException("Connection error");
		return result;
	}

	private ArrayList<String> hosts = new ArrayList<>();

	public final void connectAndLoadHosts(String connectString, String driverInfo, Properties properties)
			throws SQLException {
		// The new connection is opened before the old one is closed. If opening throws, the field
		// is never reassigned and the previous connection stays in use.
		Connection previous = connection;
		// A null properties argument becomes an empty set.
		connection = openConnection(connectString, driverInfo, properties == null ? new Properties() : properties);
		if (previous != null)
			try {
				previous.close();
			} catch (SQLException ignored) {
			}
		DatabaseMetaData metaData = connection.getMetaData();
		// This check runs after the swap, so when it throws, the new connection is already the
		// active one.
		if (!metaData.supportsGetGeneratedKeys())
			throw new SQLException("No support for GetGeneratedKeys!!!");
		// Hosts are cleared only after the capability check passes, so a failed check leaves the
		// earlier list intact.
		hosts.clear();
		// The first constant whose class name occurs anywhere in driverInfo wins, so both the bare
		// class name and the "jar!class" form match. Another driver lists no sessions.
		driverType = Arrays.stream(DriverType.values()).filter(v -> driverInfo.contains(v.dName)).findFirst().orElse(null);
		String query;
		// Without a matching type, or with a null session query, the host list stays empty.
		if (driverType != null && (query = driverType.processListQuery) != null)
			try (PreparedStatement ps = connection.prepareStatement(query);
					ResultSet resultSet = ps.executeQuery()) {
				while (resultSet.next())
					if (connection.getCatalog().equalsIgnoreCase(resultSet.getString("db")))
						hosts.add(resultSet.getString("Host"));
			}
	}

	// ~ Metodi di interfaccia.......................................................

	public final PreparedStatement prepareStatement(String query) throws SQLException {
		// Throws when the connection is closed instead of handing out a statement on it.
		if (connection.isClosed())
			throw new SQLException("Connection is closed!");
		return connection.prepareStatement(query);
	}

	public final PreparedStatement prepareStatement(String query, int autoGeneratedKeys) throws SQLException {
		if (connection.isClosed())
			throw new SQLException("Connection is closed!");
		return connection.prepareStatement(query, autoGeneratedKeys);
	}

	public final void endTransaction(boolean commit) throws SQLException {
		// On a closed connection this returns silently without committing or rolling back.
		if (connection.isClosed())
			return;
		try {
			if (commit)
				connection.commit();
			else
				connection.rollback();
		} finally {
			// The finally block restores auto-commit even when commit or rollback throws, so each
			// transaction ends in auto-commit mode.
			connection.setAutoCommit(true);
		}
	}

	/**
	 * Any SQLException is swallowed, so when this fails, auto-commit stays on and the caller is
	 * not told.
	 */
	public final void beginTransaction() {
		try {
			if (connection.isClosed())
				return;
			connection.setAutoCommit(false);
		} catch (SQLException ignored) {
		}
	}

	@Override
	public final void close() {
		// The cache is cleared even when no connection was ever opened. The null check lets close
		// run before connecting, and close failures are ignored.
		instanceCache.clear();
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException ignored) {
		}
	}
}

/*
 * Supplies ExternalSource with values read from a database, grouped by key. The constructor only
 * creates the connection, and init connects it with source and login. fetchValues runs a query on
 * that connection, and close releases it.
 */
package Comps.compsarchive;

import com.mirivia.dbLib.DbConnection;
import com.mirivia.utils.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Source of values from Db.
 */
public final class DbSource extends ExternalSource {

	private DbConnection connection;

	public DbSource() {
		connection = new DbConnection();
	}

    @Override
	final void init(String source, String login) throws Exception {
		connection.connectAndLoadHosts(source, login, null);
	}

    @Override
	final HashMap<String, ArrayList<Object>> fetchValues(String query) throws Exception
	{
		HashMap<String, ArrayList<Object>> values = new HashMap<>();
		// Try-with-resources closes the statement and result set even when reading a row throws;
		// the exception still reaches the caller.
		try (PreparedStatement pre = connection.prepareStatement(query)) {
			try (ResultSet response = pre.executeQuery()) {
				while (response.next()) {
					// Keys from column 1 are right-trimmed before grouping, so values whose keys
					// differ only in trailing characters trimmed away fall in one list.
					String key = Utils.trimRight(response.getString(1));
					ArrayList<Object> result;
					// A repeated key appends to its existing list, so rows (A,1),(A,2) give A ->
					// [1,2], in row order.
					if (values.containsKey(key))
						result = values.get(key);
					else
					{
						values.put(key, result = new ArrayList<Object>());
					}
					result.add(response.getObject(2));

				}
			}
		}
		return values;
	}

	@Override
	final void close() {
		connection.close();
	}
}

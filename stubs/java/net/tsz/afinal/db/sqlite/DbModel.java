// Stand-in for the afinal library's DbModel (not served by any registry): one row of a query,
// read by column name.
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;
import java.util.Map;

public class DbModel {

	private final Map<String, String> columns = new HashMap<String, String>();

	public void set(String column, String value) {
		columns.put(column, value);
	}

	public String getString(String column) {
		return columns.get(column);
	}

	public int getInt(String column) {
		String value = columns.get(column);
		return value == null ? 0 : Integer.parseInt(value);
	}
}

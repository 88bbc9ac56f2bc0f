/*
 * Test helper over the basedata route. reset deletes every row of each openapi table so that each
 * test starts empty, and rows renders a query's result as strings for equality checks.
 */
package kd.bos.openapi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Empties the tables and reads rows back as text. */
public class TestDb {

	public static void reset() {
		for (String table : new String[] { "t_openapi_api", "t_openapi_app", "t_openapi_thirdapp", "t_openapi_statdata_min",
				"t_openapi_statdata_sum", "openapi_log_data", "openapi_log_detail" }) {
			DB.execute(DBRoute.basedata, "DELETE FROM " + table);
		}
	}

	/** Each row as its columns joined by "|". */
	public static List<String> rows(String sql) {
		return DB.query(DBRoute.basedata, sql, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A SQL NULL shows as the text null, because getString returns null and append
					// writes it that way.
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
			return rows;
		});
	}

	public static String value(String sql) {
		// Throws IndexOutOfBoundsException when the query returns no row.
		return rows(sql).get(0);
	}
}

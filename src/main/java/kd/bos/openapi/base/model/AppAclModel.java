/*
 * Reads a runtime app's name and enabled flag from the current row. A NULL flag reads as false,
 * which leaves the app disabled.
 */
package kd.bos.openapi.base.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A runtime app, from t_openapi_app.
 */
public class AppAclModel {

	private final String appName;
	private final boolean enable;

	public AppAclModel(ResultSet rs) throws SQLException {
		appName = rs.getString("fname");
		enable = rs.getBoolean("fenable");
	}

	public String getAppName() { return appName; }
	public boolean isEnable() { return enable; }
}

/*
 * Reads the access settings of one API from the current row of a result set without moving the
 * cursor. A NULL fenable or floginapi reads as false.
 */
package kd.bos.openapi.base.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The access settings of one API, from t_openapi_api.
 */
public class ApiAclInfoModel {

	private final String url;
	private final String appId;
	private final boolean enable;
	private final boolean loginApi;

	public ApiAclInfoModel(ResultSet rs) throws SQLException {
		url = rs.getString("furl");
		appId = rs.getString("fappid");
		enable = rs.getBoolean("fenable");
		loginApi = rs.getBoolean("floginapi");
	}

	public String getUrl() { return url; }
	public String getAppId() { return appId; }
	public boolean isEnable() { return enable; }
	public boolean isLoginApi() { return loginApi; }
}

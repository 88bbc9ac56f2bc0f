/*
 * Snapshots one third-party app row: its code, enabled flag, enable and stop times, allow-all flag
 * and granted URLs. ApilAclManager uses the times for its date-range check and the URL set for its
 * grant check.
 */
package kd.bos.openapi.base.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import kd.bos.openapi.common.util.StringUtil;

/**
 * A third-party app and the API URLs granted to it, from t_openapi_thirdapp.
 */
public class ThirdAppAclModel {

	private final String thirdAppCode;
	private final boolean appAccess;
	private final Date lastEnableTime;
	private final Date lastStopTime;
	private final boolean allowAllApi;
	private final Set<String> apis;

	public ThirdAppAclModel(ResultSet rs) throws SQLException {
		thirdAppCode = rs.getString("fnumber");
		appAccess = rs.getBoolean("fenable");
		// getTimestamp gives null for a NULL column, and checkAppEnableDateRange treats null as an
		// open bound.
		lastEnableTime = rs.getTimestamp("fenabletime");
		lastStopTime = rs.getTimestamp("fstoptime");
		allowAllApi = rs.getBoolean("fallowallapi");
		// Granted URLs are the trimmed entries of a comma list and are matched whole against the
		// requested URL. A NULL column gives an empty set.
		apis = StringUtil.splitToSet(rs.getString("fapis"));
	}

	public String getThirdAppCode() { return thirdAppCode; }
	public boolean isAppAccess() { return appAccess; }
	public Date getLastEnableTime() { return lastEnableTime; }
	public Date getLastStopTime() { return lastStopTime; }
	public boolean isAllowAllApi() { return allowAllApi; }
	public Set<String> getApis() { return apis; }
}

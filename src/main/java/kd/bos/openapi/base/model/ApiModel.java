/*
 * Copies the columns of the current t_openapi_api row into final fields, so the cursor has to be
 * positioned by the caller. Every column named below must be in the query, as select * ensures, or
 * the constructor throws SQLException.
 */
package kd.bos.openapi.base.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import kd.bos.openapi.common.util.StringUtil;

/**
 * One row of t_openapi_api.
 */
public class ApiModel {

	private final long id;
	private final String number;
	private final String appId;
	private final String appRealId;
	private final String cloudId;
	private final String url;
	private final String apiServiceType;
	private final String httpMethod;
	private final String bizObject;
	private final String className;
	private final String methodName;
	private final String namespace;
	private final String wsInputParam;
	private final String wsOutputParam;
	private final String wsMethodName;
	private final boolean outParaWithoutStatus;
	private final String apiDefType;
	private final String operation;
	private final Set<String> reqMulValParams;
	private final String inScript;
	private final String outScript;

	public ApiModel(ResultSet rs) throws SQLException {
		// getLong gives 0 for a NULL id, so 0 cannot be told apart from a missing id.
		id = rs.getLong("fid");
		number = rs.getString("fnumber");
		appId = rs.getString("fappid");
		appRealId = rs.getString("fapprealid");
		cloudId = rs.getString("fcloudid");
		url = rs.getString("furl");
		apiServiceType = rs.getString("fservicetype");
		httpMethod = rs.getString("fhttpmethod");
		bizObject = rs.getString("fbizobject");
		className = rs.getString("fclassname");
		methodName = rs.getString("fmethodname");
		namespace = rs.getString("fnamespace");
		wsInputParam = rs.getString("fwsinputparam");
		wsOutputParam = rs.getString("fwsoutputparam");
		wsMethodName = rs.getString("fwsmethodname");
		// A NULL flag reads as false, per JDBC getBoolean.
		outParaWithoutStatus = rs.getBoolean("foutparawithoutstatus");
		apiDefType = rs.getString("fapideftype");
		operation = rs.getString("foperation");
		// The comma list becomes an ordered set of trimmed entries without blanks or duplicates. A
		// NULL column gives an empty set, never null, so callers need no null check.
		reqMulValParams = StringUtil.splitToSet(rs.getString("freqmulvalparams"));
		// Both scripts stay raw text. OpenApiScriptUtil treats null or empty text as no script and
		// passes the data through unchanged.
		inScript = rs.getString("finscript");
		outScript = rs.getString("foutscript");
	}

	public long getId() { return id; }
	public String getNumber() { return number; }
	public String getAppId() { return appId; }
	public String getAppRealId() { return appRealId; }
	public String getCloudId() { return cloudId; }
	public String getUrl() { return url; }
	public String getApiServiceType() { return apiServiceType; }
	public String getHttpMethod() { return httpMethod; }
	public String getBizObject() { return bizObject; }
	public String getClassName() { return className; }
	public String getMethodName() { return methodName; }
	public String getNamespace() { return namespace; }
	public String getWsInputParam() { return wsInputParam; }
	public String getWsOutputParam() { return wsOutputParam; }
	public String getWsMethodName() { return wsMethodName; }
	public boolean isOutParaWithoutStatus() { return outParaWithoutStatus; }
	public String getApiDefType() { return apiDefType; }
	public String getOperation() { return operation; }
	public Set<String> getReqMulValParams() { return reqMulValParams; }
	public String getInScript() { return inScript; }
	public String getOutScript() { return outScript; }
}

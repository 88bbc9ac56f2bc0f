/*
 * A mutable bean of one API definition, as the data service hands it to the gateway. It has the
 * same fields as ApiModel, except that id, number and operation are named apiId, apiNumber and
 * apiOperationType. The request multi-value parameters and the two scripts have no field here,
 * because the service serves them through their own methods. A field that is never set stays null,
 * 0 or false.
 */
package kd.bos.openapi.common.model;

public class OpenApiData {

	/**
	 * Primitive, so an unset id reads as 0, never null.
	 */
	private long apiId;
	private String apiNumber;
	private String appId;
	private String appRealId;
	private String cloudId;
	private String url;
	private String apiServiceType;
	/**
	 * GatewayExample prints this field with className and methodName as "METHOD Class.method" when
	 * a lookup returns a definition.
	 */
	private String httpMethod;
	private String bizObject;
	private String className;
	private String methodName;
	private String namespace;
	private String wsInputParam;
	private String wsOutputParam;
	/**
	 * Primitive flag, false unless set.
	 */
	private boolean outParaWithoutStatus;
	private String apiDefType;
	private String apiOperationType;
	private String wsMethodName;

	public long getApiId() { return apiId; }
	public void setApiId(long apiId) { this.apiId = apiId; }
	public String getApiNumber() { return apiNumber; }
	public void setApiNumber(String apiNumber) { this.apiNumber = apiNumber; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getAppRealId() { return appRealId; }
	public void setAppRealId(String appRealId) { this.appRealId = appRealId; }
	public String getCloudId() { return cloudId; }
	public void setCloudId(String cloudId) { this.cloudId = cloudId; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getApiServiceType() { return apiServiceType; }
	public void setApiServiceType(String apiServiceType) { this.apiServiceType = apiServiceType; }
	public String getHttpMethod() { return httpMethod; }
	public void setHttpMethod(String httpMethod) { this.httpMethod = httpMethod; }
	public String getBizObject() { return bizObject; }
	public void setBizObject(String bizObject) { this.bizObject = bizObject; }
	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getMethodName() { return methodName; }
	public void setMethodName(String methodName) { this.methodName = methodName; }
	public String getNamespace() { return namespace; }
	public void setNamespace(String namespace) { this.namespace = namespace; }
	public String getWsInputParam() { return wsInputParam; }
	public void setWsInputParam(String wsInputParam) { this.wsInputParam = wsInputParam; }
	public String getWsOutputParam() { return wsOutputParam; }
	public void setWsOutputParam(String wsOutputParam) { this.wsOutputParam = wsOutputParam; }
	public boolean isOutParaWithoutStatus() { return outParaWithoutStatus; }
	public void setOutParaWithoutStatus(boolean outParaWithoutStatus) { this.outParaWithoutStatus = outParaWithoutStatus; }
	public String getApiDefType() { return apiDefType; }
	public void setApiDefType(String apiDefType) { this.apiDefType = apiDefType; }
	public String getApiOperationType() { return apiOperationType; }
	public void setApiOperationType(String apiOperationType) { this.apiOperationType = apiOperationType; }
	public String getWsMethodName() { return wsMethodName; }
	public void setWsMethodName(String wsMethodName) { this.wsMethodName = wsMethodName; }
}

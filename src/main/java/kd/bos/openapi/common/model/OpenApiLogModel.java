/*
 * A mutable bean that the caller fills and passes to writeApiOperationLog: the API identity, the
 * request and response text, the outcome, an error text and two time costs. GatewayExample sets
 * timeCost to its whole run, copies it into modelTimeCost, and never sets errMsg.
 */
package kd.bos.openapi.common.model;

public class OpenApiLogModel {

	private long apiId;
	private String apiNumber;
	private String bizObject;
	/**
	 * Request and response are plain text here. AccessAndLogTest expects the service to mask the
	 * access token and cut the text when it stores them.
	 */
	private String request;
	private String response;
	private String errMsg;
	/**
	 * Primitive, so the outcome is false unless set.
	 */
	private boolean status;
	private String cloudId;
	private String appId;
	private long timeCost;
	private long modelTimeCost;

	public long getApiId() { return apiId; }
	public void setApiId(long apiId) { this.apiId = apiId; }
	public String getApiNumber() { return apiNumber; }
	public void setApiNumber(String apiNumber) { this.apiNumber = apiNumber; }
	public String getBizObject() { return bizObject; }
	public void setBizObject(String bizObject) { this.bizObject = bizObject; }
	public String getRequest() { return request; }
	public void setRequest(String request) { this.request = request; }
	public String getResponse() { return response; }
	public void setResponse(String response) { this.response = response; }
	public String getErrMsg() { return errMsg; }
	public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
	public boolean isStatus() { return status; }
	public void setStatus(boolean status) { this.status = status; }
	public String getCloudId() { return cloudId; }
	public void setCloudId(String cloudId) { this.cloudId = cloudId; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public long getTimeCost() { return timeCost; }
	public void setTimeCost(long timeCost) { this.timeCost = timeCost; }
	public long getModelTimeCost() { return modelTimeCost; }
	public void setModelTimeCost(long modelTimeCost) { this.modelTimeCost = modelTimeCost; }
}

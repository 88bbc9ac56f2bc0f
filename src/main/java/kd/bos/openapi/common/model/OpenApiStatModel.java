/*
 * Carries one call's API number, outcome and time cost to writeApiStatData. The API id goes as a
 * separate argument, so there is no id field.
 */
package kd.bos.openapi.common.model;

public class OpenApiStatModel {

	private String apiNumber;
	private boolean status;
	private long timeCost;

	public String getApiNumber() { return apiNumber; }
	public void setApiNumber(String apiNumber) { this.apiNumber = apiNumber; }
	public boolean isStatus() { return status; }
	public void setStatus(boolean status) { this.status = status; }
	public long getTimeCost() { return timeCost; }
	public void setTimeCost(long timeCost) { this.timeCost = timeCost; }
}

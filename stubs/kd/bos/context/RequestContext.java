// Stand-in for the platform's request context: the values the gateway sets for this thread's request.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String loginIP;
    private String api3rdAppId;
    private Long currUserId;
    private String userName;
    private String traceId;
    private String accountId;
    private String tenantId;

    public static RequestContext get() { return CURRENT.get(); }

    public String getLoginIP() { return loginIP; }
    public void setLoginIP(String loginIP) { this.loginIP = loginIP; }
    public String getApi3rdAppId() { return api3rdAppId; }
    public void setApi3rdAppId(String api3rdAppId) { this.api3rdAppId = api3rdAppId; }
    public Long getCurrUserId() { return currUserId; }
    public void setCurrUserId(Long currUserId) { this.currUserId = currUserId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
}

// Stand-in for the platform's app parameter scope (app, view type, org, account book). This node
// holds one parameter set, so the scope selects nothing.
package kd.bos.entity.param;

public class AppParam {

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
    }
}

package kd.bos.openapi.base.statdata;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Records each API call as a minute row of t_openapi_statdata_min, which ApiAggrService rolls up.
 */
public class ApiStatService {

    private static final ApiStatService INSTANCE = new ApiStatService();

    public static ApiStatService getInstance() {
        return INSTANCE;
    }

    public void collect(long apiId, long thirdId, boolean status, long timeCost) {
        // Floors to the minute: 125000 ms gives 120000.
        long minute = System.currentTimeMillis() / 60000L * 60000L;
        // One row per call with count 1 and success 1 or 0, so summing rows gives call and success
        // totals.
        DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_statdata_min(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost) VALUES(?,?,?,1,?,?)",
                minute, apiId, thirdId, status ? 1 : 0, timeCost);
    }
}

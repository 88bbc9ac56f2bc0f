/*
 * Checks how API calls are counted per minute and then summed. writeApiStatData adds rows to
 * t_openapi_statdata_min under the current minute. ApiAggrService.start rolls those rows up into
 * t_openapi_statdata_sum by hour, by day and overall, then removes older minute rows. JVM
 * properties stand for the node's setup and app parameters and decide whether the roll-up runs;
 * each test clears them afterwards, and start resets the static time of the last run so no run is
 * skipped.
 */
package kd.bos.openapi.base.statdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.TestDb;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;

class ApiStatTest {

    /**
     * One hour and one day in milliseconds, used to floor times to their bucket.
     */
    private static final long H = 3600000L;
    private static final long D = 24 * H;
    /**
     * Every property a test may set; clear removes all of them, and switchesOff also calls it
     * between its cases.
     */
    private static final String[] PROPERTIES = { "api_stat", "appparam.api_sysconfig_dev", "appparam.api_stat",
            "openapi.aggr.appid", "instance.appSplit", "instance.appIds", "app.deployAlone" };

    @BeforeEach
    void reset() {
        TestDb.reset();
        // Each test runs under account "acct" in this thread's request context.
        RequestContext.get().setAccountId("acct");
    }

    @AfterEach
    void clear() {
        for (String name : PROPERTIES) {
            System.clearProperty(name);
        }
    }

    /** Runs the roll-up as the scheduler does, without the wait of half an interval since the last run. */
    private static void start() throws Exception {
        // Throws NoSuchFieldException if the field is renamed; setLong takes null as the target
        // because the field is static.
        Field lastAggrTime = ApiAggrService.class.getDeclaredField("lastAggrTime");
        lastAggrTime.setAccessible(true);
        lastAggrTime.setLong(null, 0L);
        new ApiAggrService().start();
    }

    private static void minute(long time, long apiId, long cnt, long success, long cost) {
        // Columns are time, API id, a fixed 7, count, success count and cost.
        DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_statdata_min VALUES (?, ?, 7, ?, ?, ?)", time, apiId, cnt, success, cost);
    }

    @Test
    void writeApiStatData() {
        OpenApiDataService service = ServiceLoader.load(OpenApiDataService.class).iterator().next();
        RequestContext.get().setApi3rdAppId("1001");
        OpenApiStatModel model = new OpenApiStatModel();
        model.setStatus(true);
        model.setTimeCost(12);
        // The current minute floored, e.g. 125,000 ms gives 120,000; the stored time must be at or
        // after it.
        long before = System.currentTimeMillis() / 60000 * 60000;
        service.writeApiStatData(5, model);
        model.setStatus(false);
        service.writeApiStatData(5, model);
        // Of the four writes only the first two add rows: the one with API id 0 and the one after
        // the api number is set add none.
        service.writeApiStatData(0, model);
        model.setApiNumber("getRobertHome");
        service.writeApiStatData(5, model);
        // Sorted by success count, descending, so the success row comes first; TRUE confirms a
        // minute-aligned time from this run.
        assertEquals(Arrays.asList("TRUE|5|1001|1|1|12", "TRUE|5|1001|1|0|12"), TestDb.rows("select ftime >= " + before
                + " and mod(ftime, 60000) = 0, fapiid, fthirdid, fcnt, fsuccesscnt, fcost from t_openapi_statdata_min order by 5 desc"));
    }

    @Test
    void rollUp() throws Exception {
        // The node runs the openapi app on split databases, a setup under which the roll-up runs.
        System.setProperty("openapi.aggr.appid", "openapi");
        System.setProperty("instance.appSplit", "true");
        System.setProperty("instance.appIds", "bos,openapi");
        long now = System.currentTimeMillis();
        // Two days back, floored to the hour plus one minute: if that moment is 10:37 then a is
        // 10:01 and a + 60000 is 10:02, the same hour.
        long a = (now - 2 * D) / H * H + 60000;
        long c = (now - D) / H * H + 60000;
        long d = now / 60000 * 60000;
        minute(a, 1, 1, 1, 10);
        minute(a + 60000, 1, 1, 0, 20);
        minute(c, 1, 1, 1, 5);
        minute(d, 1, 1, 1, 1);
        minute(d, 2, 1, 1, 2);
        minute(now - 10 * D, 1, 1, 1, 100); // older than the 7 days rebuilt: dropped, not summed
        start();
        // Hour and day buckets of each sample.
        long ha = a / H * H, hc = c / H * H, hd = d / H * H, da = a / D * D, dc = c / D * D, dd = d / D * D;
        // Type 1 sums per hour and API, 2 per day and API, 7 per day over all APIs with API id 0,
        // and 9 is one overall row with time 0: count 2+1+2 = 5, success 1+1+2 = 4, cost 30+5+3 =
        // 38, without the ten-day-old row.
        assertEquals(Arrays.asList(ha + "|1|1|2|1|30", hc + "|1|1|1|1|5", hd + "|1|1|1|1|1", hd + "|1|2|1|1|2",
                da + "|2|1|2|1|30", dc + "|2|1|1|1|5", dd + "|2|1|1|1|1", dd + "|2|2|1|1|2",
                da + "|7|0|2|1|30", dc + "|7|0|1|1|5", dd + "|7|0|2|2|3", "0|9|0|5|4|38"),
                TestDb.rows("select ftime, ftype, fapiid, fcnt, fsuccesscnt, fcost from t_openapi_statdata_sum"
                        + " where ftype < 10 order by 2, 1, 3"));
        assertEquals("1|1", TestDb.value("select count(*), max(fsuccesscnt) from t_openapi_statdata_sum where ftype = 10"));
        // After the run only the two rows of the current minute remain in the minute table.
        assertEquals(d + "|2", TestDb.value("select min(ftime), count(*) from t_openapi_statdata_min"));
    }

    @Test
    void switchesOff() throws Exception {
        // Each case stops the roll-up: api_stat off, app parameter api_stat off (read only with
        // api_sysconfig_dev on), openapi not among the node's apps, or the node's app deployed
        // alone.
        String[][] settings = { { "api_stat", "false" }, { "appparam.api_sysconfig_dev", "true", "appparam.api_stat", "false" },
                { "openapi.aggr.appid", "openapi", "instance.appSplit", "true", "instance.appIds", "bos" },
                { "openapi.aggr.appid", "openapi", "instance.appIds", "solo", "app.deployAlone", "solo" } };
        // One day old, inside the rebuilt window, so it would be summed if the roll-up ran.
        minute(System.currentTimeMillis() - D, 1, 1, 1, 1);
        for (String[] setting : settings) {
            for (int i = 0; i < setting.length; i += 2) {
                System.setProperty(setting[i], setting[i + 1]);
            }
            start();
            // Clears before the next case so settings do not add up.
            clear();
            // Nothing summed and the minute row kept.
            assertEquals("0|1", TestDb.value("select (select count(*) from t_openapi_statdata_sum), count(*) from t_openapi_statdata_min"));
        }
    }
}

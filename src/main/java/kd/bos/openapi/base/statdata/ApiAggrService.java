/*
 * Rolls per-minute OpenAPI call statistics up into hourly, daily, per-day-total and grand-total
 * rows of one summary table, then records a row describing the run. start checks the enable
 * switches and node deployment, and aggrAllData throttles runs with a static busy flag, a
 * half-interval time gate and a per-account distributed lock. aggrData then chains aggrByHour,
 * aggrByDay and aggrByAll, passing the earliest hour rebuilt by the first step to the other two.
 * Each step runs in its own new transaction and deletes the range it is about to rebuild before
 * inserting, so re-running over the same range does not double-count. writeStatLog runs after the
 * chain whether it succeeded or threw.
 */
package kd.bos.openapi.base.statdata;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.elect.Elector;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.AppUtils;

public class ApiAggrService {

    private static Log log = LogFactory.getLog(ApiAggrService.class);

    private static Elector elector;

    private static final String SERVICE_NAME = "OpenApiAggrService";

    /**
     * Reports false while no elector is set; otherwise the elector's own master state decides.
     */
    public static boolean isMaster() {
        return elector == null ? false : elector.isMaster();
    }

    /**
     * Static, so one flag is shared by every instance in this JVM; aggrAllData claims it with
     * compareAndSet so only one thread aggregates at a time.
     */
    private static final AtomicBoolean aggrBusy = new AtomicBoolean(false);
    /**
     * Stamped in the finally block of aggrAllData, so the time gate counts from the end of the
     * last attempt, including attempts that stopped early because of a disabled parameter or a
     * failed lock.
     */
    private static long lastAggrTime = 0l;
    //统计结果聚合的周期（秒）。
    private static int aggrInterval = 28 * 60;

    public ApiAggrService(){
    }

    public void start() {
        // The master switch is checked first; when it is off, no other check or database work
        // happens.
        boolean flag = ApiStatUtil.getMCApiStatEnable();
        if(!flag){
            log.info("OpenApiStatData-ApiAggrService was disabled. MCApiStatEnable: "+flag);
            return;
        }
        //是否仅仅在具备OpenApi对应分组的节点进行统计。
        String aggrAppId = System.getProperty("openapi.aggr.appid", "");
        // An empty property lets every node aggregate; otherwise only nodes for which
        // isCurrentNodeDeployApp accepts the given group go on.
        if (!StringUtil.isEmpty(aggrAppId) && !isCurrentNodeDeployApp(aggrAppId)) {
            log.info(String.format("OpenApiStatData-ApiAggrService was not deployed in this node. IsCurrentNodeDeployApp:%b, AppIds:%s, aggrAppId:%s, InstnaceId:%s",
                    isCurrentNodeDeployApp(aggrAppId), Instance.getAppIds(), aggrAppId, Instance.getInstanceId()));
            return;
        }
        aggrAllData();
    }

    /**
     * 若有多个聚合请求，只执行一次，若距上次执行不足半个聚合周期，则跳过。
     */
    private void aggrAllData() {
        // Half of 28 minutes is 840,000 ms (1,680 × 1000 / 2 in int arithmetic), so a call within
        // 14 minutes of the last attempt's end returns at once.
        if (System.currentTimeMillis() - lastAggrTime < (aggrInterval * 1000 / 2)) {
            return;
        }
        if (aggrBusy.compareAndSet(false, true)) {
            try {
                // The account comes from the current request context and scopes both the lock key
                // and the log lines.
                String accountId = RequestContext.get().getAccountId();
                boolean isApiStatEnableParameter = ApiStatUtil.getApiStatEnableParameter();
                if (!isApiStatEnableParameter) {
                    log.info(String.format("OpenApiStatData-ApiAggrService was disabled. ApiStatEnableParameter:%b, accountId:%s, tenantId:%s",
                            isApiStatEnableParameter, accountId, RequestContext.get().getTenantId()));
                    return;
                }

                //按账套加锁解决并发。
                String lockKey = "ApiAggrService-" + accountId;
                DLock lock = DLock.create(lockKey);
                try {
                    // Waits up to 30 seconds for the lock; on timeout this run is only logged and
                    // skipped.
                    boolean flag = lock.tryLock(30 * 1000L);
                    if (flag) {
                        aggrData(accountId);
                    } else {
                        log.info(String.format("OpenApiStatData-ApiAggrService-DLock Failed: accountId:%s", accountId));
                    }
                } finally {
                    lock.unlock();
                }

            } finally {
                // Runs on every exit path, so a failed or skipped run cannot leave the flag stuck
                // at true.
                aggrBusy.set(false);
                lastAggrTime = System.currentTimeMillis();
            }
        }
    }

    private void aggrData(String accountId) {
        long startTime = System.currentTimeMillis();

        // Set to false only when one of the three steps throws. Because each step commits its own
        // transaction, an exception in a later step leaves the earlier steps' committed rows in
        // place.
        boolean status = true;
        try {
            Date minDate = aggrByHour(accountId);
            aggrByDay(minDate, accountId);
            aggrByAll(minDate, accountId);
            log.info(String.format("OpenApiStatData-ApiAggrService-aggregating done: accountId:%s, the cost(ms):%d ", accountId, (System.currentTimeMillis() - startTime)));
        } catch (Exception ex) {
            log.error(String.format("OpenApiStatData-An error occurred while write aggregating the OpenApiStatData: accountId:%s, errorMsg:%s, ", accountId, ex.getMessage()), ex);
            status = false;
        }
        long cost = System.currentTimeMillis() - startTime;
        // The elapsed time is written for failed runs as well, together with the status.
        writeStatLog(cost, status, accountId);
    }

    /**
     * 按分钟统计
     * 趋势-清除、按小时统计并插入到fType=1、删除明细数据
     */
    public Date aggrByHour(String accountId) {
        // requiresNew gives this step its own transaction; any exception marks it for rollback and
        // is rethrown as an OpenApiException.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                Date currentTime = getCurrentTime();
                // Returns epoch 0 when the minute table is empty, and this step returns epoch 0 in
                // that case; the later steps treat the same value as "nothing to do".
                Date queryMinDateByMinute = queryMinDateByMinute();
                if (queryMinDateByMinute.compareTo(new Date(0)) <= 0) {
                    return new Date(0);
                }
                Date minDate = DateUtil.getMinDate(queryMinDateByMinute, currentTime);
                // Clamps the start to no earlier than seven days before now, so at most a week of
                // minute rows is re-aggregated per run.
                Date lowDate = DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -7);
                if (minDate.compareTo(lowDate) < 0) {
                    minDate = lowDate;
                }
                minDate = DateUtil.getDateWithoutMinute(minDate);
                // Floors to a whole hour in epoch milliseconds, for example 10:37:12.500 UTC
                // becomes 10:00:00.000 UTC, matching the hour buckets the INSERT below builds.
                long nMinDate = ((minDate.getTime() / 3600000l) * 3600000l);
                //先清除fType=1这种类型数据，防止数据重复
                String sql = "DELETE from t_openapi_statdata_sum where ftime>=? and ftype=1";
                SqlParameter[] params = {new SqlParameter(":FTime", Types.BIGINT, nMinDate)};
                DB.execute(DBRoute.basedata, sql, params);
                //按小时统计，插入到fType=1中
                sql = "INSERT INTO t_openapi_statdata_sum(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) "
                        + " SELECT floor(ftime/(1000*3600))*(1000*3600) as ftime,fapiid,fthirdid,SUM(fcnt) as fcnt, SUM(fsuccesscnt) as fsuccesscnt,SUM(fcost) as fcost,1 as ftype"
                        + " from t_openapi_statdata_min where ftime>=?"
                        + " group by 1,2,3 ";
                params = new SqlParameter[]{new SqlParameter(":FTime", Types.BIGINT, nMinDate)};
                DB.execute(DBRoute.basedata, sql, params);
                //删除分钟数明细统计数据
                sql = "DELETE from t_openapi_statdata_min where ftime<?";
                // Minute rows before the hour that getDateWithoutMinute gives for now minus ten
                // minutes are dropped. Rows in that hour survive, so the next run can rebuild it
                // from complete data; for example at 10:05 the bound comes from 09:55.
                long nCurrentTime = DateUtil.getDateWithoutMinute(currentTime).getTime();
                params = new SqlParameter[]{new SqlParameter(":FTime", Types.BIGINT, nCurrentTime)};
                DB.execute(DBRoute.basedata, sql, params);

                // The earliest hour rebuilt becomes the lower bound for the daily and total steps.
                return minDate;

            } catch (Exception e) {
                handle.markRollback();
                log.error(String.format("OpenApiStatData-An error occurred while aggregating data byHour into db: accountId:%s, errorMsg:%s  ", accountId, e.getMessage()), e);
                throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
            }
        }
    }

    public Date queryMaxDateByType(int type) {
        String sql = "select max(ftime) as ftime from t_openapi_statdata_sum where ftime>0 and ftype=? ";
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FType", Types.INTEGER, type)};
        // The result is capped at now minus ten minutes. With no rows of the type, MAX yields SQL
        // NULL, getLong reads it as 0, and epoch 0 is returned.
        return DB.query(DBRoute.basedata, sql, params, (ResultSet rs) -> {
            Date date1 = getCurrentTime();
            while (rs.next()) {
                long nDbDate = rs.getLong(1);
                Date dbDate = new Date(nDbDate);
                if (date1.compareTo(dbDate) > 0) {
                    date1 = dbDate;
                }
            }
            return date1;
        });
    }

    /**
     * 查询日期最小的
     */
    public Date queryMinDateByMinute() {
        String sql = "select min(ftime) as ftime from t_openapi_statdata_min ";
        // MIN over an empty table yields one NULL row, which getLong reads as 0, so the sentinel
        // epoch 0 comes back.
        return DB.query(DBRoute.basedata, sql, (ResultSet rs) -> {
            Date date1 = new Date(0);
            while (rs.next()) {
                long nDbDate = rs.getLong(1);
                date1 = new Date(nDbDate);
            }
            return date1;
        });
    }

    /**
     * 按天统计
     * 趋势-清除、按天统计并插入到fType=2、删除小时统计数据
     */
    public Date aggrByDay(Date minDate, String accountId) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Skips when the hourly step found no minute data.
                if (minDate.compareTo(new Date(0)) <= 0) {
                    return new Date(0);
                }
                Date queryMaxDate = queryMaxDateByType(2);
                minDate = DateUtil.getMinDate(queryMaxDate, minDate);
                // The result is stepped back one day and truncated, so the day containing the
                // boundary is rebuilt as a whole.
                minDate = DateUtil.getDateAdd(minDate, Calendar.DAY_OF_YEAR, -1);//往前推一天，防跨天问题
                minDate = DateUtil.getDateWithoutHour(minDate);
                // Floors to a UTC midnight, since one day is 86,400,000 ms; daily buckets in the
                // INSERT use the same width.
                long nMinDate = ((minDate.getTime() / (24 * 3600000l)) * (24 * 3600000l));
                //先清除去fType=2这种类型数据，防止数据重复
                String sql = "DELETE from t_openapi_statdata_sum where ftime>=? and ftype=2";
                SqlParameter[] params = {new SqlParameter(":FTime", Types.BIGINT, nMinDate)};
                DB.execute(DBRoute.basedata, sql, params);
                //按天统计，插入到fType=2中
                sql = "INSERT INTO t_openapi_statdata_sum(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) "
                        + " SELECT floor(ftime/(24*1000*3600))*(24*1000*3600) as ftime,fapiid,fthirdid,SUM(fcnt) as fcnt, SUM(fsuccesscnt) as fsuccesscnt,SUM(fcost) as fcost,2 as ftype"
                        + " from t_openapi_statdata_sum where ftime>=? and ftype=1"
                        + " group by 1,2,3 ";
                params = new SqlParameter[]{new SqlParameter(":FTime", Types.BIGINT, nMinDate)};
                DB.execute(DBRoute.basedata, sql, params);
                //删除小时统计数据
                params = new SqlParameter[]{new SqlParameter(":FTime", Types.BIGINT, nMinDate)};
                // Hourly rows older than the rebuilt range are removed, because their sums now
                // live in the daily rows.
                sql = "DELETE from t_openapi_statdata_sum where ftime<? and ftype=1";
                DB.execute(DBRoute.basedata, sql, params);
                return minDate;

            } catch (Exception e) {
                handle.markRollback();
                log.error(String.format("OpenApiStatData-An error occurred while aggregating data byDay into db: accountId:%s, errorMsg:%s", accountId, e.getMessage()), e);
                throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
            }
        }
    }

    /**
     * 统计
     * 总数统计-清除、按天汇总插入到fType=7，统计总数插入到fType=9
     */
    public Date aggrByAll(Date minDate, String accountId) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                if (minDate.compareTo(new Date(0)) <= 0) {
                    return new Date(0);
                }
                //插入总数统计数据前先把超过90天的数据删除
                long nDataKeepDate = getDataKeepDate().getTime();
                String sql = "DELETE from t_openapi_statdata_sum where ftime<? and ftype=2 ";
                SqlParameter[] params = {new SqlParameter(":FTime", Types.BIGINT, nDataKeepDate)};
                DB.execute(DBRoute.basedata, sql, params);

                Date queryMaxDate = queryMaxDateByType(7);
                Date queryMinDate = DateUtil.getMinDate(queryMaxDate, minDate);
                // Two days are stepped back, so per-day totals near the boundary are rebuilt from
                // the daily rows.
                Date twoDays = DateUtil.getDateAdd(queryMinDate, Calendar.DAY_OF_YEAR, -2);//往前推两天，防跨天问题
                long n2Days = DateUtil.getDateWithoutHour(twoDays).getTime();
                params = new SqlParameter[]{new SqlParameter(":FTime", Types.BIGINT, n2Days)};
                //先清除去fType=7这种类型数据，防止数据重复
                sql = "DELETE from t_openapi_statdata_sum where ftime>=? and ftype=7 ";
                DB.execute(DBRoute.basedata, sql, params);
                // fapiid and fthirdid are constant zero, so grouping by 1,2,3 yields one row per
                // day summing every API and third party.
                sql = "INSERT INTO t_openapi_statdata_sum(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) "
                        + " SELECT ftime,0 as fapiid,0 as fthirdid,SUM(fcnt) as fcnt, SUM(fsuccesscnt) as fsuccesscnt,SUM(fcost) as fcost,7 as ftype"
                        + " from t_openapi_statdata_sum where ftime>=? and ftype=2  "
                        + " group by 1,2,3 ";
                DB.execute(DBRoute.basedata, sql, params);
                // The grand total keeps a single row keyed by ftime 0 and type 9, replaced on each
                // run.
                sql = "DELETE from t_openapi_statdata_sum where ftime=0 and ftype=9 ";
                DB.execute(DBRoute.basedata, sql);

                //统计总数并插入到数据库中
                long n365Days = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -365)).getTime();
                params = new SqlParameter[]{new SqlParameter(":FTime", Types.BIGINT, n365Days)};
                sql = "INSERT INTO t_openapi_statdata_sum(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) "
                        + " SELECT 0 as ftime,0 as fapiid,0 as fthirdid,SUM(fcnt) as fcnt, SUM(fsuccesscnt) as fsuccesscnt,SUM(fcost) as fcost,9 as ftype"
                        + " from t_openapi_statdata_sum where ftime>=? and ftype=7  "
                        + " group by 1,2,3 ";
                DB.execute(DBRoute.basedata, sql, params);
                // The retention start is returned instead of minDate; aggrData does not use this
                // return value.
                return getDataKeepDate();

            } catch (Exception e) {
                handle.markRollback();
                log.error(String.format("OpenApiStatData-An error occurred while aggregating data bySum into db: accountId:%s, errorMsg:%s", accountId, e.getMessage()), e);
                throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
            }
        }
    }

    /**
     * 数据保留的起始日期：当前时间往前90天，更早的数据会被删除。
     */
    private Date getDataKeepDate() {
        // Computed from the clock on each call, so the delete bound and the returned value can
        // differ by a few milliseconds.
        return DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -90);
    }

    /**
     * 判断当前节点是否部署了指定分组。
     */
    private boolean isCurrentNodeDeployApp(String appId) {
        // 分库模式
        if (Instance.isAppSplit()) {
            // In split mode the node qualifies when any deployed app id matches, ignoring case; a
            // null list never matches.
            String[] appids = Instance.getAppIds();
            if (appids == null) {
                return false;
            } else {
                for (String appid : appids) {
                    if (appid.equalsIgnoreCase(appId)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // 不分库模式下，单部署模式下需要判断是否单部署
        String[] deployAppIds = Instance.getAppIds();
        // Outside split mode, a node deploying exactly one app that is marked deploy-alone
        // qualifies only on an exact, case-sensitive match. Any other layout qualifies.
        boolean isCurrentDeployAlone = (deployAppIds != null && deployAppIds.length == 1 && AppUtils.isDeployAloneApp(deployAppIds[0]));
        if (isCurrentDeployAlone) {
            if (appId.equals(deployAppIds[0])) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 统计的当前时间减去10分钟
     */
    private Date getCurrentTime() {
        // 600 seconds back from now; both the minute purge and the cap in queryMaxDateByType are
        // measured from this lagged time.
        return DateUtil.getDateAdd(new Date(), Calendar.SECOND, -600);
    }

    private void writeStatLog(long cost, boolean status, String accountId) {
        // The status is stored in fsuccesscnt as 1 or 0, and the cost in milliseconds goes into
        // fcost.
        int statusCode = status ? 1 : 0;
        try (TXHandle handle = TX.requiresNew()) {
            try {
                //先清除去fType=10这种类型数据，仅仅保留一条
                String sql = "DELETE from t_openapi_statdata_sum where ftime>0 and ftype=10 ";
                // Deleting every type 10 row with a positive time before the insert leaves one log
                // row, the latest run's.
                DB.execute(DBRoute.basedata, sql);
                //插入记录到数据库中
                sql = "INSERT INTO t_openapi_statdata_sum(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) "
                        + " VALUES(?,0,0,0,?,?,10) ";
                SqlParameter[] params = {new SqlParameter(":FTime", Types.BIGINT, new Date().getTime()),
                        new SqlParameter(":FSuccesscnt", Types.BIGINT, statusCode),
                        new SqlParameter(":FCost", Types.BIGINT, cost)};
                DB.execute(DBRoute.basedata, sql, params);
            } catch (Exception e) {
                // Errors are logged and rolled back but not rethrown, so a failure to write the
                // log cannot affect aggregation results already committed.
                handle.markRollback();
                log.error(String.format("OpenApiStatData-An error occurred while writing aggregating log, accountId:%s, errorMsg:%s ", accountId, e.getMessage()), e);
            }
        }
    }

}

/*
 * Sends one request through the data service by hand and prints what each step returns, with the
 * gateway's steps in the gateway's order. main loads a SQL script into the basedata database and
 * fills the request context from the arguments. It then takes the first OpenApiDataService that
 * ServiceLoader finds and runs the lookups, the two access checks, the idempotency check, the in
 * and out scripts, the log write and the statistics write. Every step goes through call, which
 * returns null on any exception, so a failed step never stops the run. Later steps then get null
 * or 0 in place of the missing results.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.statdata.ApiAggrService;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;

/**
 * Does the platform's part for one request: loads the rows of a SQL file, sets the request
 * context, finds the data service and calls it as the gateway would (the old-style lookup by the
 * API's number too), then rolls the statistics up
 * as the scheduler would.
 * Arguments: sqlFile url thirdAppId clientIp [key=value ...] (the request data).
 */
public class GatewayExample {

	public static void main(String[] args) {
		// RUNSCRIPT runs the statements of the file named by the first argument. At least four
		// arguments (sqlFile, url, thirdAppId, clientIp) are needed, or the indexes below throw
		// ArrayIndexOutOfBoundsException.
		DB.execute(DBRoute.basedata, "RUNSCRIPT FROM ?", args[0]);
		String url = args[1];
		// checkClientIP and checkThirdACL take no app id or client address of their own, so these
		// setters must run before those checks.
		RequestContext context = RequestContext.get();
		context.setApi3rdAppId(args[2]);
		context.setLoginIP(args[3]);
		context.setCurrUserId(1L);
		context.setUserName("demo-user");
		context.setTraceId("trace-1");
		context.setAccountId("demo-account");
		context.setTenantId("demo-tenant");
		Map<String, Object> reqData = new HashMap<>();
		// Arguments from index 4 on are key=value pairs. The limit of 2 keeps later '=' signs in
		// the value, so a=b=c maps a to b=c. A bare key maps to an empty string, and a repeated
		// key keeps its last value.
		for (int i = 4; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			reqData.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		// One empty map serves as the query string and as the request and response headers of both
		// scripts.
		Map<String, String> none = new HashMap<>();

		// iterator().next() throws NoSuchElementException when no implementation is registered,
		// which ends main before any output.
		OpenApiDataService service = ServiceLoader.load(OpenApiDataService.class).iterator().next();
		// The clock starts before the first lookup, so the logged time cost covers every step up
		// to the building of the log model.
		long start = System.currentTimeMillis();
		OpenApiData api = call("getOpenApiData", () -> service.getOpenApiData(url));
		// The old-style lookup uses the number of the definition found by URL. When that lookup
		// failed, the map holds a null number.
		call("getOpenApiOldData", () -> service.getOpenApiOldData(Collections.singletonMap("number", api == null ? null : api.getApiNumber())));
		call("getReqMulValParams", () -> service.getReqMulValParams(url));
		// The non-short-circuit & runs and prints both checks even when the IP check fails. status
		// is true only when neither check threw, because call returns null on any failure.
		boolean status = call("checkClientIP", () -> { service.checkClientIP(); return "passed"; }) != null
				& call("checkThirdACL", () -> { service.checkThirdACL(url); return "passed"; }) != null;
		call("checkIdempotency", () -> service.checkIdempotency(url, "request-1"));
		// in is null when the in-script step threw. The out-script then gets null request data,
		// and the log stores the text "null".
		Map<String, Object> in = call("parseInScript", () -> service.parseInScript(url, reqData, none, none));
		Object out = call("parseOutScript", () -> service.parseOutScript(url, in, none, none, "ok", none));

		OpenApiLogModel logModel = new OpenApiLogModel();
		// Each field falls back to 0 or null when no definition was found, so the log model can
		// still be built for an unknown URL.
		logModel.setApiId(api == null ? 0L : api.getApiId());
		logModel.setApiNumber(api == null ? null : api.getApiNumber());
		logModel.setAppId(api == null ? null : api.getAppId());
		logModel.setCloudId(api == null ? null : api.getCloudId());
		logModel.setBizObject(api == null ? null : api.getBizObject());
		logModel.setRequest(String.valueOf(in));
		logModel.setResponse(String.valueOf(out));
		logModel.setStatus(status);
		logModel.setTimeCost(System.currentTimeMillis() - start);
		logModel.setModelTimeCost(logModel.getTimeCost());
		call("writeApiOperationLog", () -> { service.writeApiOperationLog(url, logModel); return "written"; });
		printRows("select id, opname, opdesc, status, thirdappname, ip, request from openapi_log_data");

		OpenApiStatModel statModel = new OpenApiStatModel();
		statModel.setApiNumber(logModel.getApiNumber());
		statModel.setStatus(status);
		statModel.setTimeCost(logModel.getTimeCost());
		// The stat write is keyed by the API id of the log model, which is 0 when no definition
		// was found.
		call("writeApiStatData", () -> { service.writeApiStatData(logModel.getApiId(), statModel); return "written"; });
		call("ApiAggrService.start", () -> { new ApiAggrService().start(); return "done"; });
		printRows("select ftype, ftime, fapiid, fthirdid, fcnt, fsuccesscnt, fcost from t_openapi_statdata_sum order by ftype, ftime");
	}

	/**
	 * Runs one step and prints its name with the result: selected fields for an OpenApiData, the
	 * error code and message for an OpenApiException, and toString for any other exception. It
	 * returns the result, or null after any exception.
	 */
	private static <T> T call(String name, Callable<T> job) {
		try {
			T result = job.call();
			if (result instanceof OpenApiData) {
				OpenApiData api = (OpenApiData) result;
				System.out.println(name + ": id=" + api.getApiId() + " number=" + api.getApiNumber() + " app=" + api.getAppId()
						+ " " + api.getHttpMethod() + " " + api.getClassName() + "." + api.getMethodName());
			} else {
				System.out.println(name + ": " + result);
			}
			return result;
		} catch (OpenApiException e) {
			System.out.println(name + " threw " + e.getErrorCode().getCode() + ": " + e.getMessage());
		} catch (Exception e) {
			System.out.println(name + " threw " + e);
		}
		return null;
	}

	private static void printRows(String sql) {
		System.out.println(sql);
		// DB.query wants a value from the handler. Rows are printed while they are read, so the
		// handler returns null.
		DB.query(DBRoute.basedata, sql, rs -> {
			while (rs.next()) {
				StringBuilder row = new StringBuilder(" ");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Column labels are lowercased, so the printed names are the same whatever
					// case the database reports.
					row.append(' ').append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=').append(rs.getString(i));
				}
				System.out.println(row);
			}
			return null;
		});
	}
}

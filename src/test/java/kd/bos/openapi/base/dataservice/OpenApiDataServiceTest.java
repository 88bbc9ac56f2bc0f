/*
 * Checks the service found through ServiceLoader against two API rows inserted after TestDb.reset
 * before each test. It covers lookups by URL and by number, parsing of multi-valued request
 * parameters, how system parameters are read from app parameters and JVM properties, the in and
 * out scripts of an API, and repeat detection of idempotency keys. The JVM properties a test sets
 * are removed after it, so no test sees another's settings.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.TestDb;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;

class OpenApiDataServiceTest {

	/**
	 * Takes the first provider on the class path; with none registered, next() throws
	 * NoSuchElementException and every test fails at construction.
	 */
	private final OpenApiDataService service = ServiceLoader.load(OpenApiDataService.class).iterator().next();

	/**
	 * Empty map passed for the script inputs a test does not use.
	 */
	private final Map<String, String> none = Collections.emptyMap();

	@BeforeEach
	void rows() {
		TestDb.reset();
		// Row 7 fills every column, with the in-script and out-script bound as the last two
		// parameters; row 8 sets only id, number and URL, so it has no scripts and no multi-valued
		// parameters.
		DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_api VALUES (7, 'num', '/v2/a', 'app', 'real', 'cloud', 'svc', 'POST',"
				+ " 'biz', 'cls', 'mth', 'ns', 'in', 'out', 'wsm', TRUE, 'def', 'op', 'ids, tags,', TRUE, FALSE, ?, ?)",
				"reqData.put('name', 'x' + reqData.get('name') + queryString.get('q')); reqData",
				"respData + reqHeaders.get('h')");
		DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_api(fid, fnumber, furl) VALUES (8, 'plain', '/v2/b')");
	}

	@AfterEach
	void clear() {
		// JVM properties outlive the test, so each one a test may set is removed here, or a later
		// test would read it.
		for (String name : new String[] { "api_log_level", "appparam.api_log_level", "appparam.api_sysconfig_dev", "not_listed" }) {
			System.clearProperty(name);
		}
	}

	/**
	 * Joins the fields in a fixed order with single spaces, so one string comparison checks them
	 * all; a null field shows as "null".
	 */
	private static String describe(OpenApiData d) {
		return String.join(" ", String.valueOf(d.getApiId()), d.getApiNumber(), d.getAppId(), d.getAppRealId(), d.getCloudId(),
				d.getUrl(), d.getApiServiceType(), d.getHttpMethod(), d.getBizObject(), d.getClassName(), d.getMethodName(),
				d.getNamespace(), d.getWsInputParam(), d.getWsOutputParam(), String.valueOf(d.isOutParaWithoutStatus()),
				d.getApiDefType(), d.getApiOperationType(), d.getWsMethodName());
	}

	@Test
	void apiByUrlAndByNumber() {
		String expected = "7 num app real cloud /v2/a svc POST biz cls mth ns in out true def op wsm";
		assertEquals(expected, describe(service.getOpenApiData("/v2/a")));
		// The same row is found by the "number" key of the map; an unknown number gives null.
		assertEquals(expected, describe(service.getOpenApiOldData(Collections.singletonMap("number", "num"))));
		assertNull(service.getOpenApiOldData(Collections.singletonMap("number", "none")));
	}

	@Test
	void multiValuedParams() {
		// The stored text 'ids, tags,' gives just the two names, so spaces are trimmed and the
		// empty entry after the last comma is dropped.
		assertEquals(new LinkedHashSet<>(Arrays.asList("ids", "tags")), service.getReqMulValParams("/v2/a"));
		// A row with no such value gives an empty set, while an unknown URL gives null, so callers
		// can tell the two apart.
		assertEquals(Collections.emptySet(), service.getReqMulValParams("/v2/b"));
		assertNull(service.getReqMulValParams("/v2/none"));
	}

	@Test
	void sysParameters() {
		System.setProperty("api_log_level", "full");
		System.setProperty("not_listed", "x");
		// The app parameter is set already, but the next lookup still returns the JVM value
		// because api_sysconfig_dev is not on yet.
		System.setProperty("appparam.api_log_level", "app");
		assertEquals("full", service.getSysParameter("api_log_level", "summary"));
		// not_listed is set as a JVM property yet yields the default, so only some keys are read
		// from JVM properties; an empty key also yields the default.
		assertEquals("d", service.getSysParameter("not_listed", "d"));
		assertEquals("d", service.getSysParameter("", "d"));
		assertEquals("full", service.getSysParameter("api_stat", "api_log_level", "d"));
		// the app parameters come first only when api_sysconfig_dev is on, and fall back to the JVM
		System.setProperty("appparam.api_sysconfig_dev", "true");
		assertEquals("app", service.getSysParameter("api_log_level", "summary"));
		// The three-argument form keeps returning the JVM value with the flag on, unlike the
		// two-argument form just above.
		assertEquals("full", service.getSysParameter("api_stat", "api_log_level", "d"));
	}

	@Test
	void scripts() {
		Map<String, Object> req = new HashMap<>();
		req.put("name", "y");
		// Traced: name "y" and query q "!" give 'x' + 'y' + '!' = "xy!".
		Map<String, Object> in = service.parseInScript("/v2/a", req, Collections.singletonMap("q", "!"), none);
		assertEquals("xy!", in.get("name"));
		// The out-script appends header h to the response: "ok" + "-h" = "ok-h".
		assertEquals("ok-h", service.parseOutScript("/v2/a", in, none, Collections.singletonMap("h", "-h"), "ok", none));
		// With no in-script the same map instance comes back, not a copy; an unknown URL likewise
		// returns the response unchanged.
		assertSame(req, service.parseInScript("/v2/b", req, none, none));
		assertEquals("ok", service.parseOutScript("/v2/none", req, none, none, "ok", none));
	}

	@Test
	void idempotency() {
		// The first use of a key is not a repeat, the second on the same URL is, and the same key
		// on another URL counts as new.
		assertFalse(service.checkIdempotency("/v2/a", "key-1"));
		assertTrue(service.checkIdempotency("/v2/a", "key-1"));
		assertFalse(service.checkIdempotency("/v2/b", "key-1"));
	}
}

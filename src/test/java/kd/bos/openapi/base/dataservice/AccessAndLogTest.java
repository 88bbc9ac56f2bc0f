/*
 * Checks the data service's client-IP check, third-party access check and operation log against
 * rows inserted before each test. The setup has two runtime apps, one enabled and one not. It has
 * four third-party apps: one with a whitelist range and single address, one disabled, one whose
 * stop time is past, and one allowed every API. It also has six APIs spread over those apps and
 * flags. Each case puts the app id and client address into the request context before the call,
 * and every refusal must be an OpenApiException with the forbidden code and an exact message.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.TestDb;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.spi.OpenApiDataService;

class AccessAndLogTest {

	/**
	 * The first implementation that ServiceLoader finds is the one under test.
	 */
	private final OpenApiDataService service = ServiceLoader.load(OpenApiDataService.class).iterator().next();

	@BeforeEach
	void rows() {
		// Tables are emptied first, because the inserts use fixed ids.
		TestDb.reset();
		DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_app VALUES ('on', 'On', TRUE), ('off', 'Off', FALSE)");
		DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_thirdapp VALUES"
				+ " (1, 'partner', TRUE, TIMESTAMP '2020-01-01 00:00:00', NULL, FALSE, '/v2/granted', '10.0.0.1-10.0.0.99, 192.168.1.7'),"
				+ " (2, 'blocked', FALSE, NULL, NULL, TRUE, NULL, NULL),"
				+ " (3, 'expired', TRUE, NULL, TIMESTAMP '2020-01-01 00:00:00', FALSE, '/v1/old', NULL),"
				+ " (4, 'all', TRUE, NULL, NULL, TRUE, NULL, NULL)");
		DB.execute(DBRoute.basedata, "INSERT INTO t_openapi_api(fid, furl, fappid, fenable, floginapi) VALUES (1, '/v2/granted', 'on', TRUE, FALSE),"
				+ " (2, '/v2/other', 'on', TRUE, FALSE), (3, '/v2/offapp', 'off', TRUE, FALSE), (4, '/v2/disabled', 'on', FALSE, FALSE),"
				+ " (5, '/v2/login', 'on', TRUE, TRUE), (6, '/v1/old', 'on', TRUE, FALSE)");
	}

	@AfterEach
	void clear() {
		// Clearing the properties keeps the anonymous-access switch and the full log level from
		// reaching later tests.
		System.clearProperty("login_api_support_anonymous");
		System.clearProperty("api_log_level");
	}

	private static void request(String thirdId, String ip) {
		RequestContext.get().setApi3rdAppId(thirdId);
		RequestContext.get().setLoginIP(ip);
	}

	private static void refused(String message, Executable check) {
		OpenApiException e = assertThrows(OpenApiException.class, check);
		assertEquals(ApiErrorCode.HTTP_FORBIDDEN, e.getErrorCode());
		assertEquals(message, e.getMessage());
	}

	@Test
	void clientIpPasses() {
		// Passing cases: no app id, the text null, the anonymous id, loopback for a whitelisted
		// app, an app with no whitelist, an address inside the range, and a comma list whose last
		// entry is whitelisted.
		for (String[] pass : new String[][] { { null, "8.8.8.8" }, { "null", "8.8.8.8" }, { "Anonymous", "8.8.8.8" },
				{ "1", "127.0.0.1" }, { "4", "8.8.8.8" }, { "1", "10.0.0.50" }, { "1", "8.8.8.8, 192.168.1.7" } }) {
			request(pass[0], pass[1]);
			service.checkClientIP();
		}
	}

	@Test
	void clientIpRefusals() {
		// The first address just past the range end is refused.
		request("1", "10.0.0.100");
		refused("Client's IP: 10.0.0.100 is not in white IP list", service::checkClientIP);
		// The expected message quotes the list with its leading loopback entry removed, leaving
		// the comma.
		request("1", "127.0.0.1,8.8.8.8");
		refused("Client's IP: ,8.8.8.8 is not in white IP list", service::checkClientIP);
	}

	@Test
	void thirdAclRefusals() {
		// Each case is an app id, a URL and the expected message. The cases cover a disabled app,
		// an app outside its time range, a URL of a disabled runtime app, a disabled API, an
		// unknown URL, a URL not granted, and a login API without anonymous support.
		String[][] cases = { { "2", "/v2/granted", "该第三方应用-blocked已被禁止访问" },
				{ "3", "/v2/granted", "当前第三方应用不在启动时间范围内, enableDate: , stopDate: 2020-01-01 00:00:00" },
				{ "1", "/v2/offapp", "该接口运行时应用-Off已被禁止访问" }, { "1", "/v2/disabled", "该接口不存在或者被禁止访问。" },
				{ "1", "/v2/missing", "该接口不存在或者被禁止访问。" },
				{ "1", "/v2/other", "该第三方应用-partner没有此接口访问权限" }, { "1", "/v2/login", "该第三方应用-partner没有此接口访问权限" } };
		for (String[] c : cases) {
			request(c[0], "10.0.0.5");
			refused(c[2], () -> service.checkThirdACL(c[1]));
		}
	}

	@Test
	void thirdAclPasses() {
		// With no app id the check passes even for an unknown URL. An allow-all app passes on an
		// API it was not granted, and app 3 passes on its granted URL although it is refused on
		// another URL for its stop time.
		for (String[] pass : new String[][] { { null, "/v2/none" }, { "1", "/v2/granted" }, { "4", "/v2/other" }, { "3", "/v1/old" } }) {
			request(pass[0], "10.0.0.5");
			service.checkThirdACL(pass[1]);
		}
		// With anonymous support on, the login API that was refused above passes for app 1 even
		// though it is not granted.
		System.setProperty("login_api_support_anonymous", "true");
		request("1", "10.0.0.5");
		service.checkThirdACL("/v2/login");
	}

	@Test
	void operationLog() {
		request("1", "10.0.0.5");
		RequestContext.get().setUserName("user");
		RequestContext.get().setCurrUserId(9L);
		RequestContext.get().setTraceId("trace");
		// A 2000-character pad makes the request, response and bizObject long enough to show the
		// cut lengths.
		char[] pad = new char[2000];
		Arrays.fill(pad, 'p');
		OpenApiLogModel model = new OpenApiLogModel();
		model.setApiId(1L);
		model.setBizObject(new String(pad, 0, 60));
		model.setRequest("{\"accessToken\":\"secret\",\"jwt\":\"j\",\"pad\":\"" + new String(pad) + "\"}");
		model.setResponse(new String(pad));
		model.setStatus(true);
		service.writeApiOperationLog("/v2/granted", model);
		// The unmasked request is 2043 characters long. 1797 is 1800 less the 3 characters saved
		// by masking the six-letter token as ***. The response is cut to 1800 and the 60-character
		// bizObject to 50. With no API number, opname is expected to be 404 and opdesc the URL.
		assertEquals("404|/v2/granted|1797|{\"accessToken\":\"***\",\"jwt\":\"j\"|1800|50|partner|user|9|10.0.0.5|trace|TRUE|1",
				TestDb.value("select opname, opdesc, length(request), left(request, 30), length(response), length(bizobject),"
						+ " thirdappname, username, userid, ip, traceid, status, apiid from openapi_log_data"));
		// At the default log level no detail row is written.
		assertEquals("0", TestDb.value("select count(*) from openapi_log_detail"));

		// At the full level the detail row keeps the whole masked request (2043 − 3 = 2040) and
		// the whole 2000-character response, and opname becomes the API number.
		System.setProperty("api_log_level", "full");
		model.setApiNumber("n1");
		service.writeApiOperationLog("/v2/granted", model);
		assertEquals("n1|2040|2000", TestDb.value("select l.opname, length(d.reqpara_tag), length(d.resppara_tag)"
				+ " from openapi_log_detail d join openapi_log_data l on l.id = d.id"));

		// With this space-padded API number the write is expected to add no row, so the count
		// stays at two.
		model.setApiNumber(" getRobertHome ");
		service.writeApiOperationLog("/v2/granted", model);
		assertEquals("2", TestDb.value("select count(*) from openapi_log_data"));
	}
}

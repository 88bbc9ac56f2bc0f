/*
 * Defines what the gateway needs for each request: definition lookups by URL or by old-style
 * parameters, and the client-IP and third-party access checks, which refuse by throwing. It also
 * covers the operation log and statistics writes, system parameters, the request and response
 * scripts, and an idempotency check. checkClientIP takes no arguments, so an implementation has to
 * find the caller elsewhere, as AccessAndLogTest does through the request context.
 */
package kd.bos.openapi.common.spi;

import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * The data service the gateway calls on every request, found through {@link java.util.ServiceLoader}.
 */
public interface OpenApiDataService {

	OpenApiData getOpenApiData(String url);

	Set<String> getReqMulValParams(String url);

	OpenApiData getOpenApiOldData(Map<String, String> params);

	void checkClientIP();

	void checkThirdACL(String accessUrl);

	void writeApiOperationLog(String reqUrl, OpenApiLogModel logModel);

	void writeApiStatData(long apiId, OpenApiStatModel statModel);

	String getSysParameter(String key, String defaultValue);

	String getSysParameter(String key, String mcKey, String defaultValue);

	Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
			Map<String, String> reqHeaders);

	Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
			Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders);

	boolean checkIdempotency(String apiUrl, String idempotencyKey);
}

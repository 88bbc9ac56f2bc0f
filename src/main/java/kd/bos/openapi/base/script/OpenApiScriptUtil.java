/*
 * Lets an API rewrite its request data before the call and its response after it, using JavaScript
 * stored on its t_openapi_api row. Both entry points look the definition up by URL and return the
 * input unchanged when there is no definition or no script. Otherwise eval binds the five request
 * and response values by name and returns whatever the script's last expression gives. A
 * ScriptException becomes an OpenApiException with the internal-error code.
 */
package kd.bos.openapi.base.script;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

/**
 * Runs the JavaScript that an API defines for its request and its response; the script's value
 * is the result.
 */
public class OpenApiScriptUtil {

	private static final ScriptEngineManager ENGINES = new ScriptEngineManager();

	/**
	 * Returns reqData itself when there is no in-script.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData,
			Map<String, String> queryString, Map<String, String> reqHeaders) {
		ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(apiUrl);
		if (apiModel == null || StringUtil.isEmpty(apiModel.getInScript())) {
			return reqData;
		}
		// The cast checks only that the value is a Map: any other non-null value throws
		// ClassCastException here, and null passes through.
		return (Map<String, Object>) eval(apiModel.getInScript(), reqData, queryString, reqHeaders, null, null);
	}

	public static Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
			Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders) {
		ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(apiUrl);
		if (apiModel == null || StringUtil.isEmpty(apiModel.getOutScript())) {
			return respData;
		}
		return eval(apiModel.getOutScript(), reqData, queryString, reqHeaders, respData, respHeaders);
	}

	private static Object eval(String script, Map<String, Object> reqData, Map<String, String> queryString,
			Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders) {
		// getEngineByName returns null when no JavaScript engine is available, and createBindings
		// below then throws NullPointerException rather than an OpenApiException.
		ScriptEngine engine = ENGINES.getEngineByName("javascript");
		Bindings bindings = engine.createBindings();
		// The in-script gets null respData and respHeaders. All five names are bound on every run,
		// so a script can test them against null.
		bindings.put("reqData", reqData);
		bindings.put("queryString", queryString);
		bindings.put("reqHeaders", reqHeaders);
		bindings.put("respData", respData);
		bindings.put("respHeaders", respHeaders);
		try {
			return engine.eval(script, bindings);
		} catch (ScriptException e) {
			throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
		}
	}
}

/*
 * Turns cached API definitions into request data, enforces per-app IP whitelists and access rules
 * by throwing OpenApiException with HTTP_FORBIDDEN, writes call logs and statistics, reads a fixed
 * set of configuration keys, delegates request and response scripts, and rejects repeated
 * idempotency keys. The check, log and statistics methods take the caller's third-party app id
 * from RequestContext, and the checks return at once when that id is empty or the text null.
 * getSysParameter decides whether writeApiOperationLog also writes an untruncated detail row next
 * to its summary row.
 */
package kd.bos.openapi.base.dataservice;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.AppAclModel;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.base.statdata.ApiStatService;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.util.CommonDateUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OpenApiDataServiceImpl implements OpenApiDataService {

	private static final Log log = LogFactory.getLog(OpenApiDataServiceImpl.class);

	/**
	 * Resource project name passed to every ResManager.loadKDString call, so the localized 403
	 * messages are looked up in one bundle.
	 */
	private static final String BOS_OPEN_ACTION = "bos-open-action";

	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String NULL = "null";
	private static final String COMMA = ",";
	/**
	 * URL prefix for the newer API generation; the enable-date and API-enable checks in
	 * checkThirdACL only reject URLs that start with it.
	 */
	private static final String V2 = "/v2/";

	/*****
	 * 从缓存中获取API信息
	 */
	public OpenApiData getOpenApiData(String url) {
		// Every field below is copied one-to-one from the cached model into a new OpenApiData,
		// except operation, which becomes apiOperationType.
		ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
		OpenApiData openApiData = new OpenApiData();
		openApiData.setApiId(apiModel.getId());
		openApiData.setApiNumber(apiModel.getNumber());
		openApiData.setAppId(apiModel.getAppId());
		openApiData.setAppRealId(apiModel.getAppRealId());
		openApiData.setCloudId(apiModel.getCloudId());
		openApiData.setUrl(apiModel.getUrl());
		openApiData.setApiServiceType(apiModel.getApiServiceType());
		openApiData.setHttpMethod(apiModel.getHttpMethod());
		openApiData.setBizObject(apiModel.getBizObject());
		openApiData.setClassName(apiModel.getClassName());
		openApiData.setMethodName(apiModel.getMethodName());
		openApiData.setNamespace(apiModel.getNamespace());
		openApiData.setWsInputParam(apiModel.getWsInputParam());
		openApiData.setWsOutputParam(apiModel.getWsOutputParam());
		openApiData.setOutParaWithoutStatus(apiModel.isOutParaWithoutStatus());
		openApiData.setApiDefType(apiModel.getApiDefType());
		openApiData.setApiOperationType(apiModel.getOperation());
		openApiData.setWsMethodName(apiModel.getWsMethodName());
		return openApiData;
	}

	/***
	 * 获取接口中多值(多选)的请求参数
	 * @param url 接口URL
	 * @return 多值参数名集合,接口不存在时返回null
	 */
	public Set<String> getReqMulValParams(String url) {
		ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
		if (apiModel != null) {
			return apiModel.getReqMulValParams();
		}
		return null;
	}

	public OpenApiData getOpenApiOldData(Map<String, String> params) {
		// Lookup for the older API style is keyed by the request parameter map instead of a URL,
		// and the cache utility builds the result.
		return OpenApiDataUtil.getApiOldModelFromCache(params);
	}

	/***
	 * 校验app对客户端IP的限制
	 */
	public void checkClientIP() {
		String ip = RequestContext.get().getLoginIP();
		log.info(String.format("clientIP:%s", ip));
		// The whitelist belongs to the calling third-party app, so without an app id there is
		// nothing to check against.
		String thirdId = RequestContext.get().getApi3rdAppId();

		if (StringUtil.isEmpty(thirdId) || NULL.equalsIgnoreCase(thirdId)) {
			return;
		}

		// 匿名访问的
		if ("Anonymous".equalsIgnoreCase(thirdId)) {
			return;
		}

		// Direct local calls return before the whitelist is loaded.
		if (IPWhiteListUtil.LOCAL_IP_127.equals(ip) || IPWhiteListUtil.LOCAL_IP.equals(ip)) {// 对于是本机访问的视为不限制
			return;
		}

		IpinfoModel model = IplimitManager.getIpInfoModelFromCache(thirdId);

		if (model.isNoLimitAccess()) {
			return;
		} else {
			// The login IP may hold several comma-separated addresses, so the single-address check
			// is done per entry in checkClientIpValid.
			boolean result = checkClientIpValid(thirdId, ip);
			if (!result) {
				String ipNote = ip;
				if (ip.contains(IPWhiteListUtil.LOCAL_IP_127)) {
					// LOCAL_IP_127 is removed from the reported address so the error names only
					// the outside addresses that failed.
					ipNote = ip.replaceAll(IPWhiteListUtil.LOCAL_IP_127, "");
				}

				throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN,
						String.format("Client's IP: %s is not in white IP list", ipNote));
			}
		}
	}

	/**
	 * Returns true as soon as one entry matches the app's whitelist map; empty entries and
	 * LOCAL_IP_127 entries are skipped. For the value LOCAL_IP_127 followed by a comma and a
	 * second address, only the second address is checked, and if every entry is skipped the result
	 * stays false.
	 */
	private boolean checkClientIpValid(String thirdId, String ip) {
		boolean result = false;
		IpinfoModel model = IplimitManager.getIpInfoModelFromCache(thirdId);
		String[] ips = ip.split(COMMA);
		// 多IP的情况下,只要有一个IP在白名单就视为通过
		if (ips != null && ips.length > 0) {
			for (String ipstr : ips) {
				if (StringUtil.isEmpty(ipstr) || IPWhiteListUtil.LOCAL_IP_127.equals(ipstr.trim())) {
					continue;
				}
				result = IPWhiteListUtil.checkIp(ipstr.trim(), model.getMapList());
				if (result) {
					return result;
				}
			}
		}
		return result;
	}

	/****
	 * 检查第三方应用访问API的授权
	 * @param accessUrl
	 */

	public void checkThirdACL(String accessUrl) {
		String thirdId = RequestContext.get().getApi3rdAppId();

		// Unlike checkClientIP, the comparison with null here is case-sensitive, and no Anonymous
		// case is treated specially.
		if (thirdId == null || thirdId.isEmpty() || NULL.equals(thirdId)) {
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_1 return true api3rdAppId:%s", thirdId));
			return;
		}

		ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
		ApiAclInfoModel currentApi = ApilAclManager.getApiAclModelFromCache(accessUrl);
		// An unknown URL is rejected before the runtime app model is fetched, because that lookup
		// needs the API's app id.
		if (currentApi == null) {
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN,
				ResManager.loadKDString("该接口不存在或者被禁止访问。", "ApiServiceType_4", BOS_OPEN_ACTION));
		}
		AppAclModel appModel = ApilAclManager.getAppAclInfoModelFromCache(currentApi.getAppId());

		// Checks run from broad to narrow: app switched off, app outside its enable window,
		// runtime app blocked, API disabled, then the per-API grant; the first failure throws.
		if (!appAclModel.isAppAccess()) {
			String failMessage = String.format(ResManager.loadKDString("该第三方应用-%s已被禁止访问", "ApiServiceType_0", BOS_OPEN_ACTION),
				appAclModel.getThirdAppCode());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}

		// 校验应用启动时间范围
		if (!ApilAclManager.checkAppEnableDateRange(appAclModel) && currentApi.getUrl().startsWith(V2)) {
			String failMessage = String.format(
				ResManager.loadKDString("当前第三方应用不在启动时间范围内, enableDate: %1$s, stopDate: %2$s", "ApiServiceType_0",
					BOS_OPEN_ACTION), CommonDateUtil.dateConvertString(appAclModel.getLastEnableTime()),
				CommonDateUtil.dateConvertString(appAclModel.getLastStopTime()));
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}

		if (!ApilAclManager.checkAppAclModel(accessUrl, appModel)) {
			String failMessage = String.format(ResManager.loadKDString("该接口运行时应用-%s已被禁止访问", "ApiServiceType_0", BOS_OPEN_ACTION),
				appModel.getAppName());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}

		if (!ApilAclManager.checkApiEnable(currentApi) && currentApi.getUrl().startsWith(V2)) {
			String failMessage = ResManager.loadKDString("该接口不存在或者被禁止访问。", "ApiServiceType_4", BOS_OPEN_ACTION);
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}

		// 登录类API是否支持匿名访问, 取值true/false
		String loginApiSupportAnonymous = System.getProperty("login_api_support_anonymous");
		// The anonymous bypass comes after the disable checks, so a disabled app or API is still
		// refused; it only skips the per-API grant check below.
		if (ApilAclManager.checkApiAnonymousAccess(currentApi, TRUE.equalsIgnoreCase(loginApiSupportAnonymous))) {
			return; // 登录类型API+系统参数配置true, 则支持
		}

		// An app granted all APIs skips the per-URL grant lookup.
		if (!(appAclModel.isAllowAllApi() || ApilAclManager.checkApiAct(accessUrl, appAclModel))) {
			String failMessage = String.format(ResManager.loadKDString("该第三方应用-%s没有此接口访问权限", "ApiServiceType_6",
				BOS_OPEN_ACTION), appAclModel.getThirdAppCode());
			throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
		}

	}

	/****
	 * OPENAPI相关写日志处理
	 * 
	 * @param reqUrl
	 * @param logModel
	 */
	public void writeApiOperationLog(String reqUrl, OpenApiLogModel logModel) {

		// The full copies keep the untruncated text for the optional detail row, while the local
		// variables are cut to fit the summary table.
		String responseFull = "";
		String requestFull = "";

		// 过滤不需要记录日志的API:
		if (isIgnoreLog(logModel.getApiNumber())) {
			return;
		}

		String bizObject = logModel.getBizObject();

		// Length caps for the summary row: bizObject and ip to 50 chars, request, response and
		// errMsg to maxLength, reqUrl to 200. A 2000-char response keeps its first 1800 chars here
		// and stays whole in responseFull.
		if (bizObject != null && bizObject.length() > 50) {
			bizObject = bizObject.substring(0, 50);
		}

		// 日志主表的字段长度
		int maxLength = 1800;
		String response = logModel.getResponse();
		responseFull = response;
		if (response != null && response.length() > maxLength) {
			response = response.substring(0, maxLength);
		}

		String request = logModel.getRequest();
		// The full request is masked from the original text; if the request is null or empty,
		// getJsonDataMask returns an empty string.
		requestFull = getJsonDataMask(request);
		if (request != null && request.length() > maxLength) {
			request = request.substring(0, maxLength);
		}

		String errMsg = logModel.getErrMsg();
		if (errMsg != null && errMsg.length() > maxLength) {
			errMsg = errMsg.substring(0, maxLength);
		}

		if (reqUrl != null && reqUrl.length() > 200) {
			reqUrl = reqUrl.substring(0, 200);
		}

		// A request that matched no API has no number and is logged under the name 404.
		String apiNumber = StringUtil.isEmpty(logModel.getApiNumber()) ? "404" : logModel.getApiNumber();

		// Masking after truncation still covers a token that falls within the first 1800 chars.
		request = getJsonDataMask(request);

		DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
		apiLog.set("opdesc", reqUrl);
		apiLog.set("request", request);
		apiLog.set("response", response);
		apiLog.set("errmsg", errMsg);
		apiLog.set("opname", apiNumber);
		apiLog.set("status", logModel.isStatus());
		apiLog.set("opdate", new Date());
		RequestContext context = RequestContext.get();

		if (StringUtil.isNotEmpty(context.getApi3rdAppId()) && context.getApi3rdAppId() != null
				&& !NULL.equalsIgnoreCase(context.getApi3rdAppId())) {
			// Stores the app code rather than the raw id, so the log shows a readable app name.
			ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(context.getApi3rdAppId());
			apiLog.set("thirdappname", appAclModel.getThirdAppCode());
		}
		apiLog.set("username", context.getUserName());
		apiLog.set("userid", context.getCurrUserId());
		String ip = context.getLoginIP();
		if (ip != null && ip.length() > 50) {
			ip = ip.substring(0, 50);
		}
		apiLog.set("ip", ip);

		apiLog.set("cloudname", logModel.getCloudId());

		apiLog.set("appname", logModel.getAppId());

		apiLog.set("bizobject", bizObject);

		apiLog.set("timecost", logModel.getTimeCost());

		apiLog.set("operationtimecost", logModel.getModelTimeCost());

		apiLog.set("apiid", logModel.getApiId());

		apiLog.set("traceid", context.getTraceId());

		// The same generated id is used for the summary row and the detail row, which links the
		// two.
		long id = ID.genLongId();
		apiLog.set("id", id);

		LogORM.create().insert(Collections.singletonList(apiLog));

		// 是否同步写入详细日志
		String apiLogLevel = getSysParameter("api_log_level", "summary");
		// With the default summary level, the detail row is skipped.
		if ("full".equalsIgnoreCase(apiLogLevel)) {
			DynamicObject apiFullLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
			apiFullLog.set("id", id);
			apiFullLog.set("reqpara_tag", requestFull);
			apiFullLog.set("resppara_tag", responseFull);
			apiFullLog.set("opdate", new Date());
			LogORM.create().insert(Collections.singletonList(apiFullLog));
		}
	}

	/**
	 * 针对URL的方法调用信息进行统计
	 * 
	 * @param apiId
	 * @param statModel
	 */
	public void writeApiStatData(long apiId, OpenApiStatModel statModel) {

		// An id of 0 means no matched API, so nothing is counted.
		if ((apiId == 0L) || isIgnoreLog(statModel.getApiNumber())) {
			return;
		}

		String thirdId = RequestContext.get().getApi3rdAppId();
		// The app id text is converted to a long by DataUtil.l before it is passed to the
		// statistics collector.
		long nThirdId = DataUtil.l(thirdId);
		ApiStatService.getInstance().collect(apiId, nThirdId, statModel.isStatus(), statModel.getTimeCost());

	}


	@Override
	public String getSysParameter(String key, String defaultValue) {
		return getSysParameter(key, null, defaultValue);
	}

	/**
	 * Resolution order: a key that is empty or not whitelisted returns defaultValue at once; if
	 * the app parameter api_sysconfig_dev is exactly true (case-sensitive), a non-empty app
	 * parameter value wins; otherwise the JVM system property named mcKey (default key) is read
	 * with defaultValue as fallback. Example: getSysParameter("api_log_level", "summary") with the
	 * switch off returns System.getProperty("api_log_level", "summary").
	 */
	public String getSysParameter(String key, String mcKey, String defaultValue) {
		
		if(StringUtil.isEmpty(key)){
			return defaultValue;
		}
		
		//检查KEY的正确性
		if (!isKeyValid(key)) {
			return defaultValue;
		}
		
		if (StringUtil.isEmpty(mcKey)) {
			mcKey = key;
		}
		
		// The switch is read directly through getSystemParam, so it bypasses isKeyValid.
		String isSystemParamEnableStr = getSystemParam("api_sysconfig_dev");
		if (TRUE.equals(isSystemParamEnableStr)) {
			// 配置为true，则读取系统参数
			String value = getSystemParam(key);
			if (!StringUtil.isEmpty(value)) {
				return value;
			} else {
				/* 如果系统参数没有找到，则继续检查系统属性 */
				return System.getProperty(mcKey, defaultValue);
			}
		} else {
			/* 未启用系统参数配置时，直接读取系统属性 */
			return System.getProperty(mcKey, defaultValue);
		}
	}

	private String getSystemParam(String key) {
		// The app parameter set is loaded from cache with a fixed application identifier and the
		// open-platform org and account-book constants; a missing map or key gives null.
		AppParam appParam = new AppParam("W3NF+MX967M", "15",
			ConfigConstant.OPEN_SYS_PARAMS_ORG_ID, ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		if (paramMap != null) {
			Object result = paramMap.getOrDefault(key, null);
			if (result != null) {
				return result.toString();
			}
		}
		return null;
	}

	/****
	 * 判断key是否为允许读取的配置项
	 * @param key
	 * @return
	 */
	private boolean isKeyValid(String key) {
		if (StringUtil.isEmpty(key)) {
			return false;
		}

		boolean res = false;

		switch (key) {
		case "api_openlog_showstack":
			res = true;
			break;
		case "api_query_maxpagesize":
			res = true;
			break;
		case "api_log_level":
			res = true;
			break;
		case "api_limit_flowcontrol":
			res = true;
			break;
		case "api_stat":
			res = true;
			break;
		case "api_sysconfig_dev":
			res = true;
			break;
		case "api_limit_anonymous_count":
			res = true;
			break;
		case "kapiloglevel":
			res = true;
			break;
		case "fulllog_days":
			res = true;
			break;
		case "api1_newcontrol":
			res = true;
			break;
		default:
			break;
		}

		return res;
	}

	/*****
	 * 判断是否忽略记录出入参日志和统计, 目前仅忽略getRobertHome接口
	 * @param apiNumber
	 * @return
	 */
	private boolean isIgnoreLog(String apiNumber) {

		if (apiNumber == null) {
			return false;
		}

		// The number is trimmed and compared without case, so " GETROBERTHOME " is also ignored; a
		// null number is logged normally.
		return "getRobertHome".equalsIgnoreCase(apiNumber.trim());
	}

	/***
	 * 对token类敏感信息进行脱敏处理
	 * @param json
	 * @return
	 */
	private String getJsonDataMask(String json) {
		String mask = "***";
		String result = json;
		if (StringUtil.isEmpty(json)) {
			return "";
		}

		if (json.indexOf("accesstoken") >= 0) {
			result = result.replaceAll("(?<=\"accesstoken\":\")[^\",]*", mask);
		} else if (json.indexOf("accessToken") >= 0) {
			result = result.replaceAll("(?<=\"accessToken\":\")[^\",]*", mask);
		} else if (json.indexOf("access_token") >= 0) {
			result = result.replaceAll("(?<=\"access_token\":\")[^\",]*", mask);
		} else if (json.indexOf("jwt") >= 0) {
			result = result.replaceAll("(?<=\"jwt\":\")[^\",]*", mask);
		}
		return result;
	}

	public Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData,
			Map<String, String> queryString, Map<String, String> reqHeaders) {
		// Applies the script set up for apiUrl to the incoming request, passing body, query string
		// and headers.
		return OpenApiScriptUtil.parseInScript(apiUrl, reqData, queryString, reqHeaders);
	}

	public Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
			Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders) {
		// Applies the response script for apiUrl, given both the request parts and the response
		// body and headers.
		return OpenApiScriptUtil.parseOutScript(apiUrl, reqData, queryString, reqHeaders, respData, respHeaders);
	}

	/*****
	 * 检查幂等性,校验规则为有则拒绝，没有则新建
	 * @param apiUrl api接口的URL
	 * @param idempotencyKey 幂等性唯一标记
	 * @return true表示已处理，false表示未处理
	 */
	public boolean checkIdempotency(String apiUrl, String idempotencyKey) {

		// The key is scoped by URL, so the same idempotency key on two APIs does not collide:
		// "/v2/x" and "abc" give "/v2/x_abc".
		String key = apiUrl + "_" + idempotencyKey;

		// The read and the write are one atomic cache call, so of two concurrent requests with the
		// same key only one sees null and is treated as new.
		Object value = DistributeCacheUtil.putCacheIfAbsent("API_Idempotency-Key", key, "1");

		// null means this call stored the marker, so the request is new and gets false; any
		// earlier entry gives true.
		if (value == null) {

			return false;
		} else {
			return true;
		}

	}

}

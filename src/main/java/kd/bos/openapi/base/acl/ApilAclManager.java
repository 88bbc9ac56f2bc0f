package kd.bos.openapi.base.acl;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.AppAclModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.common.util.DataUtil;

/**
 * Access rules of third-party apps, runtime apps and APIs.
 */
public class ApilAclManager {

	/** The third-party app with this id, null when there is none. */
	public static ThirdAppAclModel getThirdAppAclInfoModelFromCache(String thirdId) {
		// DataUtil.l turns a non-numeric id into 0, so such an id matches only a row whose fid is
		// 0. Every call reads the table.
		return DB.query(DBRoute.basedata, "select * from t_openapi_thirdapp where fid=?", new Object[] { DataUtil.l(thirdId) },
				rs -> rs.next() ? new ThirdAppAclModel(rs) : null);
	}

	/** The API with this URL, null when there is none. */
	public static ApiAclInfoModel getApiAclModelFromCache(String url) {
		return DB.query(DBRoute.basedata, "select * from t_openapi_api where furl=?", new Object[] { url },
				rs -> rs.next() ? new ApiAclInfoModel(rs) : null);
	}

	/** The runtime app with this id, null when there is none. */
	public static AppAclModel getAppAclInfoModelFromCache(String appId) {
		return DB.query(DBRoute.basedata, "select * from t_openapi_app where fappid=?", new Object[] { appId },
				rs -> rs.next() ? new AppAclModel(rs) : null);
	}

	/** Now lies within the app's enable and stop times; a missing bound is open. */
	public static boolean checkAppEnableDateRange(ThirdAppAclModel model) {
		// Both bounds are inclusive: a current time equal to the enable or stop time passes. A
		// stop time already past fails.
		Date now = new Date();
		return (model.getLastEnableTime() == null || !now.before(model.getLastEnableTime()))
				&& (model.getLastStopTime() == null || !now.after(model.getLastStopTime()));
	}

	/**
	 * Passes only when the runtime app is enabled.
	 */
	public static boolean checkAppAclModel(String url, AppAclModel appModel) {
		return appModel.isEnable();
	}

	public static boolean checkApiEnable(ApiAclInfoModel api) {
		return api.isEnable();
	}

	public static boolean checkApiAnonymousAccess(ApiAclInfoModel api, boolean supportAnonymous) {
		// True only when anonymous support is on and the API is a login API.
		return supportAnonymous && api.isLoginApi();
	}

	public static boolean checkApiAct(String url, ThirdAppAclModel model) {
		// Exact match against the granted URLs, with no prefix matching.
		return model.getApis().contains(url);
	}
}

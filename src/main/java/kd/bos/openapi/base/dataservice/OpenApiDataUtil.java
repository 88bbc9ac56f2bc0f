package kd.bos.openapi.base.dataservice;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.model.OpenApiData;

/**
 * Reads API definitions from t_openapi_api.
 */
public class OpenApiDataUtil {

	/** The API with this URL, null when there is none. */
	public static ApiModel getApiModelFromCache(String url) {
		return getApiModel("furl", url);
	}

	/** The API of an old-style call, found by its number, null when there is none. */
	public static OpenApiData getApiOldModelFromCache(Map<String, String> params) {
		// A missing or null number matches no row, because SQL equality with NULL is never true,
		// so the result is null.
		ApiModel apiModel = getApiModel("fnumber", params.get("number"));
		// After the number lookup, the API is loaded again through the URL lookup, so both lookups
		// return the same shape.
		return apiModel == null ? null : new OpenApiDataServiceImpl().getOpenApiData(apiModel.getUrl());
	}

	private static ApiModel getApiModel(String column, String value) {
		// column is spliced into the SQL text, so only the fixed column names of this class may be
		// passed.
		return DB.query(DBRoute.basedata, "select * from t_openapi_api where " + column + "=?", new Object[] { value },
				rs -> rs.next() ? new ApiModel(rs) : null);
	}
}

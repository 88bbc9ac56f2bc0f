package kd.bos.openapi.base.acl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * IP whitelists of third-party apps.
 */
public class IplimitManager {

	/**
	 * The app's whitelist, a comma list of addresses and start-end ranges; empty when the app has
	 * none.
	 */
	public static IpinfoModel getIpInfoModelFromCache(String thirdId) {
		// No row or a NULL whitelist gives an empty list, which IpinfoModel reads as no limit.
		String whitelist = DB.query(DBRoute.basedata, "select fipwhitelist from t_openapi_thirdapp where fid=?",
				new Object[] { DataUtil.l(thirdId) }, rs -> rs.next() ? rs.getString(1) : null);
		List<Map<String, String>> mapList = new ArrayList<>();
		for (String entry : StringUtil.splitToSet(whitelist)) {
			// "a-b" gives start a and end b, and a single address is both start and end. With
			// limit 2, "a-b-c" gives end "b-c".
			String[] range = entry.split("-", 2);
			Map<String, String> map = new HashMap<>();
			map.put("start", range[0].trim());
			map.put("end", range[range.length - 1].trim());
			mapList.add(map);
		}
		return new IpinfoModel(mapList);
	}
}

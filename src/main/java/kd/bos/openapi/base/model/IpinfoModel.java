package kd.bos.openapi.base.model;

import java.util.List;
import java.util.Map;

/**
 * The IP whitelist of a third-party app: entries with a start and an end address.
 */
public class IpinfoModel {

	private final List<Map<String, String>> mapList;

	/**
	 * Keeps the list it is given as it is.
	 */
	public IpinfoModel(List<Map<String, String>> mapList) {
		this.mapList = mapList;
	}

	/**
	 * An empty list means no limit, so an app without a whitelist lets every address through.
	 */
	public boolean isNoLimitAccess() { return mapList.isEmpty(); }
	public List<Map<String, String>> getMapList() { return mapList; }
}

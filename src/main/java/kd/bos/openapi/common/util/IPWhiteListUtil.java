package kd.bos.openapi.common.util;

import java.util.List;
import java.util.Map;

public class IPWhiteListUtil {

	public static final String LOCAL_IP_127 = "127.0.0.1";

	public static final String LOCAL_IP = "0:0:0:0:0:0:0:1";

	/**
	 * True when the address equals the start or end of a whitelist entry or, for an IPv4 entry,
	 * lies between the two.
	 */
	public static boolean checkIp(String ip, List<Map<String, String>> mapList) {
		long address = ipv4(ip);
		for (Map<String, String> entry : mapList) {
			String start = entry.get("start");
			String end = entry.get("end");
			// Exact text match covers IPv6 and single entries; the range test applies only when
			// the address and start are IPv4.
			if (ip.equals(start) || ip.equals(end)
					|| (address >= 0 && ipv4(start) >= 0 && ipv4(start) <= address && address <= ipv4(end))) {
				return true;
			}
		}
		return false;
	}

	/** The IPv4 address as a number, -1 when it is not one. */
	private static long ipv4(String ip) {
		// The pattern accepts up to three digits per octet, so the octet check below rejects
		// values such as 999. Leading zeros parse, so "010" reads as 10.
		if (ip == null || !ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
			return -1;
		}
		long value = 0;
		for (String part : ip.split("\\.")) {
			int octet = Integer.parseInt(part);
			if (octet > 255) {
				return -1;
			}
			value = value * 256 + octet;
		}
		return value;
	}
}

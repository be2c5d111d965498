package util;

/**
 * IPv4 address helpers for the network tool.
 */
public class NetUtils {

	/**
	 * "192.168.1.10" gives 0xC0A8010A: the first octet in the highest byte, so masks and ranges
	 * can be computed with shifts. A malformed address gives 0.
	 */
	public static long addressToLong(String address) {
		long result = 0;
		try {
			String[] parts = address.trim().split("\\.");
			if (parts.length != 4) {
				return 0;
			}
			for (int i = 0; i < 4; i++) {
				result = (result << 8) | (Integer.parseInt(parts[i]) & 0xFF);
			}
		} catch (Exception ex) {
			return 0;
		}
		return result;
	}

	/**
	 * Number of leading one bits of a dotted mask: "255.255.255.0" gives 24.
	 */
	public static int netmaskToPrefix(String netmask) {
		return Long.bitCount(addressToLong(netmask));
	}

	/**
	 * An address as Android keeps it in DhcpInfo, the first octet in the lowest byte.
	 */
	public static String intToAddress(int address) {
		return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
				+ ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
	}
}

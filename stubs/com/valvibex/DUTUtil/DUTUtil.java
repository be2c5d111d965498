/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had). This class is the library side; the device it reaches
 * is SimulatedExtender, in memory. Nothing goes over the network.
 */
package com.valvibex.DUTUtil;

import java.util.ArrayList;

/**
 * Discovery and the management API of the extender. Every call returns 0 on success or a
 * negative code that strError turns into text. Text replies are JSON, written into the caller's
 * StringBuilder. An instance is one session: hostAddress picks the device (http on port 80 at the
 * address of the system property "extender.address", 127.0.0.1 when unset), authorization logs
 * in, and the RT_* calls then act on the device. A reboot or factory default ends the login. While
 * the device restarts a call waits for it up to the connect timeout, then fails. IPv4 addresses
 * as numbers hold the first octet in the lowest byte.
 */
public class DUTUtil {
	private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 10;
	private static final String LIB_VERSION = "1.0 (stand-in)";

	private String host = null;
	private int port = 0;
	private int protocol = 0;
	private int connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
	/** The device's boot count when the login succeeded; 0 when not logged in. */
	private int loginBoot = 0;

	public DUTUtil() {
	}

	// ---------------------------------------------------------------- static calls

	/**
	 * Asks the LAN for devices, waiting up to timeoutMs for answers, and adds one DUT_PKT_GET_INFO
	 * per device that answers. A restarting device does not answer.
	 */
	public static int deviceDiscover(int timeoutMs, ArrayList<DUT_PKT_GET_INFO> out) {
		if(out == null) {
			return SimulatedExtender.ERR_PARAM;
		}
		if(SimulatedExtender.awaitUp(timeoutMs)) {
			out.add(SimulatedExtender.discoveryInfo());
		}
		return SimulatedExtender.OK;
	}

	public static String strError(int code) {
		switch(code) {
			case SimulatedExtender.OK:
				return "Success";
			case SimulatedExtender.ERR_PARAM:
				return "Invalid parameter";
			case SimulatedExtender.ERR_NO_DEVICE:
				return "No device answers at this address";
			case SimulatedExtender.ERR_TIMEOUT:
				return "The device did not answer in time";
			case SimulatedExtender.ERR_NO_HOST:
				return "No device address set";
			case SimulatedExtender.ERR_NOT_SUPPORTED:
				return "Not supported by the device";
			case SimulatedExtender.ERR_NO_NEW_FIRMWARE:
				return "No newer firmware found by the last check";
			case SimulatedExtender.ERR_BUSY:
				return "A firmware upgrade is in progress";
			case SimulatedExtender.ERR_RADIO_OFF:
				return "No Wi-Fi radio is on";
			case SimulatedExtender.ERR_NOT_LOGGED_IN:
				return "Not logged in";
			case SimulatedExtender.ERR_AUTH:
				return "Authentication failed";
			default:
				return "Unknown error " + code;
		}
	}

	/** The dotted text of an address whose first octet is in the lowest byte. */
	public static String inetNtoA(long ip) {
		return SimulatedExtender.toText(ip);
	}

	/** The inverse of inetNtoA; text that is no IPv4 address gives 0. */
	public static long inetAtoN(String ip) {
		return Math.max(0, SimulatedExtender.toNumber(ip));
	}

	/** Turns the printing of every reply to standard output on or off. */
	public static void debug(boolean on) {
		SimulatedExtender.debug = on;
	}

	public static String libVersionText() {
		return LIB_VERSION;
	}

	/** Fills out.DutPktGetInfo with the identity of the device at host; mac is not needed. */
	public static int RT_getInfo(String host, int port, int protocol, int timeoutSeconds, String mac, APP_GET_INFO out) {
		if(out == null) {
			return SimulatedExtender.ERR_PARAM;
		}
		int result = reach(host, port, protocol, timeoutSeconds);
		if(result != 0) {
			return result;
		}
		if(out.DutPktGetInfo == null) {
			out.DutPktGetInfo = new PKT_GET_INFO();
		}
		SimulatedExtender.identity(out.DutPktGetInfo);
		return SimulatedExtender.OK;
	}

	public static int RT_getImagePath(String host, int port, int protocol, int timeoutSeconds, StringBuilder out) {
		int result = reach(host, port, protocol, timeoutSeconds);
		if(result != 0) {
			return result;
		}
		return SimulatedExtender.imagePath(out);
	}

	public static int RT_getAiHomeAPILevel(String host, int port, int protocol, int timeoutSeconds, DUTUtilInteger out) {
		if(out == null) {
			return SimulatedExtender.ERR_PARAM;
		}
		int result = reach(host, port, protocol, timeoutSeconds);
		if(result != 0) {
			return result;
		}
		out.setIntvalue(SimulatedExtender.API_LEVEL);
		return SimulatedExtender.OK;
	}

	private static int reach(String host, int port, int protocol, int timeoutSeconds) {
		if(!SimulatedExtender.isAt(host, port, protocol)) {
			return SimulatedExtender.ERR_NO_DEVICE;
		}
		if(!SimulatedExtender.awaitUp(timeoutSeconds * 1000L)) {
			return SimulatedExtender.ERR_TIMEOUT;
		}
		return SimulatedExtender.OK;
	}

	// ---------------------------------------------------------------- session

	/** Starts a new session; the stand-in takes no configuration, so the argument is not read. */
	public int init(String config) {
		this.host = null;
		this.port = 0;
		this.protocol = 0;
		this.connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
		this.loginBoot = 0;
		return SimulatedExtender.OK;
	}

	/** How long a call waits for a restarting device. */
	public int connectTimeout(int seconds) {
		if(seconds <= 0) {
			return SimulatedExtender.ERR_PARAM;
		}
		this.connectTimeoutSeconds = seconds;
		return SimulatedExtender.OK;
	}

	/** Picks the device at host:port (protocol 0 http, 1 https); a new target ends the login. */
	public int hostAddress(String host, int port, int protocol) {
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.loginBoot = 0;
		if(!SimulatedExtender.isAt(host, port, protocol)) {
			return SimulatedExtender.ERR_NO_DEVICE;
		}
		return SimulatedExtender.OK;
	}

	/**
	 * Logs in with the device's current account; out gets the device's API level. The device asks
	 * for no captcha, so that argument is not read.
	 */
	public int authorization(String username, String password, DUTUtilInteger out, String captcha) {
		this.loginBoot = 0;
		int result = this.connect();
		if(result != 0) {
			return result;
		}
		if(!SimulatedExtender.checkLogin(username, password)) {
			return SimulatedExtender.ERR_AUTH;
		}
		this.loginBoot = SimulatedExtender.bootCount();
		if(out != null) {
			out.setIntvalue(SimulatedExtender.API_LEVEL);
		}
		return SimulatedExtender.OK;
	}

	/** Reaches the picked device, waiting for it while it restarts. */
	private int connect() {
		if(this.host == null) {
			return SimulatedExtender.ERR_NO_HOST;
		}
		if(!SimulatedExtender.isAt(this.host, this.port, this.protocol)) {
			return SimulatedExtender.ERR_NO_DEVICE;
		}
		if(!SimulatedExtender.awaitUp(this.connectTimeoutSeconds * 1000L)) {
			return SimulatedExtender.ERR_TIMEOUT;
		}
		return SimulatedExtender.OK;
	}

	/** connect(), and the login must still hold. */
	private int session() {
		int result = this.connect();
		if(result != 0) {
			return result;
		}
		if(this.loginBoot != SimulatedExtender.bootCount()) {
			return SimulatedExtender.ERR_NOT_LOGGED_IN;
		}
		return SimulatedExtender.OK;
	}

	// ---------------------------------------------------------------- device information

	public int RT_getAiHomeAPILevelExt(DUTUtilInteger out) {
		int result = this.session();
		if(result != 0) {
			return result;
		}
		if(out == null) {
			return SimulatedExtender.ERR_PARAM;
		}
		out.setIntvalue(SimulatedExtender.API_LEVEL);
		return SimulatedExtender.OK;
	}

	public int RT_checkAsusModel2Json(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.vendorModel(out);
	}

	public int RT_firmwareInfo(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.firmwareInfo(out);
	}

	public int RT_firmwareExtNumber(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.firmwareExtNumber(out);
	}

	public int RT_getRCSupport(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.rcSupport(out);
	}

	public int RT_getOperationMode(DUTUtilInteger mode, StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.operationMode(mode, out);
	}

	/** mode: 0 router, 1 repeater, 2 access point, 3 media bridge. */
	public int RT_setOperationMode(int mode, String json) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setOperationMode(mode, json);
	}

	public int RT_getTerritoryCode(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.territoryCode(out);
	}

	/** names: nvram names separated by ';'. */
	public int RT_getNVRAM(String names, StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.nvramValues(names, out);
	}

	public int RT_getSystemStatus(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.systemStatus(out);
	}

	public int RT_clientList(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.clientList(out);
	}

	public int RT_PLC_getPhyRate(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.plcPhyRate(out);
	}

	public int RT_enableXSetting() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.enableXSetting();
	}

	// ---------------------------------------------------------------- account

	public int RT_changeLoginAccount(String username, String password) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.changeLogin(username, password);
	}

	/** The current account must match, or the call fails as authorization does. */
	public int RT_setAuthChangeLoginAccount(String currentUsername, String currentPassword, String username, String password, int flag) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.changeLogin(currentUsername, currentPassword, username, password);
	}

	// ---------------------------------------------------------------- wireless

	public int RT_getWirelessConfig(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.wirelessConfig(out);
	}

	public int RT_setWirelessConfig(String json) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setWirelessConfig(json);
	}

	public int RT_getRepeaterConfig(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.repeaterConfig(out);
	}

	public int RT_setRepeaterConfig(String json) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setRepeaterConfig(json);
	}

	public int RT_getWirelessLinkRate(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.wirelessLinkRate(out);
	}

	public int RT_getHighEfficiencyFrame(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.highEfficiencyFrame(out);
	}

	public int RT_setHighEfficiencyFrame(String json) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setHighEfficiencyFrame(json);
	}

	public int RT_getWifi7EnableState(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.wifi7EnableState(out);
	}

	/** Starts WPS on the device's own networks; pin is null or empty for the push button. */
	public int RT_startWirelessWPS(String pin) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.startWps();
	}

	public int RT_startAPList() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.startApScan();
	}

	public int RT_getAPList(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.apList(out);
	}

	/** Scans and waits for the result, then adds one SCANRESULT_INFO per network in range. */
	public int getAPList(ArrayList<SCANRESULT_INFO> out) {
		int result = this.session();
		if(result != 0) {
			return result;
		}
		if(out == null) {
			return SimulatedExtender.ERR_PARAM;
		}
		try {
			Thread.sleep(SimulatedExtender.AP_SCAN_MS);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return SimulatedExtender.ERR_TIMEOUT;
		}
		result = this.session();
		if(result != 0) {
			return result;
		}
		SimulatedExtender.scanResults(out);
		return SimulatedExtender.OK;
	}

	/**
	 * The one-call repeater setup: parent2g and parent5g are the parents of the 2.4 and 5 GHz
	 * radios, home2g and home5g (null on a single-band setup) the device's own networks. It also
	 * sets the login, and the device restarts its services.
	 */
	public int setupRepeater(PAP_INFO parent2g, PAP_INFO parent5g, AP_INFO home2g, AP_INFO home5g, String username, String password) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setup(SimulatedExtender.MODE_REPEATER,
				new PAP_INFO[] {parent2g, parent5g}, new AP_INFO[] {home2g, home5g}, username, password);
	}

	/** As setupRepeater, as a media bridge (client mode): no networks of its own are set. */
	public int setupClientMode(PAP_INFO parent2g, PAP_INFO parent5g, String username, String password) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setup(SimulatedExtender.MODE_MEDIA_BRIDGE,
				new PAP_INFO[] {parent2g, parent5g}, new AP_INFO[0], username, password);
	}

	// ---------------------------------------------------------------- WAN

	/** type: 0 PPPoE, 1 static IP, 2 DHCP, 3 PPTP, 4 L2TP. Only unit 0 exists. */
	public int RT_setWanType(int unit, int type, int flag) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setWanType(unit, type);
	}

	public int RT_setWanDHCP(int unit, String hostname, String dns) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setWanValues(unit,
				new String[] {"hostname", "dns"}, new String[] {hostname, dns});
	}

	public int RT_setWanPPPoE(int unit, String username, String password) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setWanValues(unit,
				new String[] {"user", "password"}, new String[] {username, password});
	}

	public int RT_setWanStaticIP(int unit, String ip, String mask, String gateway, String dns1, String dns2) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setWanStaticIp(unit, ip, mask, gateway, dns1, dns2);
	}

	public int RT_setWanPPTPL2TP(int unit, String server, int security, String username, String password, String hostname,
			int mppe, String option1, String option2, String option3, String option4) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.setWanValues(unit,
				new String[] {"vpn_server", "vpn_security", "user", "password", "hostname", "vpn_mppe",
						"vpn_option1", "vpn_option2", "vpn_option3", "vpn_option4"},
				new String[] {server, String.valueOf(security), username, password, hostname, String.valueOf(mppe),
						option1, option2, option3, option4});
	}

	public int RT_startWanDetect() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.startWanDetect();
	}

	/** status: 0 detecting, 1 IP conflict, 2 no cable, 3 PPPoE auth failed, 4 connected, 5 disconnected. */
	public int RT_getDetectWanStatus(DUTUtilInteger status, StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.detectWanStatus(status, out);
	}

	/** type: 0 detecting, 1 IP conflict, 2 no cable, 3 DHCP, 4 PPPoE, 5 PPPoE and DHCP. */
	public int RT_getDetectWanType(DUTUtilInteger type, StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.detectWanType(type, out);
	}

	public int RT_getDetectWanIPConfig(DUTUtilLong ip, DUTUtilLong gateway, DUTUtilLong mask, DUTUtilLong dns1, DUTUtilLong dns2) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.wanIpConfig(ip, gateway, mask, dns1, dns2);
	}

	public int RT_linkInternetStatus(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.linkInternet(out);
	}

	// ---------------------------------------------------------------- maintenance

	/** Starts a firmware check; RT_liveUpdate_CheckResult shows its result shortly after. */
	public int RT_liveUpdate_CheckUpdate() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.liveUpdateCheck();
	}

	public int RT_liveUpdate_CheckResult(StringBuilder out) {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.liveUpdateResult(out);
	}

	/** Installs what the last check found; the device then reboots into it. */
	public int RT_liveUpdate_DoUpgrade() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.liveUpdateUpgrade();
	}

	public int RT_systemReboot() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.reboot();
	}

	public int RT_restartService() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.restartService();
	}

	/** Restores the factory settings and reboots; the installed firmware stays. */
	public int RT_factoryDefault() {
		int result = this.session();
		return result != 0 ? result : SimulatedExtender.factoryDefault();
	}
}

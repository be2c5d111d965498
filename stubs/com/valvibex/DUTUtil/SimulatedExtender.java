/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had). This class is the extender: one device, in memory, for
 * the whole process. DUTUtil is the library side that reaches it.
 */
package com.valvibex.DUTUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dual-band Wi-Fi extender fresh from the factory: in repeater mode, not set up, login
 * admin/admin, open networks under its default names. It stands at the address given by the
 * system property ADDRESS_PROPERTY (this machine when unset), answers http on port 80 (its server accepts there), and sees
 * the parent networks and LAN clients listed below. Its settings live in an nvram map; every
 * reply is built from that map and the clock, and every setter writes the map. Time-driven
 * changes (restarts, the firmware check and install, scans, WAN detection, traffic counters) are
 * applied lazily by advance() on each access. All methods that touch the state are synchronized
 * on this class.
 */
final class SimulatedExtender {
	/** System property with the device's IPv4 address. */
	static final String ADDRESS_PROPERTY = "extender.address";
	static final String DEFAULT_ADDRESS = "127.0.0.1";
	static final int HTTP_PORT = 80;

	// identity
	static final String PRODUCT_ID = "RP-VX10";
	static final String MAC_ADDRESS = "02:1E:47:3C:7A:10";
	static final String NET_MASK = "255.255.255.0";
	static final int API_LEVEL = 20;
	static final String TERRITORY_CODE = "US/01";
	static final String FIRMWARE_VERSION = "3.0.0.4";
	static final String FACTORY_BUILD_NO = "384";
	static final String FACTORY_EXTEND_NO = "21140";
	/** The release the firmware check finds. */
	static final String NEWER_BUILD_NO = "386";
	static final String NEWER_EXTEND_NO = "25790";
	static final String FACTORY_USERNAME = "admin";
	static final String FACTORY_PASSWORD = "admin";
	static final int MAX_LOGIN_LENGTH = 32;

	// operation modes, as RT_getOperationMode / RT_setOperationMode number them
	static final int MODE_ROUTER = 0;
	static final int MODE_REPEATER = 1;
	static final int MODE_AP = 2;
	static final int MODE_MEDIA_BRIDGE = 3;

	// radios, by unit: 0 is 2.4 GHz, 1 is 5 GHz
	static final String[] BAND_NAMES = {"2g1", "5g1"};
	static final String[] SCAN_BANDS = {"2G", "5G"};
	static final String[] FACTORY_SSIDS = {"RP-VX10_2G", "RP-VX10_5G"};
	static final String[] FACTORY_BANDWIDTHS = {"1", "3"};

	/** Auth and cipher names by the codes that PAP_INFO / AP_INFO use. */
	static final String[] AUTH_MODES = {"open", "shared", "psk", "pskpsk2", "psk2", "sae", "psk2sae"};
	static final String[] CRYPTO_MODES = {"", "wep", "tkip", "aes", "tkip+aes"};

	/** Networks in range of the device, the parent it may join among them. */
	static final ParentNetwork[] PARENT_NETWORKS = {
		new ParentNetwork("HomeNetwork", "02:00:00:00:10:01", 0, "6", -47, "WPA2-Personal", "AES", "ax", "homenetwork-key"),
		new ParentNetwork("HomeNetwork_5G", "02:00:00:00:10:02", 1, "36", -58, "WPA2-Personal", "AES", "ax", "homenetwork-key"),
		new ParentNetwork("Neighbour", "02:00:00:00:30:01", 0, "1", -79, "Open System", "NONE", "n", ""),
	};

	/** LAN clients; unit -1 is wired. Their addresses are in the device's /24. */
	static final Client[] CLIENTS = {
		new Client("Desk-PC", "02:4C:11:00:00:21", 21, 1, -1, 0, 60000, 20000),
		new Client("Living-Room-TV", "02:4C:11:00:00:22", 22, 3, 1, -52, 180000, 12000),
		new Client("Kitchen-Tablet", "02:4C:11:00:00:23", 23, 4, 0, -61, 25000, 4000),
		new Client("Phone", "02:4C:11:00:00:24", 24, 2, 1, -45, 40000, 8000),
	};

	/** The Ethernet port has a cable to an upstream router that offers DHCP. */
	static final boolean WAN_CABLE_PLUGGED = true;
	/** Host part of the upstream router in the device's /24. */
	static final int UPSTREAM_ROUTER_HOST = 254;

	// timing, in milliseconds
	static final long RESTART_SERVICE_MS = 5000;
	static final long REBOOT_MS = 15000;
	static final long UPGRADE_INSTALL_MS = 10000;
	static final long LIVE_UPDATE_CHECK_MS = 500;
	static final long AP_SCAN_MS = 3000;
	static final long WAN_DETECT_MS = 2000;

	static final long MEM_TOTAL_KB = 262144;
	static final long MEM_BASE_USED_KB = 101376;
	static final long MEM_PER_CLIENT_KB = 2048;

	// result codes (strError has a message for each)
	static final int OK = 0;
	static final int ERR_PARAM = -1;
	static final int ERR_NO_DEVICE = -2;
	static final int ERR_TIMEOUT = -3;
	static final int ERR_NO_HOST = -4;
	static final int ERR_NOT_SUPPORTED = -5;
	static final int ERR_NO_NEW_FIRMWARE = -6;
	static final int ERR_BUSY = -7;
	static final int ERR_RADIO_OFF = -8;
	static final int ERR_NOT_LOGGED_IN = -41;
	static final int ERR_AUTH = -42;

	static boolean debug = false;

	private static final TreeMap<String, String> nvram = new TreeMap<String, String>();
	private static String buildNo = FACTORY_BUILD_NO;
	private static String extendNo = FACTORY_EXTEND_NO;
	/** Raised by every reboot; a login made before it no longer counts. */
	private static int bootCount = 1;
	/** The device is down (restarting) while the clock is before upAt. */
	private static long upAt = 0;
	private static long upgradeAt = 0;
	private static long checkDoneAt = 0;
	private static long scanDoneAt = 0;
	private static boolean scanResultsReady = false;
	private static long wanDetectDoneAt = 0;
	private static long lastTick = System.currentTimeMillis();
	// traffic counters, in bytes: INTERNET, WIRED, WIRELESS0, WIRELESS1, WIRELESS2
	private static final double[] rxBytes = new double[5];
	private static final double[] txBytes = new double[5];
	// CPU counters, in 1/100 s
	private static double cpu1Total, cpu1Usage, cpu2Total, cpu2Usage;

	static {
		restoreFactorySettings();
		listen();
	}

	/** The device's web server: accepts on address():HTTP_PORT, as the app's TCP probe expects. */
	private static void listen() {
		final ServerSocket socket;
		try {
			socket = new ServerSocket(HTTP_PORT, 50, InetAddress.getByName(address()));
		} catch (IOException e) {
			return; // port taken or not allowed: the probe then finds the device offline
		}
		Thread server = new Thread(new Runnable() {
			public void run() {
				try {
					while(true) {
						socket.accept().close();
					}
				} catch (IOException e) {
				}
			}
		}, "SimulatedExtender http");
		server.setDaemon(true);
		server.start();
	}

	private SimulatedExtender() {
	}

	static final class ParentNetwork {
		final String ssid, bssid, channel, authentication, encryption, wirelessMode, key;
		final int unit, rssi;

		ParentNetwork(String ssid, String bssid, int unit, String channel, int rssi, String authentication,
				String encryption, String wirelessMode, String key) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.unit = unit;
			this.channel = channel;
			this.rssi = rssi;
			this.authentication = authentication;
			this.encryption = encryption;
			this.wirelessMode = wirelessMode;
			this.key = key;
		}

		/** The wlc auth mode that joins this network, or null when a repeater cannot join it. */
		String authMode() {
			if(this.authentication.equals("Open System")) {
				return "open";
			} else if(this.authentication.equals("WPA-Personal")) {
				return "psk";
			} else if(this.authentication.equals("WPA2-Personal")) {
				return "psk2";
			} else if(this.authentication.equals("WPA3-Personal")) {
				return "sae";
			}
			return null;
		}
	}

	static final class Client {
		final String name, mac;
		final int host, type, unit, rssi;
		/** bytes per second to the client and from it */
		final long down, up;

		Client(String name, String mac, int host, int type, int unit, int rssi, long down, long up) {
			this.name = name;
			this.mac = mac;
			this.host = host;
			this.type = type;
			this.unit = unit;
			this.rssi = rssi;
			this.down = down;
			this.up = up;
		}
	}

	// ---------------------------------------------------------------- address and availability

	/** The device's address from the setting, or the default when it is unset or not IPv4. */
	static String address() {
		String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS).trim();
		return toNumber(address) < 0 ? DEFAULT_ADDRESS : address;
	}

	/** a.b.c.d as a | b << 8 | c << 16 | d << 24, or -1 when the text is no IPv4 address. */
	static long toNumber(String ip) {
		if(ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.", -1);
		if(parts.length != 4) {
			return -1;
		}
		long value = 0;
		for(int i = 0; i < 4; ++i) {
			int octet;
			try {
				octet = Integer.parseInt(parts[i]);
			} catch(NumberFormatException e) {
				return -1;
			}
			if(octet < 0 || octet > 255) {
				return -1;
			}
			value |= ((long) octet) << (8 * i);
		}
		return value;
	}

	static String toText(long ip) {
		return (ip & 255) + "." + ((ip >> 8) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 24) & 255);
	}

	/** An address in the device's /24. */
	static String subnetAddress(int host) {
		String address = address();
		return address.substring(0, address.lastIndexOf('.') + 1) + host;
	}

	/** Whether host:port with this protocol (0 http, 1 https) reaches the device's web server. */
	static boolean isAt(String host, int port, int protocol) {
		return host != null && host.trim().equals(address()) && port == HTTP_PORT && protocol == 0;
	}

	static synchronized long downFor() {
		long now = System.currentTimeMillis();
		advance(now);
		return upAt > now ? upAt - now : 0;
	}

	/**
	 * Waits until the device is up, at most timeoutMs, as a connection attempt would. Returns
	 * false when it stays down that long or the thread is interrupted.
	 */
	static boolean awaitUp(long timeoutMs) {
		long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
		while(true) {
			long down = downFor();
			if(down == 0) {
				return true;
			}
			long left = deadline - System.currentTimeMillis();
			if(left <= 0) {
				return false;
			}
			try {
				Thread.sleep(Math.min(Math.min(down, left), 200));
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	static synchronized int bootCount() {
		advance(System.currentTimeMillis());
		return bootCount;
	}

	static synchronized boolean checkLogin(String username, String password) {
		return nv("login_username").equals(username) && nv("login_password").equals(password);
	}

	// ---------------------------------------------------------------- time-driven changes

	/** Applies what has become due by now: firmware install, check result, scan, traffic. */
	private static void advance(long now) {
		if(upgradeAt != 0 && now >= upgradeAt) {
			long at = upgradeAt;
			accumulate(at);
			buildNo = NEWER_BUILD_NO;
			extendNo = NEWER_EXTEND_NO;
			upgradeAt = 0;
			startReboot(at);
		}
		if(checkDoneAt != 0 && now >= checkDoneAt) {
			checkDoneAt = 0;
			boolean newer = newerFirmwareAvailable();
			nvram.put("webs_state_update", "1");
			nvram.put("webs_state_flag", newer ? "1" : "0");
			nvram.put("webs_state_error", "0");
			nvram.put("webs_state_info", newer ? newerFirmwareInfo() : "");
		}
		if(scanDoneAt != 0 && now >= scanDoneAt) {
			scanDoneAt = 0;
			scanResultsReady = true;
		}
		accumulate(now);
	}

	/** Adds the traffic and CPU time of the time the device was up since the last tick. */
	private static void accumulate(long until) {
		long from = Math.max(lastTick, upAt);
		if(until > from) {
			double ms = until - from;
			double seconds = ms / 1000.0;
			int associated = 0;
			boolean linked = uplinkLinked();
			for(int i = 0; i < CLIENTS.length; ++i) {
				Client client = CLIENTS[i];
				if(!associated(client)) {
					continue;
				}
				++associated;
				int counter = client.unit < 0 ? 1 : 2 + client.unit;
				txBytes[counter] += client.down * seconds;
				rxBytes[counter] += client.up * seconds;
				if(linked) {
					rxBytes[0] += client.down * seconds;
					txBytes[0] += client.up * seconds;
				}
			}
			double load = 0.05 + 0.02 * associated;
			cpu1Total += ms / 10.0;
			cpu1Usage += ms / 10.0 * load;
			cpu2Total += ms / 10.0;
			cpu2Usage += ms / 10.0 * load * 0.6;
		}
		lastTick = Math.max(lastTick, until);
	}

	/** Goes down at the given time for REBOOT_MS; what lives only in memory starts anew. */
	private static void startReboot(long at) {
		++bootCount;
		upAt = at + REBOOT_MS;
		lastTick = upAt;
		upgradeAt = 0;
		checkDoneAt = 0;
		scanDoneAt = 0;
		scanResultsReady = false;
		wanDetectDoneAt = upAt + WAN_DETECT_MS;
		for(int i = 0; i < rxBytes.length; ++i) {
			rxBytes[i] = 0;
			txBytes[i] = 0;
		}
		cpu1Total = cpu1Usage = cpu2Total = cpu2Usage = 0;
		resetLiveUpdateState();
	}

	private static void restoreFactorySettings() {
		nvram.clear();
		nvram.put("productid", PRODUCT_ID);
		nvram.put("login_username", FACTORY_USERNAME);
		nvram.put("login_password", FACTORY_PASSWORD);
		nvram.put("operation_mode", String.valueOf(MODE_REPEATER));
		nvram.put("x_Setting", "0");
		nvram.put("w_Setting", "0");
		nvram.put("p_Setting", "0");
		nvram.put("territory_code", TERRITORY_CODE);
		nvram.put("lan_proto", "dhcp");
		nvram.put("lan_dnsenable_x", "1");
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			String wl = "wl" + unit + "_";
			nvram.put(wl + "radio", "1");
			nvram.put(wl + "ssid", FACTORY_SSIDS[unit]);
			nvram.put(wl + "closed", "0");
			nvram.put(wl + "nmode_x", "0");
			nvram.put(wl + "bw", FACTORY_BANDWIDTHS[unit]);
			nvram.put(wl + "auth_mode_x", "open");
			nvram.put(wl + "crypto", "");
			nvram.put(wl + "wpa_psk", "");
			nvram.put(wl + "11ax", "1");
			String wlc = "wlc" + unit + "_";
			nvram.put(wlc + "ssid", "");
			nvram.put(wlc + "auth_mode", "open");
			nvram.put(wlc + "crypto", "");
			nvram.put(wlc + "wpa_psk", "");
		}
		nvram.put("wan0_proto", "dhcp");
		resetLiveUpdateState();
	}

	private static void resetLiveUpdateState() {
		nvram.put("webs_state_update", "0");
		nvram.put("webs_state_flag", "0");
		nvram.put("webs_state_error", "0");
		nvram.put("webs_state_info", "");
		nvram.put("webs_state_upgrade", "0");
		nvram.put("webs_state_error_msg", "");
	}

	// ---------------------------------------------------------------- derived state

	private static String nv(String name) {
		String value = nvram.get(name);
		return value == null ? "" : value;
	}

	private static boolean configured() {
		return nv("x_Setting").equals("1");
	}

	private static int operationMode() {
		try {
			return Integer.parseInt(nv("operation_mode"));
		} catch(NumberFormatException e) {
			return MODE_REPEATER;
		}
	}

	private static boolean associated(Client client) {
		return client.unit < 0 || nv("wl" + client.unit + "_radio").equals("1");
	}

	private static int associatedCount() {
		int count = 0;
		for(int i = 0; i < CLIENTS.length; ++i) {
			if(associated(CLIENTS[i])) {
				++count;
			}
		}
		return count;
	}

	/** The parent network the radio of this unit has joined, or null. */
	private static ParentNetwork joinedParent(int unit) {
		String ssid = nv("wlc" + unit + "_ssid");
		if(ssid.length() == 0 || !nv("wl" + unit + "_radio").equals("1")) {
			return null;
		}
		for(int i = 0; i < PARENT_NETWORKS.length; ++i) {
			ParentNetwork network = PARENT_NETWORKS[i];
			if(network.unit != unit || !network.ssid.equals(ssid) || network.authMode() == null) {
				continue;
			}
			if(!network.authMode().equals(nv("wlc" + unit + "_auth_mode"))) {
				continue;
			}
			if(network.authMode().equals("open") || network.key.equals(nv("wlc" + unit + "_wpa_psk"))) {
				return network;
			}
		}
		return null;
	}

	/** 0 while detecting, 4 connected, 5 disconnected, 2 no cable. */
	private static int wanStatus(long now) {
		if(now < wanDetectDoneAt) {
			return 0;
		}
		if(!WAN_CABLE_PLUGGED) {
			return 2;
		}
		String proto = nv("wan0_proto");
		if(proto.equals("dhcp") || (proto.equals("static") && toNumber(nv("wan0_ipaddr")) > 0)) {
			return 4;
		}
		// the upstream router offers DHCP only, so PPPoE, PPTP and L2TP get no link
		return 5;
	}

	private static boolean uplinkLinked() {
		int mode = operationMode();
		if(mode == MODE_REPEATER || mode == MODE_MEDIA_BRIDGE) {
			for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
				if(joinedParent(unit) != null) {
					return true;
				}
			}
			return false;
		} else if(mode == MODE_ROUTER) {
			return wanStatus(System.currentTimeMillis()) == 4;
		}
		return WAN_CABLE_PLUGGED;
	}

	private static String uplinkAddress() {
		if(!uplinkLinked()) {
			return "0.0.0.0";
		}
		if(operationMode() == MODE_ROUTER && nv("wan0_proto").equals("static")) {
			return nv("wan0_ipaddr");
		}
		return address();
	}

	private static boolean newerFirmwareAvailable() {
		return !(buildNo.equals(NEWER_BUILD_NO) && extendNo.equals(NEWER_EXTEND_NO));
	}

	private static String newerFirmwareInfo() {
		return FIRMWARE_VERSION.replace(".", "") + "_" + NEWER_BUILD_NO + "_" + NEWER_EXTEND_NO;
	}

	private static int unitOf(String band) {
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			if(String.valueOf(unit).equals(band)) {
				return unit;
			}
		}
		return -1;
	}

	private static boolean validAuth(String auth) {
		for(int i = 0; i < AUTH_MODES.length; ++i) {
			if(AUTH_MODES[i].equals(auth)) {
				return true;
			}
		}
		return false;
	}

	/** A key fits its auth mode: none for open, 8 to 64 characters for the WPA modes. */
	private static boolean validKey(String auth, String key) {
		if(auth.equals("open")) {
			return true;
		} else if(auth.equals("shared")) {
			return key.length() > 0;
		}
		return key.length() >= 8 && key.length() <= 64;
	}

	private static boolean validSsid(String ssid) {
		try {
			int length = ssid.getBytes("UTF-8").length;
			return length > 0 && length <= 32;
		} catch(Exception e) {
			return false;
		}
	}

	private static boolean validLogin(String username, String password) {
		return username != null && password != null && username.length() > 0 && password.length() > 0
				&& username.length() <= MAX_LOGIN_LENGTH && password.length() <= MAX_LOGIN_LENGTH;
	}

	// ---------------------------------------------------------------- replies

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch(Exception e) {
			return text;
		}
	}

	private static JSONObject object(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for(int i = 0; i + 1 < keysAndValues.length; i += 2) {
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}
		return object;
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject parse(String json) {
		if(json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch(JSONException e) {
			return null;
		}
	}

	private static int reply(StringBuilder out, Object reply) {
		if(out == null) {
			return ERR_PARAM;
		}
		out.setLength(0);
		out.append(reply.toString());
		if(debug) {
			System.out.println("DUTUtil reply " + out);
		}
		return OK;
	}

	static synchronized DUT_PKT_GET_INFO discoveryInfo() {
		advance(System.currentTimeMillis());
		DUT_PKT_GET_INFO info = new DUT_PKT_GET_INFO();
		info.ProductID = PRODUCT_ID;
		info.MacAddress = MAC_ADDRESS;
		info.SSID = nv("wl0_ssid");
		info.FirmwareVersion = FIRMWARE_VERSION + "." + buildNo + "_" + extendNo;
		info.NetMask = NET_MASK;
		info.PrinterInfo = "";
		info.IPAddress = toNumber(address());
		info.ExtendCap = DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV | DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL;
		info.WebdavInfo.isNotDefault = configured() ? 1 : 0;
		info.WebdavInfo.EnableWebDav = 0;
		info.TunnelInfo.EnableAAE = 0;
		info.TunnelInfo.AAEDeviceID = "";
		info.SWCtrlInfo.AiHOMEAPILevel = API_LEVEL;
		return info;
	}

	static synchronized void identity(PKT_GET_INFO info) {
		info.ProductID = PRODUCT_ID;
		info.MacAddress = MAC_ADDRESS;
	}

	static synchronized int imagePath(StringBuilder out) {
		// the device serves no product picture to fetch, so that path stays empty
		return reply(out, object("IMAGE_MODEL_PRODUCT", "", "IMAGE_WANUNPLUG", "/images/WANunplug.png",
				"IMAGE_ROUTER_MODE", "/images/gw.png", "IMAGE_REPEATER_MODE", "/images/re.png",
				"IMAGE_AP_MODE", "/images/ap.png", "IMAGE_MEDIA_BRIDGE_MODE", "/images/mb.png"));
	}

	static synchronized int vendorModel(StringBuilder out) {
		return reply(out, object("check_asus_model", "1"));
	}

	static synchronized int firmwareInfo(StringBuilder out) {
		advance(System.currentTimeMillis());
		return reply(out, object("firmver", FIRMWARE_VERSION, "buildno", buildNo, "extendno", extendNo));
	}

	static synchronized int firmwareExtNumber(StringBuilder out) {
		advance(System.currentTimeMillis());
		return reply(out, object("extendno", extendNo));
	}

	static synchronized int rcSupport(StringBuilder out) {
		return reply(out, object("HTTPS_support", "0", "bwdpi_support", "0", "power_support", "0",
				"live_update_support", "1", "usb_support", "0", "media_support", "0", "nomedia_support", "1",
				"noftp_support", "1", "usericon_support", "0", "utf8_ssid_support", "1", "wpa3_support", "1",
				"MaxLen_http_name_support", String.valueOf(MAX_LOGIN_LENGTH),
				"MaxLen_http_passwd_support", String.valueOf(MAX_LOGIN_LENGTH), "CHPASS_support", "1",
				"repeater_support", "1", "11AX_support", "1", "qis_hide_he_features_support", "0",
				"wifi7_support", "0"));
	}

	static synchronized int wirelessConfig(StringBuilder out) {
		JSONObject config = new JSONObject();
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			String wl = "wl" + unit + "_";
			put(config, wl + "radio", nv(wl + "radio"));
			put(config, wl + "ssid", encode(nv(wl + "ssid")));
			put(config, wl + "closed", nv(wl + "closed"));
			put(config, wl + "nmode_x", nv(wl + "nmode_x"));
			put(config, wl + "bw", nv(wl + "bw"));
			put(config, wl + "auth_mode_x", nv(wl + "auth_mode_x"));
			put(config, wl + "crypto", nv(wl + "crypto"));
			put(config, wl + "wpa_psk", encode(nv(wl + "wpa_psk")));
		}
		return reply(out, config);
	}

	/** Sets the keys of each unit that the JSON holds; nothing is set when any value is invalid. */
	static synchronized int setWirelessConfig(String json) {
		JSONObject config = parse(json);
		if(config == null) {
			return ERR_PARAM;
		}
		String[] fields = {"radio", "ssid", "closed", "nmode_x", "bw", "auth_mode_x", "crypto", "wpa_psk", "11ax"};
		TreeMap<String, String> changes = new TreeMap<String, String>();
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			String wl = "wl" + unit + "_";
			for(int i = 0; i < fields.length; ++i) {
				if(config.has(wl + fields[i])) {
					changes.put(wl + fields[i], config.optString(wl + fields[i]));
				}
			}
			String radio = value(changes, wl + "radio");
			String closed = value(changes, wl + "closed");
			String ax = value(changes, wl + "11ax");
			String auth = value(changes, wl + "auth_mode_x");
			if(!(radio.equals("0") || radio.equals("1")) || !(closed.equals("0") || closed.equals("1"))
					|| !(ax.equals("0") || ax.equals("1")) || !validAuth(auth)
					|| !validSsid(value(changes, wl + "ssid")) || !validKey(auth, value(changes, wl + "wpa_psk"))) {
				return ERR_PARAM;
			}
		}
		if(changes.size() > 0) {
			nvram.putAll(changes);
			nvram.put("w_Setting", "1");
		}
		return OK;
	}

	/** The value a key has after the pending changes. */
	private static String value(Map<String, String> changes, String key) {
		return changes.containsKey(key) ? changes.get(key) : nv(key);
	}

	static synchronized int repeaterConfig(StringBuilder out) {
		JSONArray wlc = new JSONArray();
		JSONArray wl = new JSONArray();
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			String prefix = "wlc" + unit + "_";
			wlc.put(object("wlc_band", String.valueOf(unit), "wlc_band_name", BAND_NAMES[unit],
					"wlc_ssid", encode(nv(prefix + "ssid")), "wlc_auth_mode", nv(prefix + "auth_mode"),
					"wlc_crypto", nv(prefix + "crypto"), "wlc_wpa_psk", encode(nv(prefix + "wpa_psk"))));
			prefix = "wl" + unit + "_";
			wl.put(object("wl_band", String.valueOf(unit), "wl_band_name", BAND_NAMES[unit],
					"wl_ssid", encode(nv(prefix + "ssid")), "wl_auth_mode_x", nv(prefix + "auth_mode_x"),
					"wl_crypto", nv(prefix + "crypto"), "wl_wpa_psk", encode(nv(prefix + "wpa_psk"))));
		}
		return reply(out, object("wlc", wlc, "wl", wl));
	}

	/**
	 * Sets the parent network of unit wlc_band and the own network of unit wl_band, whichever the
	 * JSON holds, plus the LAN keys. A parent makes the device a repeater (a media bridge stays one)
	 * and marks it set up. Nothing is set when any value is invalid.
	 */
	static synchronized int setRepeaterConfig(String json) {
		JSONObject config = parse(json);
		if(config == null) {
			return ERR_PARAM;
		}
		TreeMap<String, String> changes = new TreeMap<String, String>();
		boolean parentSet = config.has("wlc_band");
		if(parentSet) {
			int unit = unitOf(config.optString("wlc_band"));
			String ssid = config.optString("wlc_ssid");
			String auth = config.optString("wlc_auth_mode", "open");
			String key = config.optString("wlc_wpa_psk");
			if(unit < 0 || !validSsid(ssid) || !validAuth(auth) || !validKey(auth, key)) {
				return ERR_PARAM;
			}
			changes.put("wlc" + unit + "_ssid", ssid);
			changes.put("wlc" + unit + "_auth_mode", auth);
			changes.put("wlc" + unit + "_crypto", config.optString("wlc_crypto"));
			changes.put("wlc" + unit + "_wpa_psk", auth.equals("open") ? "" : key);
		}
		if(config.has("wl_band")) {
			int unit = unitOf(config.optString("wl_band"));
			String wl = "wl" + unit + "_";
			String ssid = config.has("wl_ssid") ? config.optString("wl_ssid") : nv(wl + "ssid");
			String auth = config.has("wl_auth_mode_x") ? config.optString("wl_auth_mode_x") : nv(wl + "auth_mode_x");
			String key = config.has("wl_wpa_psk") ? config.optString("wl_wpa_psk") : nv(wl + "wpa_psk");
			if(unit < 0 || !validSsid(ssid) || !validAuth(auth) || !validKey(auth, key)) {
				return ERR_PARAM;
			}
			changes.put(wl + "ssid", ssid);
			changes.put(wl + "auth_mode_x", auth);
			changes.put(wl + "crypto", config.has("wl_crypto") ? config.optString("wl_crypto") : nv(wl + "crypto"));
			changes.put(wl + "wpa_psk", auth.equals("open") ? "" : key);
			changes.put("w_Setting", "1");
		}
		if(config.has("lan_proto")) {
			changes.put("lan_proto", config.optString("lan_proto"));
		}
		if(config.has("lan_dnsenable_x")) {
			changes.put("lan_dnsenable_x", config.optString("lan_dnsenable_x"));
		}
		nvram.putAll(changes);
		if(parentSet) {
			if(operationMode() != MODE_MEDIA_BRIDGE) {
				nvram.put("operation_mode", String.valueOf(MODE_REPEATER));
			}
			nvram.put("x_Setting", "1");
		}
		return OK;
	}

	/** The legacy one-call setup: parents, own networks, login, mode, then a service restart. */
	static synchronized int setup(int mode, PAP_INFO[] parents, AP_INFO[] homes, String username, String password) {
		TreeMap<String, String> changes = new TreeMap<String, String>();
		boolean anyParent = false;
		for(int unit = 0; unit < parents.length && unit < BAND_NAMES.length; ++unit) {
			PAP_INFO parent = parents[unit];
			if(parent == null) {
				continue;
			}
			if(parent.auth < 0 || parent.auth >= AUTH_MODES.length || parent.encrypt < 0 || parent.encrypt >= CRYPTO_MODES.length) {
				return ERR_PARAM;
			}
			String auth = AUTH_MODES[parent.auth];
			String key = parent.wpakey == null ? "" : parent.wpakey;
			if(parent.ssid == null || !validSsid(parent.ssid) || !validKey(auth, key)) {
				return ERR_PARAM;
			}
			changes.put("wlc" + unit + "_ssid", parent.ssid);
			changes.put("wlc" + unit + "_auth_mode", auth);
			changes.put("wlc" + unit + "_crypto", CRYPTO_MODES[parent.encrypt]);
			changes.put("wlc" + unit + "_wpa_psk", auth.equals("open") ? "" : key);
			anyParent = true;
		}
		for(int unit = 0; unit < homes.length && unit < BAND_NAMES.length; ++unit) {
			AP_INFO home = homes[unit];
			if(home == null) {
				continue;
			}
			if(home.auth < 0 || home.auth >= AUTH_MODES.length || home.encrypt < 0 || home.encrypt >= CRYPTO_MODES.length) {
				return ERR_PARAM;
			}
			String auth = AUTH_MODES[home.auth];
			String key = home.wpakey == null ? "" : home.wpakey;
			if(home.ssid == null || !validSsid(home.ssid) || !validKey(auth, key)) {
				return ERR_PARAM;
			}
			String wl = "wl" + unit + "_";
			changes.put(wl + "ssid", home.ssid);
			changes.put(wl + "auth_mode_x", auth);
			changes.put(wl + "crypto", CRYPTO_MODES[home.encrypt]);
			changes.put(wl + "wpa_psk", auth.equals("open") ? "" : key);
			changes.put("w_Setting", "1");
		}
		if(!anyParent || !validLogin(username, password)) {
			return ERR_PARAM;
		}
		nvram.putAll(changes);
		nvram.put("login_username", username);
		nvram.put("login_password", password);
		nvram.put("p_Setting", "1");
		nvram.put("operation_mode", String.valueOf(mode));
		nvram.put("x_Setting", "1");
		restartService();
		return OK;
	}

	static synchronized int highEfficiencyFrame(StringBuilder out) {
		JSONObject frame = new JSONObject();
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			put(frame, "wl" + unit + "_11ax", nv("wl" + unit + "_11ax"));
		}
		return reply(out, frame);
	}

	static synchronized int setHighEfficiencyFrame(String json) {
		JSONObject frame = parse(json);
		if(frame == null) {
			return ERR_PARAM;
		}
		TreeMap<String, String> changes = new TreeMap<String, String>();
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			String key = "wl" + unit + "_11ax";
			if(frame.has(key)) {
				String value = frame.optString(key);
				if(!(value.equals("0") || value.equals("1"))) {
					return ERR_PARAM;
				}
				changes.put(key, value);
			}
		}
		nvram.putAll(changes);
		return OK;
	}

	static synchronized int operationMode(DUTUtilInteger mode, StringBuilder out) {
		if(mode == null) {
			return ERR_PARAM;
		}
		mode.setIntvalue(operationMode());
		if(out != null) {
			reply(out, object("operation_mode", nv("operation_mode")));
		}
		return OK;
	}

	/** Switches the mode; the JSON may carry lan_proto and lan_dnsenable_x. */
	static synchronized int setOperationMode(int mode, String json) {
		JSONObject lan = parse(json == null || json.length() == 0 ? "{}" : json);
		if(lan == null || mode < MODE_ROUTER || mode > MODE_MEDIA_BRIDGE) {
			return ERR_PARAM;
		}
		nvram.put("operation_mode", String.valueOf(mode));
		if(lan.has("lan_proto")) {
			nvram.put("lan_proto", lan.optString("lan_proto"));
		}
		if(lan.has("lan_dnsenable_x")) {
			nvram.put("lan_dnsenable_x", lan.optString("lan_dnsenable_x"));
		}
		nvram.put("x_Setting", "1");
		return OK;
	}

	static synchronized int enableXSetting() {
		nvram.put("x_Setting", "1");
		return OK;
	}

	static synchronized int systemStatus(StringBuilder out) {
		advance(System.currentTimeMillis());
		JSONObject cpu = object("cpu1_total", (long) cpu1Total, "cpu1_usage", (long) cpu1Usage,
				"cpu2_total", (long) cpu2Total, "cpu2_usage", (long) cpu2Usage);
		JSONObject memory = object("mem_total", MEM_TOTAL_KB,
				"mem_used", MEM_BASE_USED_KB + MEM_PER_CLIENT_KB * associatedCount());
		String[] names = {"INTERNET", "WIRED", "WIRELESS0", "WIRELESS1", "WIRELESS2"};
		JSONObject netdev = new JSONObject();
		for(int i = 0; i < names.length; ++i) {
			put(netdev, names[i] + "_rx", "0x" + Long.toHexString((long) rxBytes[i]));
			put(netdev, names[i] + "_tx", "0x" + Long.toHexString((long) txBytes[i]));
		}
		return reply(out, object("wanlink-ipaddr", uplinkAddress(), "cpu_usage", cpu, "memory_usage", memory, "netdev", netdev));
	}

	static synchronized int clientList(StringBuilder out) {
		JSONObject clients = new JSONObject();
		JSONArray macs = new JSONArray();
		put(clients, "maclist", macs);
		JSONObject[] stations = {new JSONObject(), new JSONObject(), new JSONObject()};
		for(int i = 0; i < CLIENTS.length; ++i) {
			Client client = CLIENTS[i];
			if(!associated(client)) {
				continue;
			}
			macs.put(client.mac);
			put(clients, client.mac, object("name", client.name, "ip", subnetAddress(client.host),
					"mac", client.mac, "type", client.type));
			if(client.unit >= 0) {
				put(stations[client.unit], client.mac, object("rssi", client.rssi));
			}
		}
		return reply(out, object("get_clientlist", clients, "wl_sta_list_2g", stations[0],
				"wl_sta_list_5g", stations[1], "wl_sta_list_5g_2", stations[2]));
	}

	/** The rate of each radio's link to its parent, in Mbps, from the parent's signal; 0 unlinked. */
	static synchronized int wirelessLinkRate(StringBuilder out) {
		String[] rates = {"0", "0", "0"};
		int[][] table = {{286, 173, 72, 29}, {1201, 866, 433, 117}};
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			ParentNetwork parent = joinedParent(unit);
			if(parent == null) {
				continue;
			}
			int step = parent.rssi >= -55 ? 0 : parent.rssi >= -65 ? 1 : parent.rssi >= -75 ? 2 : 3;
			rates[unit] = String.valueOf(table[unit][step]);
		}
		return reply(out, object("wl_rate_2g", rates[0], "wl_rate_5g", rates[1], "wl_rate_5g_2", rates[2]));
	}

	static synchronized int plcPhyRate(StringBuilder out) {
		// the extender has no powerline port, so it has no PLC links to report
		return reply(out, object("plc_PhyRate", new JSONArray()));
	}

	static synchronized int territoryCode(StringBuilder out) {
		return reply(out, object("territory_code", nv("territory_code")));
	}

	/** names: one or more nvram names separated by ';'; an unknown name gives "". */
	static synchronized int nvramValues(String names, StringBuilder out) {
		if(names == null || names.trim().length() == 0) {
			return ERR_PARAM;
		}
		JSONObject values = new JSONObject();
		String[] list = names.split(";");
		for(int i = 0; i < list.length; ++i) {
			String name = list[i].trim();
			if(name.length() > 0) {
				put(values, name, nv(name));
			}
		}
		return reply(out, values);
	}

	static synchronized int changeLogin(String username, String password) {
		if(!validLogin(username, password)) {
			return ERR_PARAM;
		}
		nvram.put("login_username", username);
		nvram.put("login_password", password);
		nvram.put("p_Setting", "1");
		return OK;
	}

	static synchronized int changeLogin(String currentUsername, String currentPassword, String username, String password) {
		if(!checkLogin(currentUsername, currentPassword)) {
			return ERR_AUTH;
		}
		return changeLogin(username, password);
	}

	static synchronized int liveUpdateCheck() {
		if(upgradeAt != 0) {
			return ERR_BUSY;
		}
		nvram.put("webs_state_update", "0");
		nvram.put("webs_state_flag", "0");
		nvram.put("webs_state_info", "");
		checkDoneAt = System.currentTimeMillis() + LIVE_UPDATE_CHECK_MS;
		return OK;
	}

	static synchronized int liveUpdateResult(StringBuilder out) {
		advance(System.currentTimeMillis());
		return reply(out, object("webs_state_update", nv("webs_state_update"), "webs_state_flag", nv("webs_state_flag"),
				"webs_state_error", nv("webs_state_error"), "webs_state_info", nv("webs_state_info"),
				"webs_state_upgrade", nv("webs_state_upgrade"), "webs_state_error_msg", nv("webs_state_error_msg")));
	}

	/** Starts installing the release the last check found; it is in place after the reboot. */
	static synchronized int liveUpdateUpgrade() {
		advance(System.currentTimeMillis());
		if(upgradeAt != 0) {
			return ERR_BUSY;
		}
		if(!nv("webs_state_flag").equals("1") || !newerFirmwareAvailable()) {
			return ERR_NO_NEW_FIRMWARE;
		}
		nvram.put("webs_state_upgrade", "1");
		nvram.put("webs_state_error", "0");
		nvram.put("webs_state_error_msg", "");
		upgradeAt = System.currentTimeMillis() + UPGRADE_INSTALL_MS;
		return OK;
	}

	static synchronized int reboot() {
		long now = System.currentTimeMillis();
		advance(now);
		startReboot(now);
		return OK;
	}

	static synchronized int factoryDefault() {
		long now = System.currentTimeMillis();
		advance(now);
		restoreFactorySettings();
		startReboot(now);
		return OK;
	}

	/** The services go down for RESTART_SERVICE_MS; settings, logins and counters stay. */
	static synchronized int restartService() {
		long now = System.currentTimeMillis();
		advance(now);
		upAt = Math.max(upAt, now + RESTART_SERVICE_MS);
		return OK;
	}

	/** Push-button WPS runs on the device's own networks, so it needs a radio that is on. */
	static synchronized int startWps() {
		for(int unit = 0; unit < BAND_NAMES.length; ++unit) {
			if(nv("wl" + unit + "_radio").equals("1")) {
				return OK;
			}
		}
		return ERR_RADIO_OFF;
	}

	static synchronized int wifi7EnableState(StringBuilder out) {
		return ERR_NOT_SUPPORTED;
	}

	// ---------------------------------------------------------------- WAN

	private static boolean validWanUnit(int unit) {
		return unit == 0;
	}

	static synchronized int setWanType(int unit, int type) {
		String[] protos = {"pppoe", "static", "dhcp", "pptp", "l2tp"};
		if(!validWanUnit(unit) || type < 0 || type >= protos.length) {
			return ERR_PARAM;
		}
		nvram.put("wan" + unit + "_proto", protos[type]);
		return OK;
	}

	static synchronized int setWanValues(int unit, String[] names, String[] values) {
		if(!validWanUnit(unit)) {
			return ERR_PARAM;
		}
		for(int i = 0; i < names.length; ++i) {
			nvram.put("wan" + unit + "_" + names[i], values[i] == null ? "" : values[i]);
		}
		return OK;
	}

	static synchronized int setWanStaticIp(int unit, String ip, String mask, String gateway, String dns1, String dns2) {
		if(!validWanUnit(unit) || toNumber(ip) < 0 || toNumber(mask) < 0 || toNumber(gateway) < 0) {
			return ERR_PARAM;
		}
		return setWanValues(unit, new String[] {"ipaddr", "netmask", "gateway", "dns1", "dns2"},
				new String[] {ip, mask, gateway, dns1, dns2});
	}

	static synchronized int startWanDetect() {
		wanDetectDoneAt = System.currentTimeMillis() + WAN_DETECT_MS;
		return OK;
	}

	static synchronized int detectWanStatus(DUTUtilInteger status, StringBuilder out) {
		if(status == null) {
			return ERR_PARAM;
		}
		advance(System.currentTimeMillis());
		status.setIntvalue(wanStatus(System.currentTimeMillis()));
		if(out != null) {
			reply(out, object("wan_status", String.valueOf(status.getIntvalue())));
		}
		return OK;
	}

	/** 0 while detecting, 2 no cable, else 3: the line offers DHCP. */
	static synchronized int detectWanType(DUTUtilInteger type, StringBuilder out) {
		if(type == null) {
			return ERR_PARAM;
		}
		long now = System.currentTimeMillis();
		advance(now);
		type.setIntvalue(now < wanDetectDoneAt ? 0 : WAN_CABLE_PLUGGED ? 3 : 2);
		if(out != null) {
			reply(out, object("wan_type", String.valueOf(type.getIntvalue())));
		}
		return OK;
	}

	/** Address, gateway, mask and DNS servers of the WAN link; all 0 without a link. */
	static synchronized int wanIpConfig(DUTUtilLong ip, DUTUtilLong gateway, DUTUtilLong mask, DUTUtilLong dns1, DUTUtilLong dns2) {
		if(ip == null || gateway == null || mask == null || dns1 == null || dns2 == null) {
			return ERR_PARAM;
		}
		String[] values = {"0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0"};
		if(wanStatus(System.currentTimeMillis()) == 4) {
			if(nv("wan0_proto").equals("static")) {
				values = new String[] {nv("wan0_ipaddr"), nv("wan0_gateway"), nv("wan0_netmask"), nv("wan0_dns1"), nv("wan0_dns2")};
			} else {
				String router = subnetAddress(UPSTREAM_ROUTER_HOST);
				values = new String[] {address(), router, NET_MASK, router, ""};
			}
		}
		ip.setLongvalue(Math.max(0, toNumber(values[0])));
		gateway.setLongvalue(Math.max(0, toNumber(values[1])));
		mask.setLongvalue(Math.max(0, toNumber(values[2])));
		dns1.setLongvalue(Math.max(0, toNumber(values[3])));
		dns2.setLongvalue(Math.max(0, toNumber(values[4])));
		return OK;
	}

	static synchronized int linkInternet(StringBuilder out) {
		advance(System.currentTimeMillis());
		return reply(out, object("link_internet", uplinkLinked() ? "1" : "0"));
	}

	// ---------------------------------------------------------------- site survey

	static synchronized int startApScan() {
		scanResultsReady = false;
		scanDoneAt = System.currentTimeMillis() + AP_SCAN_MS;
		return OK;
	}

	/** The last scan's networks; an empty list until a scan has finished. */
	static synchronized int apList(StringBuilder out) {
		advance(System.currentTimeMillis());
		JSONArray networks = new JSONArray();
		if(scanResultsReady) {
			for(int i = 0; i < PARENT_NETWORKS.length; ++i) {
				ParentNetwork network = PARENT_NETWORKS[i];
				networks.put(object("SSID", encode(network.ssid), "MACAddress", network.bssid,
						"RSSI", String.valueOf(network.rssi), "Band", SCAN_BANDS[network.unit],
						"Channel", network.channel, "Authentication", network.authentication,
						"Encryption", network.encryption, "WirelessMode", network.wirelessMode));
			}
		}
		return reply(out, object("get_ap_info", networks));
	}

	static synchronized void scanResults(ArrayList<SCANRESULT_INFO> out) {
		scanResultsReady = true;
		for(int i = 0; i < PARENT_NETWORKS.length; ++i) {
			SCANRESULT_INFO info = new SCANRESULT_INFO();
			info.ssid = encode(PARENT_NETWORKS[i].ssid);
			info.bssid = PARENT_NETWORKS[i].bssid;
			info.singal = PARENT_NETWORKS[i].rssi;
			out.add(info);
		}
	}
}

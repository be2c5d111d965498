/*
 * Tracks one networked device and drives it through a DUTUtil instance: sign-in, capability and
 * status queries, settings changes, reboot and firmware live update. Each operation takes an
 * ExtenderSession, records its call name and DUTUtil return codes with addParam, calls start, and
 * ends by committing a result code. The live update is the exception, because it commits twice.
 * Query results land in the public fields and history lists, which later calls and signIn read
 * back; apiLevel and connectionState gate most requests. The InThread variants post the same
 * methods onto a per-device HandlerThread, so initUtil and startWorker must run before them.
 */
package app.extender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.valvibex.DUTUtil.APP_GET_INFO;
import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUTUtilInteger;
import com.valvibex.DUTUtil.PKT_GET_INFO;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterDevice {

	/**
	 * Stays null until initUtil runs. Every device operation uses it directly, and
	 * setAuthAccountInThread also synchronizes on it, so initUtil must come first.
	 */
	private DUTUtil dutUtil = null;
	/**
	 * host, port and protocol are what signIn uses for the socket probe, RT_getInfo and
	 * hostAddress. reboot and the live update ping host while they wait for the device to come
	 * back.
	 */
	public String host = "";
	public int port = 0;
	public int protocol = 0;
	public boolean sslEnabled = false;
	/**
	 * Empty means the device has not been probed yet. signIn opens its test socket only while this
	 * is empty and then sets it to Online or Offline. restoreFactoryDefault resets it to Offline.
	 */
	public String status = "";
	public String discoverySource = "";
	/**
	 * Every operation except signIn commits -1001 and returns false unless this is exactly
	 * Connected. signIn, reboot, restoreFactoryDefault and the live update write the other texts:
	 * Auth failed, Need captcha, Login lock, Failed, Restarting and Disconnected.
	 */
	public String connectionState = "";
	public String name = "";
	public String type = "";
	public String nickname = "";
	public String hostString = "";
	public int hostPort = 0;
	public String hostProtocol = "";
	/**
	 * signIn needs both of these to be non-empty before it contacts the device. changeLoginAccount
	 * and setAuthAccount replace them only after the device returns 0.
	 */
	public String username = "";
	public String password = "";
	public String productId = "";
	/**
	 * Names the worker thread in startWorker and is passed to RT_getInfo. signIn rejects a device
	 * that reports a non-empty MAC different from this one, ignoring case.
	 */
	public String macAddress = "";
	public String firmwareVersion = "";
	public String ssid = "";
	public long ipAddress;
	public String netMask;
	public String printerInfo = "";
	public String wanIpAddress = "";
	public String webdavIsNotDefault = "";
	public String enableWebDav = "";

	public String enableAae = "";

	public String aaeDeviceId= "";

	/**
	 * Decimal text written by getAiHomeApiLevel. Operations parse it to an int and treat empty as
	 * -1. When the value is below their minimum (1, 2, 8 or 20 depending on the call), they commit
	 * -1002 and return true.
	 */
	public String apiLevel = "";

	/**
	 * Written by getVendorModel, or forced to 1 for RP- and WMP- products in signIn, and parsed as
	 * a number by signIn. There -1 fails, 0 fails with -1003, and an empty or non-numeric value
	 * counts as 1.
	 */
	public String modelName = "";
	public boolean autoReconnect = false;
	public boolean httpsSupport = false;
	public boolean bwdpiSupport = false;
	public boolean powerSupport = false;
	public boolean liveUpdateSupport = false;
	public boolean usbSupport = false;
	public boolean mediaSupport = false;
	/**
	 * These two default to true, unlike the other capability flags. getRcSupport overwrites a flag
	 * only when its key is present, so when the key is absent these defaults remain.
	 */
	public boolean nomediaSupport = true;
	public boolean noftpSupport = true;
	public boolean usericonSupport = false;
	public boolean utf8SsidSupport = false;
	public boolean wpa3Support = false;
	public boolean chpassSupport = false;
	/**
	 * getRcSupport raises these to at least 20 and 16. setAuthAccount cuts the current username
	 * and password to these lengths when the p_Setting value reads 0.
	 */
	public int maxLenHttpName = 0;
	public int maxLenHttpPasswd = 0;
	/**
	 * Copied from RT_getOperationMode only when the device reports a value from 0 to 5. Any other
	 * value leaves the previous mode in place.
	 */
	public int operationMode = 0;
	public boolean busy = false;

	public String wanGateway = "";
	public String wanDns = "";
	public String lanIp = "";
	public String lanMask = "";
	public String wanMask = "";
	public String dhcpStart = "";
	public String dhcpEnd = "";
	public String wirelessMac = "";
	public String country = "";
	public String timezone = "";
	public String uiLanguage = "";
	public String buildDate = "";
	public String kernelVersion = "";
	public String hostname = "";
	public String modelAlias = "";

	// Remote-access settings, only saved and loaded with the device list
	public boolean remoteConnectionEnabled = false;
	public String remoteConnectionHostname = "";
	public String remoteConnectionPort = "";
	public String remoteConnectionProtocol = "";
	public String routerAuthenticationMethod = "";
	public String routerAuthenticationHttpsPort = "";
	public String routerHttpWANAccessEnabled = "";
	public String routerHttpWANAccessMethod = "";
	public String routerHttpWANAccessHttpPort = "";
	public String routerHttpWANAccessHttpsPort = "";
	public String routerDdnsEnabled = "";
	public String routerDdnsHostname = "";
	public String routerDdnsServiceProvider = "";

	/**
	 * Fallback interval for getSystemStatus when no time has passed since lastSampleTime.
	 * Otherwise the real gap between samples is used.
	 */
	public long refreshIntervalMs = 2000;
	/**
	 * Millisecond time of the previous getSystemStatus sample. Starting at 0 makes the first gap
	 * huge, but every first rate is still 0 because every previous byte counter is also 0.
	 */
	public Long lastSampleTime = 0L;
	/**
	 * getSystemStatus appends to this before parsing the reply. If a parse then fails, this list
	 * can hold more entries than the history lists.
	 */
	public ArrayList sampleTimes = new ArrayList();
	public int cpuCount = 0;
	/**
	 * Cumulative counters from the previous sample. getSystemStatus subtracts them from the new
	 * counters to get the busy share since then.
	 */
	public Long prevCpuTotal = 0L;
	public Long prevCpuUsage = 0L;
	public Long prevCpu2Total = 0L;
	public Long prevCpu2Usage = 0L;
	public Long memTotal = 0L;
	public Long memUsed = 0L;

	/**
	 * Each successful getSystemStatus sample appends one percentage to each of these lists.
	 * Nothing in this class trims them, so they grow with every sample.
	 */
	public ArrayList cpu1UsageHistory = new ArrayList();
	public ArrayList cpu2UsageHistory = new ArrayList();
	public ArrayList memUsageHistory = new ArrayList();

	/**
	 * Previous raw byte counters. A rate is computed only once the previous value is above 0, so
	 * the first sample of each interface, or a counter that read 0, yields rate 0.
	 */
	public Long prevInternetRx = 0L;
	public Long prevInternetTx = 0L;
    public Long internetRxRate = 0L;
    public Long internetTxRate = 0L;
    public ArrayList internetRxHistory = new ArrayList();
    public ArrayList internetTxHistory = new ArrayList();
    public ArrayList internetRxRateHistory = new ArrayList();
    public ArrayList internetTxRateHistory = new ArrayList();

    public Long prevWiredRx = 0L;
    public Long prevWiredTx = 0L;
    public Long wiredRxRate = 0L;
    public Long wiredTxRate = 0L;
    public ArrayList wiredRxHistory = new ArrayList();
    public ArrayList wiredTxHistory = new ArrayList();
    public ArrayList wiredRxRateHistory = new ArrayList();
    public ArrayList wiredTxRateHistory = new ArrayList();

    public Long prevWifi0Rx = 0L;
    public Long prevWifi0Tx = 0L;
    public Long wifi0RxRate = 0L;
    public Long wifi0TxRate = 0L;
    public ArrayList wifi0RxHistory = new ArrayList();
    public ArrayList wifi0TxHistory = new ArrayList();
    public ArrayList wifi0RxRateHistory = new ArrayList();
    public ArrayList wifi0TxRateHistory = new ArrayList();

    public Long prevWifi1Rx = 0L;
    public Long prevWifi1Tx = 0L;
    public Long wifi1RxRate = 0L;
    public Long wifi1TxRate = 0L;
    public ArrayList wifi1RxHistory = new ArrayList();
    public ArrayList wifi1TxHistory = new ArrayList();
    public ArrayList wifi1RxRateHistory = new ArrayList();
    public ArrayList wifi1TxRateHistory = new ArrayList();

    public Long prevWifi2Rx = 0L;
    public Long prevWifi2Tx = 0L;
    public Long wifi2RxRate = 0L;
    public Long wifi2TxRate = 0L;
    public ArrayList wifi2RxHistory = new ArrayList();
    public ArrayList wifi2TxHistory = new ArrayList();
    public ArrayList wifi2RxRateHistory = new ArrayList();
    public ArrayList wifi2TxRateHistory = new ArrayList();

    /**
     * clientCount is the length of maclist. wirelessClientCount counts the MACs from maclist found
     * in any of the three station lists. Both are set only when the reply carries a maclist.
     */
    public int clientCount = 0;
    public int wirelessClientCount = 0;
    /**
     * ClientEntry objects that getClientList clears and rebuilds on each successful read, then
     * sorts with clientComparator.
     */
    public ArrayList clients = new ArrayList();

    /**
     * Raw reply of the last parsable RT_getWirelessConfig, stored before the band scan.
     */
    public String wirelessConfigJson = "";
    /**
     * One ClientInfo per local band. Both getWirelessConfig and getRepeaterConfig write it (the
     * latter when its reply has wl), so whichever ran last decides what setRepeaterConfig sends.
     */
    public ArrayList wirelessEntries = new ArrayList();
    /**
     * Highest band index seen by getWirelessConfig, including disabled bands: 0, 1 or 2. Above 1,
     * the 5 GHz titles carry their band number.
     */
    public int maxWirelessBand = 0;
    /**
     * Set only from enabled radios. Unit 0 sets has2gRadio, unit 1 has5gLow and unit 2 has5gHigh,
     * and either 5 GHz flag sets has5gRadio.
     */
    public boolean has2gRadio = false;
    public boolean has5gRadio = false;
    public boolean has5gLow = false;
    public boolean has5gHigh = false;
    /**
     * Uplink settings per band from getRepeaterConfig. setRepeaterConfig pairs them with
     * wirelessEntries by exact band string.
     */
    public ArrayList repeaterWlcEntries = new ArrayList();

    public String wirelessRate2g = "";
    public String wirelessRate5g = "";
    public String wirelessRate5g2 = "";

    /**
     * Taken from the first element of the plc_PhyRate array only. Each successful read appends the
     * two rates to the histories.
     */
    public String plcMac = "";
    public Long plcRxRate = 0L;
    public Long plcTxRate = 0L;
    public ArrayList plcRxHistory = new ArrayList();
    public ArrayList plcTxHistory = new ArrayList();

    /**
     * Numeric progress of the live update. getFirmwareLiveUpdateInfo uses 1, 2, 3 and -1.
     * startFirmwareLiveUpdate uses 11, 12, 13 and -11.
     */
    public int liveUpdateState = 0;
    /**
     * Raw strings copied from the live-update result JSON. A key absent from the reply becomes
     * empty, so comparisons against 1 or 0 fail for it.
     */
    public String websStateUpdate = "";
    public String websStateFlag = "";
    public String websStateError = "";
    public String websStateInfo = "";
    public String websStateUpgrade = "";
    public String websStateErrorMsg = "";

    /**
     * TimestampedRecord entries appended on sign-in, sign-in failure, reboot, factory reset and a
     * flagged update. The live update rewrites the state of existing entries in place, walking
     * from newest to oldest.
     */
    public ArrayList operationLog = new ArrayList();
    public int eventCounter = 0;

    public String territoryCode = "";
    /**
     * Makes repeated startWorker or stopWorker calls return true without doing anything. It is
     * cleared together with workerHandler and workerThread.
     */
    public boolean workerStarted = false;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * Every session queued by an InThread method is added here before its task is posted. This
     * class only ever adds to it.
     */
    public ArrayList pendingRequests = new ArrayList();
    /**
     * Built in the constructor and used to sort clients in getClientList.
     */
    Comparator clientComparator;

	/**
	 * Reassigns the defaults the field initializers already set and builds clientComparator. The
	 * lists, host, credentials and dutUtil keep their initializer values, so initUtil is still
	 * needed before any device call.
	 */
	public RouterDevice() {


		ipAddress = 0L;
		netMask = "";
		printerInfo = "";
		wanIpAddress = "";
		webdavIsNotDefault = "";
		enableWebDav = "";

		enableAae = "";

		aaeDeviceId= "";

		apiLevel = "";

		modelName = "";
		autoReconnect = false;
		httpsSupport = false;
		bwdpiSupport = false;
		powerSupport = false;
		liveUpdateSupport = false;
		usbSupport = false;
		mediaSupport = false;
		nomediaSupport = true;
		noftpSupport = true;
		usericonSupport = false;
		utf8SsidSupport = false;
		wpa3Support = false;
		chpassSupport = false;
		maxLenHttpName = 0;
		maxLenHttpPasswd = 0;
		operationMode = 0;
		busy = false;

		wanGateway = "";
		wanDns = "";
		lanIp = "";
		lanMask = "";
		wanMask = "";
		dhcpStart = "";
		dhcpEnd = "";
		wirelessMac = "";
		country = "";
		timezone = "";
		uiLanguage = "";
		buildDate = "";
		kernelVersion = "";
		hostname = "";
		modelAlias = "";

		refreshIntervalMs = 2000;
		lastSampleTime = 0L;
		cpuCount = 0;
		prevCpuTotal = 0L;
		prevCpuUsage = 0L;
		prevCpu2Total = 0L;
		prevCpu2Usage = 0L;
		memTotal = 0L;
		memUsed = 0L;

		internetRxRate = 0L;
		internetTxRate = 0L;

		wiredRxRate = 0L;
		wiredTxRate = 0L;

		wifi0RxRate = 0L;
		wifi0TxRate = 0L;

		wifi1RxRate = 0L;
		wifi1TxRate = 0L;

		wifi2RxRate = 0L;
		wifi2TxRate = 0L;

		clientCount = 0;
		wirelessClientCount = 0;

		wirelessConfigJson = "";
		maxWirelessBand = 0;
		has2gRadio = false;
		has5gRadio = false;
		has5gLow = false;
		has5gHigh = false;

		wirelessRate2g = "";
		wirelessRate5g = "";
		wirelessRate5g2 = "";

		plcMac = "";
		plcRxRate = 0L;
		plcTxRate = 0L;

		liveUpdateState = 0;
		websStateUpdate = "";
		websStateFlag = "";
		websStateError = "";
		websStateInfo = "";
		websStateUpgrade = "";
		websStateErrorMsg = "";

		eventCounter = 0;

		territoryCode = "";
		workerStarted = false;
		workerThread = null;
		workerHandler = null;
		// A raw Comparator whose compare casts both arguments. The clients list must therefore
		// hold only ClientEntry objects, or the sort throws ClassCastException.
		clientComparator = new Comparator() {
			// Orders clients by their IP value, comparing the lowest byte first
			public int compareEntries(ClientEntry clientEntry0, ClientEntry clientEntry1) {
				long first = clientEntry0.ipValue;
				long second = clientEntry1.ipValue;

				// Example: for ipValue 0x0A000001 against 0x0B000002, the low bytes 1 < 2 give -1
				// without looking higher. For 0x0B000001 against 0x0A000001, the lower three bytes
				// tie and the top bytes 0x0B > 0x0A give 1.
				if ((first & 255) < (second & 255)) {
					return -1;
				}

				if ((first & 255) > (second & 255)) {
					return 1;
				}

				if (((first >> 8) & 255) < ((second >> 8) & 255)) {
					return -1;
				}
				if (((first >> 8) & 255) > ((second >> 8) & 255)) {
					return 1;
				}

				if (((first >> 16) & 255) < ((second >> 16) & 255)) {
					return -1;
				}

				if (((first >> 16) & 255) > ((second >> 16) & 255)) {
					return 1;
				}

				// The top byte decides only when the lower three bytes tie. Bits above the low 32
				// are never compared, and equal low 32 bits return 0.
				if (((first >> 24) & 255) < ((second >> 24) & 255)) {
					return -1;
				}

				if (((first >> 24) & 255) > ((second >> 24) & 255)) {
					return 1;
				}

				return 0;
			}

			@Override
			public int compare(Object obj1, Object obj2) {
				return compareEntries((ClientEntry) obj1, (ClientEntry) obj2);
			}
		};
	}

/**
 * Changes the login account through RT_setAuthChangeLoginAccount on devices at api level 20 or
 * more. jsonobj supplies username and password, and optionally current_password. The stored
 * credentials change only when the device returns 0. In the shown code it runs only from
 * setAuthAccountInThread, under the dutUtil lock.
 */
private boolean setAuthAccount(ExtenderSession session, JSONObject jsonobj) {
	int apiLevelInt;
	session.addParam("SetAuthAccount", "");
	session.start();
	if(!this.connectionState.equals("Connected")) {
		session.commit(2, -1001);
		return false;
	}
	// An empty apiLevel becomes -1 and leads to the skip branch. The same parse-and-gate pattern
	// opens almost every operation below. The parse sits outside any try, so it expects the
	// integer text that getAiHomeApiLevel writes.
	if(this.apiLevel.length() > 0) {
		apiLevelInt = Integer.parseInt(this.apiLevel);
	} else {
		apiLevelInt = -1;
	}

	if(apiLevelInt >= 20) {
		try {
			if(jsonobj == null){
				session.addParam("skip", "Data is null");
				session.commit(2, -2);
				return false;
			}
			String current_username = this.username;
			String storedPassword = this.password;
			// current_password falls back to the stored password when the caller omits it. A
			// missing username or password becomes empty and is sent to the device as empty.
			String currentPassword = jsonobj.optString("current_password", storedPassword);
			String _username = jsonobj.optString("username", "");
			String _password = jsonobj.optString("password", "");
			String setting = "";
			// Any failure to read or parse p_Setting is caught and leaves setting empty. An empty
			// setting takes the untruncated branch below.
			String ret = getNvram("p_Setting");
			try {
				JSONObject j = new JSONObject(ret);
				setting = j.optString("p_Setting", "");
				Log.d("ASDevice", "p_Setting : " + setting);
			} catch (Exception e) {
				Log.d("ASDevice", "Parse p_Setting exception");
			}
			if (setting.equals("0")) {
				// Cut the current credentials to the lengths the device accepts
				int http_name = Math.max(this.maxLenHttpName, 20);
				int http_pass = Math.max(this.maxLenHttpPasswd, 16);

				String truncatedUsername = current_username.substring(0, current_username.length() > http_name ? http_name : current_username.length());
				String truncatedPassword = currentPassword.substring(0, currentPassword.length() > http_pass ? http_pass : currentPassword.length());

				int result = dutUtil.RT_setAuthChangeLoginAccount(truncatedUsername, truncatedPassword, _username, _password, 0);
				session.addParam("RT_setAuthChangeLoginAccount", String.valueOf(result));
				if (result != 0) {
					session.addParam("Error message", DUTUtil.strError(result));
					session.commit(2, -1);
					return false;
				}
			} else {
			// Any p_Setting value other than 0, including empty, sends the current credentials at
			// full length.
			int result = dutUtil.RT_setAuthChangeLoginAccount(current_username, currentPassword, _username, _password, 0);
			session.addParam("RT_setAuthChangeLoginAccount", String.valueOf(result));
			if (result != 0) {
				session.addParam("Error message", DUTUtil.strError(result));
				session.commit(2, -1);
				return false;
			}
			}
			// Reached only when the chosen branch got 0 from the device. Later signIn calls
			// authorize with these new values.
			this.username = _username;
			this.password = _password;
		}catch(Exception e){
			Log.d("ASDevice", "setAuthAccount exception", e);
			session.commit(2, -2);
			return false;
		}
		session.commit(2, 1);
		return true;
	} else {
		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}
}

/**
 * Sends new credentials with RT_changeLoginAccount on api level 1 or more. On a 0 result it stores
 * them so the next signIn uses them. A device error is logged, and its message goes into the
 * session before -1 is committed.
 */
private boolean changeLoginAccount(ExtenderSession session, String newUsername, String newPassword) {
	int apiLevelInt;
	session.addParam("setUserACPWD", "");
	session.start();
	if(!this.connectionState.equals("Connected")) {
		session.commit(2, -1001);
		return false;
	}
	if(this.apiLevel.length() > 0) {
		apiLevelInt = Integer.parseInt(this.apiLevel);
	} else {
		apiLevelInt = -1;
	}

	if(apiLevelInt >= 1) {
		int result = this.dutUtil.RT_changeLoginAccount(newUsername, newPassword);
		session.addParam("RT_changeLoginAccount", String.valueOf(result));
		if(result != 0) {
			String error = DUTUtil.strError(result);
			LogHelper.logMessage("ASDevice", "RT_changeLoginAccount = " + error);
			session.addParam("Error message", error);
			session.commit(2, -1);
			return false;
		} else {
			this.username = newUsername;
			this.password = newPassword;
			session.commit(2, 1);
			return true;
		}
	} else {
		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}
}

	/**
	 * Asks the device to restore factory defaults. On success the device is marked Offline and
	 * Disconnected and a state-2 record is logged. Every later operation then commits -1001 until
	 * signIn connects again. Unlike reboot, this does not wait for the device to return.
	 */
	public boolean restoreFactoryDefault(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("restoreFactoryDefault", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			int result = this.dutUtil.RT_factoryDefault();
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_factoryDefault = " + result);
				LogHelper.logMessage("ASDevice", "RT_factoryDefault = " + error);
				session.addParam("RT_factoryDefault", String.valueOf(result));
				session.commit(2, -1);
				return false;
			} else {
				session.addParam("RT_factoryDefault", String.valueOf(result));
				this.status = "Offline";
				this.connectionState = "Disconnected";
				TimestampedRecord record = new TimestampedRecord();
				record.label = "";
				record.state = 2;
				this.operationLog.add(record);
				session.commit(2, 1);
				return true;
			}
		} else {
			session.addParam("skip", String.valueOf(apiLevelInt));
			session.commit(2, -1002);
			return true;
		}
	}

	/**
	 * Queues restoreFactoryDefault on the worker and returns at once. The session is tagged with
	 * name and added to pendingRequests before posting. false means nothing was queued, either
	 * because no worker runs or because the session is null.
	 */
	public boolean restoreFactoryDefaultInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("restoreFactoryDefaultInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.restoreFactoryDefault(session);
				}
			});
			return true;
		}
	}

	/**
	 * Creates its own session, queues it and returns it at once so the caller can follow the
	 * outcome. null means no worker is running. The posted task holds the dutUtil monitor while
	 * setAuthAccount runs.
	 */
	public ExtenderSession setAuthAccountInThread(final JSONObject object) {
		if(this.workerHandler == null) {
			return null;
		} else {
			final ExtenderSession session = new ExtenderSession();
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("setAuthAccountInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (dutUtil) {
						setAuthAccount(session, object);
					}
				}
			});
			return session;
		}
	}

	/**
	 * Runs a firmware upgrade end to end on the calling thread. It starts the upgrade, then polls
	 * RT_liveUpdate_CheckResult once a second for up to 120 tries until the upgrade flag reads 1.
	 * After that it sleeps 60 s and pings the host for up to 120 more rounds. It blocks for
	 * minutes, which is why startFirmwareLiveUpdateInThread exists. Progress is mirrored in
	 * liveUpdateState and in operationLog record states.
	 */
	public boolean startFirmwareLiveUpdate(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("setFirmwareLiveUpdateStart", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			// Any record left at 11 by getFirmwareLiveUpdateInfo moves to 12, which is the state
			// the failure and success paths below look for.
			this.liveUpdateState = 11;
			for(int i = this.operationLog.size() - 1; i >= 0; --i) {
				TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
				if(record.state == 11) {
					record.state = 12;
				}
			}

			// Success is committed before the upgrade call, so a session observer sees 1 first.
			// Every later exit commits again with the final code.
			session.commit(2, 1);
			int upgradeResult = this.dutUtil.RT_liveUpdate_DoUpgrade();
			if(upgradeResult == 0) {
				session.addParam("RT_liveUpdate_DoUpgrade", String.valueOf(upgradeResult));
				int attempt = 0;
				// Each pass sleeps 1 s first, so polling lasts at most about 120 s. A pass whose
				// upgrade flag is not 1 counts one attempt and loops again.
				while(attempt < 120) {
					try {
						Thread.sleep(1000);
					}
					catch(Exception e) {
					}

					StringBuilder responseBuilder = new StringBuilder();
					int checkResult = this.dutUtil.RT_liveUpdate_CheckResult(responseBuilder);
					if(checkResult != 0) {
						String error = DUTUtil.strError(checkResult);
						LogHelper.logMessage("ASDevice", "RT_liveUpdate_CheckResult = " + checkResult);
						LogHelper.logMessage("ASDevice", "RT_liveUpdate_CheckResult = " + error);
						this.liveUpdateState = -11;
						for(int i = this.operationLog.size() - 1; i >= 0; --i) {
							TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
							if(record.state == 12) {
								record.state = 15;
							}
						}

						session.addParam("RT_liveUpdate_CheckResult", String.valueOf(checkResult));
						session.commit(2, -1);
						return false;
					}

					session.addParam("RT_liveUpdate_CheckResult", String.valueOf(checkResult));
					try {
						String response = responseBuilder.toString();
						JSONObject liveUpdateCheckJson = new JSONObject(response);

						this.websStateUpdate = liveUpdateCheckJson.has("webs_state_update") ? liveUpdateCheckJson.getString("webs_state_update") : "";
						this.websStateFlag = liveUpdateCheckJson.has("webs_state_flag") ? liveUpdateCheckJson.getString("webs_state_flag") : "";
						this.websStateError = liveUpdateCheckJson.has("webs_state_error") ? liveUpdateCheckJson.getString("webs_state_error") : "";
						this.websStateInfo = liveUpdateCheckJson.has("webs_state_info") ? liveUpdateCheckJson.getString("webs_state_info") : "";
						this.websStateUpgrade = liveUpdateCheckJson.has("webs_state_upgrade") ? liveUpdateCheckJson.getString("webs_state_upgrade") : "";
						this.websStateErrorMsg = liveUpdateCheckJson.has("webs_state_error_msg") ? liveUpdateCheckJson.getString("webs_state_error_msg") : "";

						LogHelper.logMessage("ASDevice", "webs_state_upgrade = " + this.websStateUpgrade);
						// Only an upgrade flag of 1 gets past this check. The error field is
						// examined only afterwards, so a reply with flag 1 and a non-zero error
						// still fails.
						if(!this.websStateUpgrade.equalsIgnoreCase("1")) {
							++attempt;
							continue;
						}
					}
					catch(Exception e) {
						this.liveUpdateState = -11;
						for(int i = this.operationLog.size() - 1; i >= 0; --i) {
							TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
							if(record.state == 12) {
								record.state = 15;
							}
						}

						LogHelper.logMessage("ASDevice", "setFirmwareLiveUpdateStart exception");
						e.printStackTrace();
						session.commit(2, -2);
						return false;
					}

					// Any webs_state_error other than 0, including an empty one from an absent
					// key, fails the update and moves records at 12 to 15.
					if(!this.websStateError.equalsIgnoreCase("0")) {
						this.liveUpdateState = -11;
						for(int i = this.operationLog.size() - 1; i >= 0; --i) {
							TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
							if(record.state == 12) {
								record.state = 15;
							}
						}

						session.commit(2, -1);
						return false;
					}

					// The polling phase ends well: the state becomes 12, records at 12 move to 13,
					// and break leaves the loop.
					this.liveUpdateState = 12;
					for(int i = this.operationLog.size() - 1; i >= 0; --i) {
						TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
						if(record.state == 12) {
							record.state = 13;
						}
					}

					break;
				}

				// A state still at 11 means all 120 polls passed without the flag reaching 1. That
				// is committed as -1 with the same record change as the other failures.
				if(this.liveUpdateState == 11) {
					this.liveUpdateState = -11;
					for(int i = this.operationLog.size() - 1; i >= 0; --i) {
						TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
						if(record.state == 12) {
							record.state = 15;
						}
					}

					session.commit(2, -1);
					return false;
				}

				// Waits 60 s, then needs more than 5 successful pings (six in total, not
				// necessarily in a row) within 120 one-second rounds before it asks the engine to
				// rediscover devices.
				int reachableCount = 0;
				this.connectionState = "Restarting";
				try {
					Thread.sleep(60000);
				}
				catch(Exception e) {
				}

				int waitCount = 0;
				while(waitCount < 120) {
					try {
						Thread.sleep(1000);
					}
					catch(Exception e) {
					}

					if(ExtenderEngine.getInstance().ping(this.host)) {
						++reachableCount;
					}

					if(reachableCount > 5) {
						ExtenderEngine.getInstance().discoverDevicesAsync(new ExtenderSession());
						break;
					}

					++waitCount;
				}

				// Reached whether or not the device answered the pings. The update is reported
				// finished, records at 13 become 14, and success is committed a second time.
				this.liveUpdateState = 13;
				for(int i = this.operationLog.size() - 1; i >= 0; --i) {
					TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
					if(record.state == 13) {
						record.state = 14;
					}
				}

				session.commit(2, 1);
				return true;
			} else {
				// The upgrade could not start. The state becomes -11 and the failure is committed
				// as -1 with the DUTUtil code.
				String error = DUTUtil.strError(upgradeResult);
				LogHelper.logMessage("ASDevice", "RT_liveUpdate_DoUpgrade = " + upgradeResult);
				LogHelper.logMessage("ASDevice", "RT_liveUpdate_DoUpgrade = " + error);
				this.liveUpdateState = -11;
				for(int i = this.operationLog.size() - 1; i >= 0; --i) {
					TimestampedRecord record = (TimestampedRecord)this.operationLog.get(i);
					if(record.state == 12) {
						record.state = 15;
					}
				}

				session.addParam("RT_liveUpdate_DoUpgrade", String.valueOf(upgradeResult));
				session.commit(2, -1);
				return false;
			}
		} else {
			session.addParam("skip", String.valueOf(apiLevelInt));
			session.commit(2, -1002);
			return true;
		}
	}

	/**
	 * Queues startFirmwareLiveUpdate on the worker. Because that method blocks for minutes, every
	 * task posted after it for this device waits until it ends.
	 */
	public boolean startFirmwareLiveUpdateInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("setFirmwareLiveUpdateStartInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.startFirmwareLiveUpdate(session);
				}
			});
			return true;
		}
	}

	/**
	 * Pushes each local band in wirelessEntries to the device with one RT_setRepeaterConfig call,
	 * on api level 8 or more. Each call's JSON always carries the wl_ fields. It adds the wlc_
	 * fields when repeaterWlcEntries has a same-band entry with a non-empty SSID. The loop stops
	 * at the first non-zero result, so earlier bands stay applied. An empty wirelessEntries sends
	 * nothing and still commits success.
	 */
	public boolean setRepeaterConfig(ExtenderSession session) {
		session.addParam("setRepeaterConfig", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}

		int apiLevelInt;
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 8) {
			try {
				for(int i = 0; i < this.wirelessEntries.size(); ++i) {
					JSONObject setRepeaterJson = new JSONObject();
					ClientInfo localSetting = (ClientInfo)this.wirelessEntries.get(i);
					ClientInfo wlcSetting = null;

					// The first wlc entry whose band string equals the local band wins. A band
					// with no match is sent with only its wl_ fields.
					for(int j = 0; j < this.repeaterWlcEntries.size(); ++j) {
						if(((ClientInfo)this.repeaterWlcEntries.get(j)).band.equals(localSetting.band)) {
							wlcSetting = (ClientInfo)this.repeaterWlcEntries.get(j);
							break;
						}
					}

					if(wlcSetting != null && wlcSetting.ssid.length() > 0) {
						setRepeaterJson.put("wlc_band", wlcSetting.band);
						setRepeaterJson.put("wlc_ssid", wlcSetting.ssid);
						setRepeaterJson.put("wlc_auth_mode", wlcSetting.authMode);
						setRepeaterJson.put("wlc_crypto", wlcSetting.crypto);
						setRepeaterJson.put("wlc_wpa_psk", wlcSetting.wpaPsk);
					}

					setRepeaterJson.put("wl_band", localSetting.band);
					setRepeaterJson.put("wl_band_name", localSetting.bandName);
					setRepeaterJson.put("wl_ssid", localSetting.ssid);
					setRepeaterJson.put("wl_auth_mode_x", localSetting.authMode);
					setRepeaterJson.put("wl_crypto", localSetting.crypto);
					setRepeaterJson.put("wl_wpa_psk", localSetting.wpaPsk);

					String config = setRepeaterJson.toString();
					int result = this.dutUtil.RT_setRepeaterConfig(config);
					if (result != 0) {
						String error = DUTUtil.strError(result);
						LogHelper.logMessage("ASDevice", "RT_setRepeaterConfig = " + result);
						LogHelper.logMessage("ASDevice", "RT_setRepeaterConfig = " + error);
						session.addParam("RT_setRepeaterConfig", String.valueOf(result));
						session.commit(2, -1);
						return false;
					}

					session.addParam("RT_setRepeaterConfig", String.valueOf(result));
				}
			}
			catch(Exception e) {
				LogHelper.logMessage("ASDevice", "setRepeaterConfig exception");
				e.printStackTrace();
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;
		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * setRepeaterConfig reads wirelessEntries and repeaterWlcEntries when the task runs, not when
	 * it is queued.
	 */
	public boolean setRepeaterConfigInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("setRepeaterConfigInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.setRepeaterConfig(session);
				}
			});
			return true;
		}
	}

	/**
	 * The new username and password are captured as given. changeLoginAccount stores them only
	 * after the device accepts them.
	 */
	public boolean changeLoginAccountInThread(final ExtenderSession session, final String newUsername, final String newPassword) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("setUserACPWDInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.changeLoginAccount(session, newUsername, newPassword);
				}
			});
			return true;
		}
	}

	/**
	 * Connects and authorizes against the device, then loads its state. The reachability probe and
	 * the RT_getInfo MAC check come before hostAddress and authorization. apiLevel must be read
	 * before the follow-up getters, because each getter gates itself on it. The getters run with
	 * throwaway sessions, so their failures never change this method's result.
	 */
	public boolean signIn(ExtenderSession session) {
		session.addParam("signIn", "");
		session.start();
		// The TCP probe, with a 1 s timeout, runs only while status is empty. Once status reads
		// Online or Offline it is not rechecked here, and sign-in goes on even when it reads
		// Offline.
		if(this.status.equals("")) {
			try (Socket sock = new Socket()) {
				InetSocketAddress sock_add = new InetSocketAddress(this.host, this.port);
				sock.connect(sock_add, 1000);
				this.status = "Online";
			} catch (Exception e) {
				this.status = "Offline";
				LogHelper.logMessage("ASDevice", "The device is offline.");
				session.commit(2, -1);
				return false;
			}
		}

		// An already connected device returns success without being contacted again.
		if(this.connectionState.equals("Connected")) {
			session.commit(2, 1);
			return true;
		}

		if(this.username.length() != 0 && this.password.length() != 0) {
			String theProductID;
			String theMacAddress;
			APP_GET_INFO infoObject = new APP_GET_INFO();
			int result = DUTUtil.RT_getInfo(this.host, this.port, this.protocol, 3, this.macAddress, infoObject);
			session.addParam("RT_getInfo", String.valueOf(result));
			// Only -71 stops the sign-in here. Any other non-zero RT_getInfo result skips the MAC
			// check and carries on to hostAddress.
			if(result != 0) {
				switch (result) {
					case -71: {
						session.addParam("RT_getInfo", String.valueOf(result));
						session.commit(2, -1);
						return false;
					}
				}
			} else {
				PKT_GET_INFO pktGetInfoObject = infoObject.DutPktGetInfo;
				theProductID = pktGetInfoObject.ProductID;
				if(theProductID == null) {
					theProductID = "";
				}
				theMacAddress = pktGetInfoObject.MacAddress;
				if(theMacAddress == null) {
					theMacAddress = "";
				}
				LogHelper.logMessage("ASDevice", "theProductID = " + theProductID);
				LogHelper.logMessage("ASDevice", "theMacAddress = " + theMacAddress);
				// An empty reported MAC is accepted. The case-insensitive compare lets the same
				// address in upper and lower case match.
				if(theMacAddress.length() > 0 && !theMacAddress.equalsIgnoreCase(this.macAddress)){
					LogHelper.logMessage("ASDevice", theMacAddress + " != " + this.macAddress);
					session.addParam("RT_getInfo", String.valueOf(result));
					session.commit(2, -1);
					return false;
				}
			}

			result = this.dutUtil.hostAddress(this.host, this.port, this.protocol);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "hostAddress = " + result);
				LogHelper.logMessage("ASDevice", "hostAddress = " + error);
				session.addParam("hostAddress", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("hostAddress", String.valueOf(result));
			DUTUtilInteger ver = new DUTUtilInteger(0);
			result = this.dutUtil.authorization(this.username, this.password, ver, "");
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "authorization = " + result);
				LogHelper.logMessage("ASDevice", "authorization = " + error);
				// Every authorization failure appends a state-3 record. The return code only picks
				// the connectionState text: -42, -70 and -46 get their own texts, and anything
				// else becomes Failed.
				if(result == -42) {
					this.connectionState = "Auth failed";
					TimestampedRecord record = new TimestampedRecord();
					record.label = "";
					record.state = 3;
					this.operationLog.add(record);
				} else if(result == -70) {
					this.connectionState = "Need captcha";
					TimestampedRecord record = new TimestampedRecord();
					record.label = "";
					record.state = 3;
					this.operationLog.add(record);
				} else if(result == -46) {
					this.connectionState = "Login lock";
					TimestampedRecord record = new TimestampedRecord();
					record.label = "";
					record.state = 3;
					this.operationLog.add(record);
				} else {
					this.connectionState = "Failed";
					TimestampedRecord record = new TimestampedRecord();
					record.label = "";
					record.state = 3;
					this.operationLog.add(record);
				}

				session.addParam("authorization", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("authorization", String.valueOf(result));
			this.connectionState = "Connected";
			TimestampedRecord connectedRecord = new TimestampedRecord();
			connectedRecord.label = "";
			connectedRecord.state = 1;
			this.operationLog.add(connectedRecord);

			// Products whose productId contains RP- or WMP- take a shorter path. modelName is
			// forced to 1, and the getters run only when getAiHomeApiLevel produced a level above
			// 0. This path commits success even when the level could not be read.
			if(this.productId.contains("RP-") || this.productId.contains("WMP-")) {
				getAiHomeApiLevel(new ExtenderSession());
				this.modelName = "1";
				int level = this.apiLevel.length() > 0 ? Integer.parseInt(this.apiLevel) : -1;
				if(level > 0) {
					getRcSupport(new ExtenderSession());
					getOperationMode(new ExtenderSession());
					getWirelessConfig(new ExtenderSession());
					// Runs after getWirelessConfig. When its reply has a wl array, it replaces the
					// wirelessEntries that getWirelessConfig just built.
					getRepeaterConfig(new ExtenderSession());
					getFirmwareInfo(new ExtenderSession());
					getFirmwareLiveUpdateInfo(new ExtenderSession());
					getTerritoryCode(new ExtenderSession());
				}

				session.commit(2, 1);
				return true;
			}

			// For other products, the firmware, api level and model are read first and checked
			// before the remaining state is fetched.
			getFirmwareInfo(new ExtenderSession());
			getAiHomeApiLevel(new ExtenderSession());
			getVendorModel(new ExtenderSession());
			int level = -1;
			if(this.apiLevel.length() > 0) {
				level = Integer.parseInt(this.apiLevel);
			}

			// modelCheck keeps 1 for an empty or non-numeric modelName. Each failure below
			// overwrites connectionState, which was already set to Connected, with Failed, so
			// later operations are refused.
			int modelCheck = 1;
			try {
				if(this.modelName.length() > 0) {
					modelCheck = Integer.parseInt(this.modelName);
				}
			}
			catch(Exception e) {
				modelCheck = 1;
			}

			LogHelper.logMessage("ASDevice", "minAiHomeAPILevel = " + 1);
			LogHelper.logMessage("ASDevice", "apiLevel = " + level);
			if(level < 1) {
				this.connectionState = "Failed";
				LogHelper.logMessage("ASDevice", "apiLevel < minAiHomeAPILevel");
				session.commit(2, -1);
				return false;
			}

			if(modelCheck == -1) {
				this.connectionState = "Failed";
				LogHelper.logMessage("ASDevice", "isVendorModel = -1");
				session.commit(2, -1);
				return false;
			}

			if(modelCheck == 0 && level > 0) {
				this.connectionState = "Failed";
				session.commit(2, -1003);
				return false;
			}

			// Fetched once here with throwaway sessions. The results land only in this object's
			// fields and history lists.
			getRcSupport(new ExtenderSession());
			getOperationMode(new ExtenderSession());
			getWirelessConfig(new ExtenderSession());
			getSystemStatus(new ExtenderSession());
			getClientList(new ExtenderSession());
			getFirmwareLiveUpdateInfo(new ExtenderSession());
			getTerritoryCode(new ExtenderSession());
			session.commit(2, 1);
			return true;
		}

		// Reached when either credential is empty. A state-3 record is logged, and nothing goes to
		// the device beyond the possible reachability probe.
		TimestampedRecord record = new TimestampedRecord();
		record.label = "";
		record.state = 3;
		this.operationLog.add(record);
		LogHelper.logMessage("ASDevice", "The device needs username and password.");
		session.commit(2, -1);
		return false;
	}

	/**
	 * Shared queueing pattern of the InThread methods: false when there is no worker or no
	 * session. Otherwise the session is added to pendingRequests, tagged with the device name and
	 * the call name, and run later on the worker.
	 */
	public boolean signInInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("signInInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.signIn(session);
				}
			});
			return true;
		}
	}

	/**
	 * Starts WPS through RT_startWirelessWPS with a null argument on api level 2 or more. It
	 * returns as soon as the device answers and adds no waiting of its own.
	 */
	public boolean startWps(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("startWPS", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 2) {
			int result = this.dutUtil.RT_startWirelessWPS(null);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_startWirelessWPS = " + result);
				LogHelper.logMessage("ASDevice", "RT_startWirelessWPS = " + error);
				session.addParam("RT_startWirelessWPS", String.valueOf(result));
				session.commit(2, -1);
				return false;
			} else {
				session.addParam("RT_startWirelessWPS", String.valueOf(result));
				session.commit(2, 1);
				return true;
			}
		} else {
			session.addParam("skip", String.valueOf(apiLevelInt));
			session.commit(2, -1002);
			return true;
		}
	}

	/**
	 * true only means the task was posted. The outcome appears in the session once startWps
	 * commits.
	 */
	public boolean startWpsInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("startWPSInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.startWps(session);
				}
			});
			return true;
		}
	}

	/**
	 * Creates a HandlerThread named after macAddress and a Handler on its looper. All InThread
	 * methods post to that handler, so the tasks for one device run one at a time in posting
	 * order. The first message only logs the thread's id, name and priority.
	 */
	public boolean startWorker() {
		if(this.workerStarted) {
			return true;
		}

		this.workerThread = new HandlerThread(this.macAddress);
		HandlerThread handlerThread = this.workerThread;
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1001) {
					int thread_id = workerThread.getThreadId();
					String thread_name = workerThread.getName();
					int thread_prty = workerThread.getPriority();
					LogHelper.logMessage("ASDevice", "worker" + " " + "threadID " + thread_id);
					LogHelper.logMessage("ASDevice", "worker" + " " + "threadName " + thread_name);
					LogHelper.logMessage("ASDevice", "worker" + " " + "priority " + thread_prty);
					LogHelper.logMessage("ASDevice", "worker" + " " + "handleMessage " + msg.what);
				}
			}
		};
		this.workerHandler = handler;
		handler.sendEmptyMessage(1001);
		this.workerStarted = true;
		return true;
	}

	/**
	 * Drops every task still queued, so those sessions are never committed by their operation. It
	 * then quits the looper and interrupts the thread, which cuts short at most one sleep of a
	 * running reboot or live update; their catch blocks ignore it and carry on. Afterwards
	 * InThread methods return false until startWorker runs again.
	 */
	public boolean stopWorker() {
		if(!this.workerStarted) {
			return true;
		}

		if(this.workerHandler != null) {
			this.workerHandler.removeCallbacksAndMessages(null);
			this.workerHandler = null;
		}

		if (this.workerThread != null) {
			this.workerThread.quit();
			this.workerThread.interrupt();
			this.workerThread = null;
		}
		this.workerStarted = false;
		return true;
	}

	/**
	 * Reads the level into ver and stores it in apiLevel as decimal text, which every gated
	 * operation parses. On failure apiLevel keeps its previous value.
	 */
	public boolean getAiHomeApiLevel(ExtenderSession session) {
		session.addParam("getAiHomeAPILevel", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}

		try {
			DUTUtilInteger ver = new DUTUtilInteger(0);
			int result = this.dutUtil.RT_getAiHomeAPILevelExt(ver);
			if (result != 0) {
				String str = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_getAiHomeAPILevelExt = " + result);
				LogHelper.logMessage("ASDevice", "RT_getAiHomeAPILevelExt = " + str);
				session.addParam("RT_getAiHomeAPILevelExt", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}
			session.addParam("RT_getAiHomeAPILevelExt", String.valueOf(result));
			this.apiLevel = String.valueOf(ver.getIntvalue());
			LogHelper.logMessage("ASDevice", "AiHOMEAPILevel = " + this.apiLevel);
		} catch (Exception e) {
			LogHelper.logMessage("ASDevice", "getAiHomeAPILevel exception");
			session.commit(2, -2);
			return false;
		}

		session.commit(2, 1);
		return true;
	}

	/**
	 * Parses the model-check reply as JSON into modelName, which becomes empty when neither model
	 * key has a value. Result -17 sets modelName to -1, which makes signIn fail.
	 */
	public boolean getVendorModel(ExtenderSession session) {
		String model = "";
		session.addParam("getVendorModel", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}

		StringBuilder responseBuilder = new StringBuilder();
		int result = this.dutUtil.RT_checkAsusModel2Json(responseBuilder);
		if(result != 0) {
			String error = DUTUtil.strError(result);
			LogHelper.logMessage("ASDevice", "RT_checkAsusModel2Json = " + result);
			LogHelper.logMessage("ASDevice", "RT_checkAsusModel2Json = " + error);
			if(result == -17) {
				this.modelName = "-1";
				LogHelper.logMessage("ASDevice", "Model = " + this.modelName);
			}

			session.addParam("RT_checkAsusModel2Json", String.valueOf(result));
			session.commit(2, -1);
			return false;
		}

		session.addParam("RT_checkAsusModel2Json", String.valueOf(result));
		try {
			String response = responseBuilder.toString();
			JSONObject modelJson = new JSONObject(response);
			if (modelJson.has("check_asus_model()")) {
				String str = modelJson.getString("check_asus_model()");
				if (str.length() > 0) {
					model = str;
				}
			}
			// Read second, so when both keys hold non-empty values this one overrides the other.
			if (modelJson.has("check_asus_model")) {
				String str = modelJson.getString("check_asus_model");
				if (str.length() > 0) {
					model = str;
				}
			}
			this.modelName = model;
			LogHelper.logMessage("ASDevice", "Model = " + this.modelName);
		} catch (Exception e) {
			LogHelper.logMessage("ASDevice", "getVendorModel exception");
			session.commit(2, -2);
			return false;
		}

		session.commit(2, 1);
		return true;
	}

	/**
	 * Rebuilds clients from RT_clientList on api level 1 or more. The reply must contain all three
	 * station lists, because a missing one throws before clients is cleared and commits -2. Each
	 * MAC in maclist also needs an entry under get_clientlist with name, ip, mac and type.
	 */
	public boolean getClientList(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getClientList", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_clientList(responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_clientList = " + result);
				LogHelper.logMessage("ASDevice", "RT_clientList = " + error);
				session.addParam("RT_clientList", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("RT_clientList", String.valueOf(result));
			String response = responseBuilder.toString();

			// an empty client list comes without a value, which is not valid JSON
			String jsonStr = response.replace("\"get_clientlist\":,", "\"get_clientlist\":{},");

			try {
				JSONObject jsonObj = JsonUtils.parseJson(jsonStr);

				JSONObject clientObj = jsonObj.optJSONObject("get_clientlist");
				JSONObject wlObj = jsonObj.getJSONObject("wl_sta_list_2g");

				JSONObject wl5gObj = jsonObj.getJSONObject("wl_sta_list_5g");

				JSONObject wl52gObj = jsonObj.getJSONObject("wl_sta_list_5g_2");

				if(clientObj != null) {
					JSONArray maclist = clientObj.optJSONArray("maclist");
					if(maclist != null) {
						this.clientCount = maclist.length();
						this.wirelessClientCount = 0;
						this.clients.clear();
						for(int i = 0; i < this.clientCount; ++i) {
							ClientEntry clientEntry = new ClientEntry();
							String mac = maclist.getString(i);
							boolean in5g2List = wl52gObj.has(mac);
							boolean in2gList = wlObj.has(mac);
							boolean in5gList = wl5gObj.has(mac);
							// A MAC found in several station lists takes the first match in the
							// order 5g_2, 2g, 5g. Both 5 GHz lists give band 2. A client found in
							// none keeps the ClientEntry defaults for isWireless, band and rssi.
							if (in5g2List) {
								clientEntry.isWireless = true;
								clientEntry.band = 2;
								clientEntry.rssi = wl52gObj.getJSONObject(mac).getInt("rssi");
								++(this.wirelessClientCount);
							} else if (in2gList) {
								clientEntry.isWireless = true;
								clientEntry.band = 1;
								clientEntry.rssi = wlObj.getJSONObject(mac).getInt("rssi");
								++(this.wirelessClientCount);
							} else if (in5gList) {
								clientEntry.isWireless = true;
								clientEntry.band = 2;
								clientEntry.rssi = wl5gObj.getJSONObject(mac).getInt("rssi");
								++(this.wirelessClientCount);
							}

							JSONObject clientJSON = clientObj.getJSONObject(mac);
							clientEntry.name = clientJSON.getString("name");
							clientEntry.ip = clientJSON.getString("ip");
							clientEntry.mac = clientJSON.getString("mac");
							clientEntry.type = clientJSON.getInt("type");
							// ipValue feeds clientComparator, and its byte layout comes from
							// DUTUtil.inetAtoN.
							clientEntry.ipValue = DUTUtil.inetAtoN(clientEntry.ip);
							this.clients.add(clientEntry);
						}

						// Runs only after every MAC has been added. An exception midway leaves a
						// partly rebuilt, unsorted list.
						Collections.sort(this.clients, this.clientComparator);
					}
				}
			} catch (Exception e) {
				Log.d("ASDevice", "getClientList exception", e);
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;

		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * clients is replaced on the worker thread when the task runs, not when this call returns.
	 */
	public boolean getClientListInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("getClientListInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.getClientList(session);
				}
			});
			return true;
		}
	}

	/**
	 * Builds firmwareVersion from firmver, buildno and extendno. If any part is absent or empty,
	 * the previous firmwareVersion is kept and the call still commits success.
	 */
	public boolean getFirmwareInfo(ExtenderSession session) {
		String extendno;
		session.addParam("getFirmwareInfo", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		StringBuilder responseBuilder = new StringBuilder();
		int result = this.dutUtil.RT_firmwareInfo(responseBuilder);
		if(result != 0) {
			String error = DUTUtil.strError(result);
			LogHelper.logMessage("ASDevice", "RT_firmwareInfo = " + result);
			LogHelper.logMessage("ASDevice", "RT_firmwareInfo = " + error);
			session.addParam("RT_firmwareInfo", String.valueOf(result));
			session.commit(2, -1);
			return false;
		}
		session.addParam("RT_firmwareInfo", String.valueOf(result));
		try {
			String response = responseBuilder.toString();
			JSONObject firmwareInfoJson = new JSONObject(response);
			String firmver = firmwareInfoJson.has("firmver") ? firmwareInfoJson.getString("firmver") : "";
			String buildno = firmwareInfoJson.has("buildno") ? firmwareInfoJson.getString("buildno") : "";
			String defaultExtendno = "";
			if (firmwareInfoJson.has("extendno")) {
				extendno = firmwareInfoJson.getString("extendno");
			} else {
				extendno = defaultExtendno;
			}
			LogHelper.logMessage("ASDevice", "firmver = " + firmver);
			LogHelper.logMessage("ASDevice", "buildno = " + buildno);
			LogHelper.logMessage("ASDevice", "extendno = " + extendno);

			// Example: firmver 1.2, buildno 34 and extendno 5 give 1.2.34_5.
			if (firmver.length() > 0 && buildno.length() > 0 && extendno.length() > 0) {
				firmwareVersion = firmver + "." + buildno + "_" + extendno;
			}

		} catch (Exception e) {
			LogHelper.logMessage("ASDevice", "getFirmwareInfo exception");
			session.commit(2, -2);
			return false;
		}

		session.commit(2, 1);
		return true;
	}


	/**
	 * Asks the device to check for new firmware and polls the result up to 10 times, one second
	 * apart. liveUpdateState ends at 3 when webs_state_update and webs_state_flag are both 1, and
	 * at 2 when only the update value is 1. It ends at -1 on an error or when no pass reported
	 * update 1. The timeout case still commits success.
	 */
	public boolean getFirmwareLiveUpdateInfo(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getFirmwareLiveUpdateInfo", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			this.liveUpdateState = 1;
			for(int i = 0; i < 10; ++i) {
				int result;
				StringBuilder responseBuilder = new StringBuilder();
				result = this.dutUtil.RT_liveUpdate_CheckResult(responseBuilder);
				if(result != 0) {
					String error = DUTUtil.strError(result);
					LogHelper.logMessage("ASDevice", "RT_liveUpdate_CheckResult = " + result);
					LogHelper.logMessage("ASDevice", "RT_liveUpdate_CheckResult = " + error);
					this.liveUpdateState = -1;
					session.addParam("RT_liveUpdate_CheckResult", String.valueOf(result));
					session.commit(2, -1);
					return false;
				}

				session.addParam("RT_liveUpdate_CheckResult", String.valueOf(result));

				String update, flag, stateError;
				try{
					String value = responseBuilder.toString();
					JSONObject liveUpdateInfoJson = JsonUtils.parseJson(value);
					update = liveUpdateInfoJson.has("webs_state_update") ? liveUpdateInfoJson.getString("webs_state_update") : "";
					this.websStateUpdate = update;
					flag = liveUpdateInfoJson.has("webs_state_flag") ? liveUpdateInfoJson.getString("webs_state_flag") : "";
					this.websStateFlag = flag;
					stateError = liveUpdateInfoJson.has("webs_state_error") ? liveUpdateInfoJson.getString("webs_state_error") : "";
					this.websStateError = stateError;
					value = liveUpdateInfoJson.has("webs_state_info") ? liveUpdateInfoJson.getString("webs_state_info") : "";
					this.websStateInfo = value;
					value = liveUpdateInfoJson.has("webs_state_upgrade") ? liveUpdateInfoJson.getString("webs_state_upgrade") : "";
					this.websStateUpgrade = value;
					value = liveUpdateInfoJson.has("webs_state_error_msg") ? liveUpdateInfoJson.getString("webs_state_error_msg") : "";
					this.websStateErrorMsg = value;

					LogHelper.logMessage("ASDevice", "webs_state_update = " + update);
					if(update.equalsIgnoreCase("1")) {
						if(flag.equalsIgnoreCase("1")) {
							this.liveUpdateState = 3;
							// A flagged update appends a state-11 record labelled with version
							// text derived from webs_state_info. startFirmwareLiveUpdate later
							// advances such records.
							String newVersion = this.websStateInfo.replace("3004", "3.0.0.4");
							TimestampedRecord record = new TimestampedRecord();
							record.label = newVersion;
							record.state = 11;
							this.operationLog.add(record);
							break;
						}

						this.liveUpdateState = 2;
						break;
					}
				}
				catch(Exception e) {
					this.liveUpdateState = -1;
					LogHelper.logMessage("ASDevice", "getFirmwareLiveUpdateInfo exception");
					e.printStackTrace();
					session.commit(2, -2);
					return false;
				}

				// Triggered only on the first pass, after that pass's reading. An answer already
				// pending can therefore end the loop before any new check runs.
				if(i == 0) {
					result = this.dutUtil.RT_liveUpdate_CheckUpdate();
					if(result != 0) {
						String error = DUTUtil.strError(result);
						LogHelper.logMessage("ASDevice", "RT_liveUpdate_CheckUpdate = " + result);
						LogHelper.logMessage("ASDevice", "RT_liveUpdate_CheckUpdate = " + error);
						this.liveUpdateState = -1;
						session.addParam("RT_liveUpdate_CheckUpdate", String.valueOf(result));
						session.commit(2, -1);
						return false;
					}

					session.addParam("RT_liveUpdate_CheckUpdate", String.valueOf(result));
				}

				try {
					Thread.sleep(1000);
				}
				catch(Exception e) {

				}
			}

			// No pass saw update 1 within the ten polls, so the state is marked -1.
			if(this.liveUpdateState == 1) {
				this.liveUpdateState = -1;
			}

			session.commit(2, 1);
			return true;
		}
		else {
			session.addParam("skip", String.valueOf(apiLevelInt));
			session.commit(2, -1002);
			return true;
		}
	}

	/**
	 * Reads the device's operation mode on api level 1 or more. The mode is logged with the device
	 * name.
	 */
	public boolean getOperationMode(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getOperationMode", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}

		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			int result;
			DUTUtilInteger theOpMode = new DUTUtilInteger(0);
			StringBuilder responseBuilder = new StringBuilder();
			result = this.dutUtil.RT_getOperationMode(theOpMode, responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_getOperationMode = " + result);
				LogHelper.logMessage("ASDevice", "RT_getOperationMode = " + error);
				session.addParam("RT_getOperationMode", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("RT_getOperationMode", String.valueOf(result));
			// Only values 0 to 5 are copied, so an out-of-range value leaves and logs the previous
			// operationMode.
			if(theOpMode.getIntvalue() == 0) {
				this.operationMode = 0;
			} else if(theOpMode.getIntvalue() == 1) {
				this.operationMode = 1;
			} else if(theOpMode.getIntvalue() == 2) {
				this.operationMode = 2;
			} else if(theOpMode.getIntvalue() == 3) {
				this.operationMode = 3;
			} else if(theOpMode.getIntvalue() == 4) {
				this.operationMode = 4;
			} else if(theOpMode.getIntvalue() == 5) {
				this.operationMode = 5;
			}

			LogHelper.logMessage("ASDevice", this.name + " operationMode = " + this.operationMode);
			session.commit(2, 1);
			return true;

		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * Reads PLC link rates on api level 8 or more. A reply without a plc_PhyRate array, or with an
	 * empty one, succeeds without changing any field.
	 */
	public boolean getPlcPhyRate(ExtenderSession session) {
		int apiLevelInt;
		String mac;
		String defaultMac;
		String macKey;
		long tx;
		long rx;
		session.addParam("getPLCPhyRate", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 8) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_PLC_getPhyRate(responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_PLC_getPhyRate = " + result);
				LogHelper.logMessage("ASDevice", "RT_PLC_getPhyRate = " + error);
				session.addParam("RT_PLC_getPhyRate", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("RT_PLC_getPhyRate", String.valueOf(result));
			try {
				String response = responseBuilder.toString();
				JSONObject plcPhyRateJson = new JSONObject(response);

				JSONArray plc_PhyRate_array = plcPhyRateJson.has("plc_PhyRate") ? plcPhyRateJson.getJSONArray("plc_PhyRate") : new JSONArray();

				// Only element 0 is read, under its MAC0, Tx0 and Rx0 keys. An absent key gives an
				// empty MAC or a rate of 0, and that value is still stored and appended.
				if (plc_PhyRate_array.length() > 0) {
					JSONObject array_inst = plc_PhyRate_array.getJSONObject(0);
					macKey = "MAC" + 0;
					String txKey = "Tx" + 0;
					String rxKey = "Rx" + 0;
					defaultMac = "";
					if (array_inst.has(macKey)) {
						mac = array_inst.getString(macKey);
					} else {
						mac = defaultMac;
					}
					if (array_inst.has(txKey)) {
						tx = array_inst.getLong(txKey);
					} else {
						tx = 0L;
					}
					if (array_inst.has(rxKey)) {
						rx = array_inst.getLong(rxKey);
					} else {
						rx = 0L;
					}

					this.plcMac = mac;
					this.plcRxRate = rx;
					this.plcTxRate = tx;
					this.plcRxHistory.add(rx);
					this.plcTxHistory.add(tx);
				}
			}
			catch(Exception e) {
				LogHelper.logMessage("ASDevice", "getPLCPhyRate exception");
				e.printStackTrace();
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;

		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * Each completed task appends one Rx and one Tx value to the PLC histories.
	 */
	public boolean getPlcPhyRateInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("getPLCPhyRateInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.getPlcPhyRate(session);
				}
			});
			return true;
		}
	}

	/**
	 * Copies the device's feature flags on api level 1 or more. Only a JSONException is caught
	 * here, and it commits -2.
	 */
	public boolean getRcSupport(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getRCSupport", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_getRCSupport(responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_getRCSupport = " + result);
				LogHelper.logMessage("ASDevice", "RT_getRCSupport = " + error);
				session.addParam("RT_getRCSupport", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("RT_getRCSupport", String.valueOf(result));
			try {
				String response = responseBuilder.toString();
				JSONObject rcSupportJson = new JSONObject(response);

				// String flags count as true only when they are exactly 1. wpa3_support and
				// CHPASS_support are read as numbers and count as true when above 0.
				if (rcSupportJson.has("HTTPS_support")) {
					this.httpsSupport = rcSupportJson.getString("HTTPS_support").equals("1");
				}

				if (rcSupportJson.has("bwdpi_support")) {
					this.bwdpiSupport = rcSupportJson.getString("bwdpi_support").equals("1");
				}

				if (rcSupportJson.has("power_support")) {
					this.powerSupport = rcSupportJson.getString("power_support").equals("1");
				}

				if (rcSupportJson.has("live_update_support")) {
					this.liveUpdateSupport = rcSupportJson.getString("live_update_support").equals("1");
				}

				if (rcSupportJson.has("usb_support")) {
					this.usbSupport = rcSupportJson.getString("usb_support").equals("1");
				}

				if (rcSupportJson.has("media_support")) {
					this.mediaSupport = rcSupportJson.getString("media_support").equals("1");
				}

				if (rcSupportJson.has("nomedia_support")) {
					this.nomediaSupport = rcSupportJson.getString("nomedia_support").equals("1");
				}

				if (rcSupportJson.has("noftp_support")) {
					this.noftpSupport = rcSupportJson.getString("noftp_support").equals("1");
				}

				if (rcSupportJson.has("usericon_support")) {
					this.usericonSupport = rcSupportJson.getString("usericon_support").equals("1");
				}

				if (rcSupportJson.has("utf8_ssid_support")) {
					this.utf8SsidSupport = rcSupportJson.getString("utf8_ssid_support").equals("1");
				}

				if (rcSupportJson.has("wpa3_support")) {
					this.wpa3Support = rcSupportJson.getInt("wpa3_support") > 0;
				}

				if (rcSupportJson.has("MaxLen_http_name_support")) {
					this.maxLenHttpName = rcSupportJson.getInt("MaxLen_http_name_support");
				}

				// The floor applies even without the key. Example: a reported 32 stays 32, while a
				// reported 10 or an absent key gives 20. The password limit works the same way
				// with 16.
				this.maxLenHttpName = Math.max(this.maxLenHttpName, 20);

				if (rcSupportJson.has("MaxLen_http_passwd_support")) {
					this.maxLenHttpPasswd = rcSupportJson.getInt("MaxLen_http_passwd_support");
				}

				this.maxLenHttpPasswd = Math.max(this.maxLenHttpPasswd, 16);

				if (rcSupportJson.has("CHPASS_support")) {
					this.chpassSupport = rcSupportJson.getInt("CHPASS_support") > 0;
				}

				LogHelper.logMessage("ASDevice", "getRCSupport - CHPASS_support : " + this.chpassSupport);
				LogHelper.logMessage("ASDevice", "getRCSupport - max_len_http_name_support : " + this.maxLenHttpName);
				LogHelper.logMessage("ASDevice", "getRCSupport - max_len_http_passwd_support : " + this.maxLenHttpPasswd);


			} catch (JSONException e) {
				LogHelper.logMessage("ASDevice", "getRCSupport exception");
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;
		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * Loads the uplink (wlc) and local (wl) band settings on api level 8 or more. SSIDs and keys
	 * are URL-decoded with WifiStringUtils, and every entry gets radio 1.
	 */
	public boolean getRepeaterConfig(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getRepeaterConfig", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 8) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_getRepeaterConfig(responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_getRepeaterConfig = " + result);
				LogHelper.logMessage("ASDevice", "RT_getRepeaterConfig = " + error);
				session.addParam("RT_getRepeaterConfig", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}
			session.addParam("RT_getRepeaterConfig", String.valueOf(result));
			try {
				String response = responseBuilder.toString();
				JSONObject jsonObj = new JSONObject(response);

				// Each list is cleared and rebuilt only when its key is present, so a reply
				// without wl keeps the entries from getWirelessConfig.
				if (jsonObj.has("wlc")) {
					this.repeaterWlcEntries.clear();
					JSONArray wlcArray = jsonObj.getJSONArray("wlc");
					for (int i = 0; i < wlcArray.length(); ++i) {
						JSONObject jsonEntry = wlcArray.getJSONObject(i);
						String wlc_ssid = "";
						if (jsonEntry.has("wlc_ssid")) {
							wlc_ssid = jsonEntry.getString("wlc_ssid");
						}

						String wlc_auth_mode = "";
						if (jsonEntry.has("wlc_auth_mode")) {
							wlc_auth_mode = jsonEntry.getString("wlc_auth_mode");
						}

						String wlc_crypto = "";
						if (jsonEntry.has("wlc_crypto")) {
							wlc_crypto = jsonEntry.getString("wlc_crypto");
						}

						String wlc_wpa_psk = "";
						if (jsonEntry.has("wlc_wpa_psk")) {
							wlc_wpa_psk = jsonEntry.getString("wlc_wpa_psk");
						}

						String wlc_band = "";
						if (jsonEntry.has("wlc_band")) {
							wlc_band = jsonEntry.getString("wlc_band");
						}

						String wlc_band_name = "";
						if (jsonEntry.has("wlc_band_name")) {
							wlc_band_name = jsonEntry.getString("wlc_band_name");
						}

						ClientInfo wlcEntry = new ClientInfo();
						wlcEntry.band = wlc_band;
						wlcEntry.bandName = wlc_band_name;
						wlcEntry.radio = "1";
						wlcEntry.ssid = WifiStringUtils.decodeUrl(wlc_ssid);
						wlcEntry.authMode = wlc_auth_mode;
						wlcEntry.crypto = wlc_crypto;
						wlcEntry.wpaPsk = WifiStringUtils.decodeUrl(wlc_wpa_psk);

						LogHelper.logMessage("ASDevice", "getRepeaterConfig wlc_band = " + wlc_band + ", wlc_ssid = " + wlc_ssid);
						this.repeaterWlcEntries.add(wlcEntry);
					}
				}

				if (jsonObj.has("wl")) {
					this.wirelessEntries.clear();
					JSONArray wlArray = jsonObj.getJSONArray("wl");
					for (int i = 0; i < wlArray.length(); ++i) {
						JSONObject wlEntry = wlArray.getJSONObject(i);
						String wl_ssid = "";
						if (wlEntry.has("wl_ssid")) {
							wl_ssid = wlEntry.getString("wl_ssid");
						}

						String wl_auth_mode = "";
						if (wlEntry.has("wl_auth_mode_x")) {
							wl_auth_mode = wlEntry.getString("wl_auth_mode_x");
						}

						String wl_crypto = "";
						if (wlEntry.has("wl_crypto")) {
							wl_crypto = wlEntry.getString("wl_crypto");
						}

						String wl_wpa_psk = "";
						if (wlEntry.has("wl_wpa_psk")) {
							wl_wpa_psk = wlEntry.getString("wl_wpa_psk");
						}

						String wl_band = "";
						if (wlEntry.has("wl_band")) {
							wl_band = wlEntry.getString("wl_band");
						}

						String wl_band_name = "";
						if (wlEntry.has("wl_band_name")) {
							wl_band_name = wlEntry.getString("wl_band_name");
						}
						
						// fall back to the band-specific crypto key when the generic one is empty
						if (wl_crypto.isEmpty() && !wl_band_name.isEmpty()) {
							// Example: with wl_band_name 2g and an empty wl_crypto, the value
							// stored under 2g_crypto is used if it is non-empty.
							String cryptoKey = wl_band_name + "_crypto";
							String crypto = "";
							if (wlEntry.has(cryptoKey)) {
								crypto = wlEntry.getString(cryptoKey);
							}
							if (!crypto.isEmpty()) {
								wl_crypto = crypto;
							}
						}

						ClientInfo wlEntryObj = new ClientInfo();
						wlEntryObj.band = wl_band;
						wlEntryObj.bandName = wl_band_name;
						wlEntryObj.radio = "1";
						wlEntryObj.ssid = WifiStringUtils.decodeUrl(wl_ssid);
						wlEntryObj.authMode = wl_auth_mode;
						wlEntryObj.crypto = wl_crypto;
						wlEntryObj.wpaPsk = WifiStringUtils.decodeUrl(wl_wpa_psk);

						LogHelper.logMessage("ASDevice", "getRepeaterConfig wl_band = " + wl_band + ", wl_ssid = " + wl_ssid);
						this.wirelessEntries.add(wlEntryObj);
					}
				}
			}
			catch (Exception e) {
				LogHelper.logMessage("ASDevice", "getRepeaterConfig exception");
				e.printStackTrace();
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;
		}

		// Below level 8 both lists are emptied, including any wirelessEntries that
		// getWirelessConfig built.
		this.repeaterWlcEntries.clear();
		this.wirelessEntries.clear();
		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * Takes one sample of CPU, memory and per-interface byte counters on api level 1 or more. It
	 * turns cumulative counters into percentages and bytes per second against the previous sample.
	 * The reply must carry cpu_usage, memory_usage and netdev objects. If a later part throws, the
	 * earlier parts of that sample are already stored.
	 */
	public boolean getSystemStatus(ExtenderSession session) {
		int apiLevelInt;
		
		session.addParam("getSystemStatus", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_getSystemStatus(responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_getSystemStatus = " + result);
				LogHelper.logMessage("ASDevice", "RT_getSystemStatus = " + error);
				session.addParam("RT_getSystemStatus", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("RT_getSystemStatus", String.valueOf(result));

			try {
				String response = responseBuilder.toString();

				// seconds since the previous sample, or the default interval if none has passed
				Long now = System.currentTimeMillis();
				// Example: samples 2500 ms apart give seconds 2.5. A gap of zero or less uses
				// refreshIntervalMs, which gives 2.0 at its default.
				long elapsed = now - this.lastSampleTime;
				long interval = this.refreshIntervalMs;
				double seconds;
				if (elapsed > 0) {
					interval = now - this.lastSampleTime;
				}
				seconds = interval / 1000.0;
				this.lastSampleTime = now;
				this.sampleTimes.add(now);
				JSONObject systemStatusJson = new JSONObject(response);

				// The literal text not supported is stored when the reply has no WAN address key.
				String wanipaddr = "not supported";
				if(systemStatusJson.has("wanlink-ipaddr")) {
					wanipaddr = systemStatusJson.getString("wanlink-ipaddr");
				}
				this.wanIpAddress = wanipaddr;

				JSONObject cpuUsage = systemStatusJson.getJSONObject("cpu_usage");
				// Missing cpu1 counters read as total 1 and usage 0. A missing second CPU mirrors
				// the first, so cpuCount is 2 only when cpu2_total exists.
				Long cpu1_total = cpuUsage.has("cpu1_total") ? cpuUsage.getLong("cpu1_total") : 1L;
				Long cpu1_usage = cpuUsage.has("cpu1_usage") ? cpuUsage.getLong("cpu1_usage") : 0L;
				Long cpu2_total = cpuUsage.has("cpu2_total") ? cpuUsage.getLong("cpu2_total") : cpu1_total;
				Long cpu2_usage = cpuUsage.has("cpu2_usage") ? cpuUsage.getLong("cpu2_usage") : cpu1_usage;
				long total_1_delta = cpu1_total - this.prevCpuTotal;
				long usage_1_delta = cpu1_usage - this.prevCpuUsage;
				long total_2_delta = cpu2_total - this.prevCpu2Total;
				long usage_2_delta = cpu2_usage - this.prevCpu2Usage;

				// Example: previous total 1000 and usage 300, new total 1200 and usage 350, gives
				// 50 × 100 / 200 = 25. A fractional 24.2 rounds up to 25. A total that did not
				// move yields 0 rather than a division by zero.
				Long cpu1_usage_percent = total_1_delta == 0 ? 0L : ((long)Math.ceil(usage_1_delta * 100.0 / total_1_delta));
				this.cpu1UsageHistory.add(cpu1_usage_percent);
				Long cpu2_usage_percent = total_2_delta == 0 ? 0L : ((long)Math.ceil(usage_2_delta * 100.0 / total_2_delta));
				this.cpu2UsageHistory.add(cpu2_usage_percent);
				this.cpuCount = cpuUsage.has("cpu2_total") ? 2 : 1;

				this.prevCpuTotal = cpu1_total;
				this.prevCpuUsage = cpu1_usage;
				this.prevCpu2Total = cpu2_total;
				this.prevCpu2Usage = cpu2_usage;


				JSONObject memoryUsage = systemStatusJson.getJSONObject("memory_usage");
				Long mem_total = memoryUsage.has("mem_total") ? memoryUsage.getLong("mem_total") : 1L;
				this.memTotal = mem_total;
				Long mem_used = memoryUsage.has("mem_used") ? memoryUsage.getLong("mem_used") : 0L;
				this.memUsed = mem_used;
				// Example: 333 used of 1000 gives 33.3, rounded up to 34. A reported total of 0
				// yields 0.
				Long mem_usage_percent = mem_total == 0 ? 0L : ((long)Math.ceil(mem_used * 100.0 / mem_total));
				this.memUsageHistory.add(mem_usage_percent);

				JSONObject netdev = systemStatusJson.getJSONObject("netdev");
				String INTERNET_rx = netdev.has("INTERNET_rx") ? netdev.getString("INTERNET_rx") : "0";
				String INTERNET_tx = netdev.has("INTERNET_tx") ? netdev.getString("INTERNET_tx") : "0";
				// Long.decode accepts decimal, 0x or # hex, and leading-zero octal. Any other text
				// throws and fails the rest of the sample with -2.
				Long INTERNET_rx_long = Long.decode(INTERNET_rx);
				Long INTERNET_tx_long = Long.decode(INTERNET_tx);
				// Example: previous 1,000,000 bytes and now 1,500,000 over 2.0 s gives ceil(500000
				// / 2.0) = 250000 bytes per second. A counter that went down yields a negative
				// rate.
				this.internetRxRate = this.prevInternetRx > 0 ? ((long) Math.ceil((INTERNET_rx_long - this.prevInternetRx) / seconds)) : 0L;
				this.internetTxRate = this.prevInternetTx > 0 ? ((long) Math.ceil((INTERNET_tx_long - this.prevInternetTx) / seconds)) : 0L;
				this.prevInternetRx = INTERNET_rx_long;
				this.prevInternetTx = INTERNET_tx_long;
				// The history lists store raw counters, and the rate lists store the per-second
				// values. The same block repeats for the wired interface and the three wireless
				// interfaces.
				this.internetRxHistory.add(INTERNET_rx_long);
				this.internetTxHistory.add(this.prevInternetTx);
				this.internetRxRateHistory.add(this.internetRxRate);
				this.internetTxRateHistory.add(this.internetTxRate);

				String WIRED_rx = netdev.has("WIRED_rx") ? netdev.getString("WIRED_rx") : "0";
				String WIRED_tx = netdev.has("WIRED_tx") ? netdev.getString("WIRED_tx") : "0";
				Long WIRED_rx_long = Long.decode(WIRED_rx);
				Long WIRED_tx_long = Long.decode(WIRED_tx);
				this.wiredRxRate = this.prevWiredRx > 0 ? ((long) Math.ceil((WIRED_rx_long - this.prevWiredRx) / seconds)) : 0L;
				this.wiredTxRate = this.prevWiredTx > 0 ? ((long) Math.ceil((WIRED_tx_long - this.prevWiredTx) / seconds)) : 0L;
				this.prevWiredRx = WIRED_rx_long;
				this.prevWiredTx = WIRED_tx_long;
				this.wiredRxHistory.add(this.prevWiredRx);
				this.wiredTxHistory.add(this.prevWiredTx);
				this.wiredRxRateHistory.add(this.wiredRxRate);
				this.wiredTxRateHistory.add(this.wiredTxRate);

				String WIRELESS0_rx = netdev.has("WIRELESS0_rx") ? netdev.getString("WIRELESS0_rx") : "0";
				String WIRELESS0_tx = netdev.has("WIRELESS0_tx") ? netdev.getString("WIRELESS0_tx") : "0";
				Long WIRELESS0_rx_long = Long.decode(WIRELESS0_rx);
				Long WIRELESS0_tx_long = Long.decode(WIRELESS0_tx);
				this.wifi0RxRate = this.prevWifi0Rx > 0 ? ((long) Math.ceil((WIRELESS0_rx_long - this.prevWifi0Rx) / seconds)) : 0L;
				this.wifi0TxRate = this.prevWifi0Tx > 0 ? ((long) Math.ceil((WIRELESS0_tx_long - this.prevWifi0Tx) / seconds)) : 0L;
				this.prevWifi0Rx = WIRELESS0_rx_long;
				this.prevWifi0Tx = WIRELESS0_tx_long;
				this.wifi0RxHistory.add(this.prevWifi0Rx);
				this.wifi0TxHistory.add(this.prevWifi0Tx);
				this.wifi0RxRateHistory.add(this.wifi0RxRate);
				this.wifi0TxRateHistory.add(this.wifi0TxRate);

				String WIRELESS1_rx = netdev.has("WIRELESS1_rx") ? netdev.getString("WIRELESS1_rx") : "0";
				String WIRELESS1_tx = netdev.has("WIRELESS1_tx") ? netdev.getString("WIRELESS1_tx") : "0";
				Long WIRELESS1_rx_long = Long.decode(WIRELESS1_rx);
				Long WIRELESS1_tx_long = Long.decode(WIRELESS1_tx);
				this.wifi1RxRate = this.prevWifi1Rx > 0 ? ((long) Math.ceil((WIRELESS1_rx_long - this.prevWifi1Rx) / seconds)) : 0L;
				this.wifi1TxRate = this.prevWifi1Tx > 0 ? ((long) Math.ceil((WIRELESS1_tx_long - this.prevWifi1Tx) / seconds)) : 0L;
				this.prevWifi1Rx = WIRELESS1_rx_long;
				this.prevWifi1Tx = WIRELESS1_tx_long;
				this.wifi1RxHistory.add(this.prevWifi1Rx);
				this.wifi1TxHistory.add(this.prevWifi1Tx);
				this.wifi1RxRateHistory.add(this.wifi1RxRate);
				this.wifi1TxRateHistory.add(this.wifi1TxRate);

				String WIRELESS2_rx = netdev.has("WIRELESS2_rx") ? netdev.getString("WIRELESS2_rx") : "0";
				String WIRELESS2_tx = netdev.has("WIRELESS2_tx") ? netdev.getString("WIRELESS2_tx") : "0";
				Long WIRELESS2_rx_long = Long.decode(WIRELESS2_rx);
				Long WIRELESS2_tx_long = Long.decode(WIRELESS2_tx);
				this.wifi2RxRate = this.prevWifi2Rx > 0 ? ((long) Math.ceil((WIRELESS2_rx_long - this.prevWifi2Rx) / seconds)) : 0L;
				this.wifi2TxRate = this.prevWifi2Tx > 0 ? ((long) Math.ceil((WIRELESS2_tx_long - this.prevWifi2Tx) / seconds)) : 0L;
				this.prevWifi2Rx = WIRELESS2_rx_long;
				this.prevWifi2Tx = WIRELESS2_tx_long;
				this.wifi2RxHistory.add(this.prevWifi2Rx);
				this.wifi2TxHistory.add(this.prevWifi2Tx);
				this.wifi2RxRateHistory.add(this.wifi2RxRate);
				this.wifi2TxRateHistory.add(this.wifi2TxRate);
			}
			catch(Exception e) {
				LogHelper.logMessage("ASDevice", "getSystemStatus exception");
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;

		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}
	
	/**
	 * One history entry is added per completed task. Rates use the time between task runs, not
	 * between posts.
	 */
	public boolean getSystemStatusInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("getSystemStatusInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.getSystemStatus(session);
				}
			});
			return true;
		}
	}

	/**
	 * Reads the territory code on api level 2 or more. A JSON error is only logged: territoryCode
	 * stays unchanged and success is still committed.
	 */
	public boolean getTerritoryCode(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getTerritoryCode", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}
		
		if(apiLevelInt >= 2) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_getTerritoryCode(responseBuilder);
			session.addParam("RT_getTerritoryCode", String.valueOf(result));
			if(result != 0) {
				String error = DUTUtil.strError(result);
				session.addParam("errorMessage", error);
				session.commit(2, -1);
				return false;
			} else {
				try {
					String response = responseBuilder.toString();
					JSONObject json = JsonUtils.parseJson(response);
					String code = json.getString("territory_code");
					String t_code = "";
					// A blank code is stored as empty. A non-blank one is stored as received,
					// without trimming.
					if(code.trim().equals("")) {
						Log.d("ASDevice", "RT_getTerritoryCode status empty");
					} else {
						t_code = code;
					}
					this.territoryCode = t_code;
				}
				catch(JSONException e) {
					Log.d("ASDevice", "JSONException", e);
				}

				LogHelper.logMessage("ASDevice", "T-code = " + this.territoryCode);
				session.commit(2, 1);
				return true;
			}
		} else {
			session.addParam("skip", String.valueOf(apiLevelInt));
			session.commit(2, -1002);
			return true;
		}
	}

	/**
	 * Parses per-band settings from keys named wl<unit>_ for units 0, 1 and 2 into
	 * wirelessEntries. It also derives maxWirelessBand, the radio flags and a display title for
	 * each band. The result is gathered in result_v and returned once at the end, except after a
	 * parse failure, which returns early.
	 */
	public boolean getWirelessConfig(ExtenderSession session) {
		session.addParam("getWirelessConfig", "");
		session.start();

		boolean result_v;
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			result_v = false;
		}
		else {
			int apiLevelInt;
			if (this.apiLevel.length() > 0) {
				apiLevelInt = Integer.parseInt(this.apiLevel);
			} else {
				apiLevelInt = -1;
			}

			if (apiLevelInt >= 1) {
				StringBuilder wirelessConfigBuilder = new StringBuilder();
				int wirelessConfigRet = this.dutUtil.RT_getWirelessConfig(wirelessConfigBuilder);
				if (wirelessConfigRet == 0) {
					session.addParam("RT_getWirelessConfig", String.valueOf(wirelessConfigRet));

					try {
						String response = wirelessConfigBuilder.toString();
						JSONObject jsonNode = new JSONObject(response);
						// The derived state is reset only after the reply parses, so a malformed
						// reply leaves the previous entries and flags intact.
						this.wirelessConfigJson = response;
						this.wirelessEntries.clear();
						this.maxWirelessBand = 0;
						this.has2gRadio = false;
						this.has5gRadio = false;
						this.has5gLow = false;
						this.has5gHigh = false;
						ArrayList units = new ArrayList();
						units.add("0");
						units.add("1");
						units.add("2");
						// One timestamp shared by every entry built from this reply.
						long curTime = System.currentTimeMillis();
						for (int i = 0; i < units.size(); ++i) {
							String unit = (String) units.get(i);
							// Example: unit 2 scales to 20, which gives bandIndex 2 and subBand 0.
							// For the three units used here subBand is always 0, so isSecondary
							// stays false.
							Float scaled = Float.valueOf(unit) * 10.0F;
							int scaledValue = scaled.intValue();
							int bandIndex = scaledValue / 10;
							int subBand = scaledValue % 10;

							// A unit whose radio key is absent is skipped, and the scan goes on to
							// the next unit.
							if (jsonNode.has("wl" + unit + "_radio")) {
								String wl_radio = "";
								if (jsonNode.has("wl" + unit + "_radio")) {
									wl_radio = jsonNode.getString("wl" + unit + "_radio");
								}

								String wl_ssid = "";
								if (jsonNode.has("wl" + unit + "_ssid")) {
									wl_ssid = jsonNode.getString("wl" + unit + "_ssid");
								}

								String wl_closed = "";
								if (jsonNode.has("wl" + unit + "_closed")) {
									wl_closed = jsonNode.getString("wl" + unit + "_closed");
								}

								String wl_nmode_x = "";
								if (jsonNode.has("wl" + unit + "_nmode_x")) {
									wl_nmode_x = jsonNode.getString("wl" + unit + "_nmode_x");
								}

								String wl_bw = "";
								if (jsonNode.has("wl" + unit + "_bw")) {
									wl_bw = jsonNode.getString("wl" + unit + "_bw");
								}

								String wl_auth_mode_x = "";
								if (jsonNode.has("wl" + unit + "_auth_mode_x")) {
									wl_auth_mode_x = jsonNode.getString("wl" + unit + "_auth_mode_x");
								}

								String wl_crypto = "";
								if (jsonNode.has("wl" + unit + "_crypto")) {
									wl_crypto = jsonNode.getString("wl" + unit + "_crypto");
								}

								String wl_wpa_psk = "";
								if (jsonNode.has("wl" + unit + "_wpa_psk")) {
									wl_wpa_psk = jsonNode.getString("wl" + unit + "_wpa_psk");
								}

								// an empty radio value ends the scan of further bands
								if (wl_radio.length() == 0) {
									break;
								}
								else {
									ClientInfo client = new ClientInfo();
									client.radio = wl_radio;
									client.ssid = WifiStringUtils.decodeUrl(wl_ssid);
									client.closed = wl_closed;
									client.nmode = wl_nmode_x;
									client.bandwidth = wl_bw;
									client.authMode = wl_auth_mode_x;
									client.crypto = wl_crypto;
									client.wpaPsk = WifiStringUtils.decodeUrl(wl_wpa_psk);
									client.updateTime = curTime;

									LogHelper.logMessage("ASDevice", "getWirelessConfig wl_ssid = " + wl_ssid);

									client.title = bandIndex == 0 ? "2.4" + "GHz" : "5" + "GHz";
									client.unit = unit;
									client.enabled = wl_radio.equalsIgnoreCase("1");
									client.isSecondary = subBand != 0;
									client.band = unit;

									this.wirelessEntries.add(client);
									// Counts disabled bands too. The radio flags below, by
									// contrast, come only from enabled bands.
									this.maxWirelessBand = this.maxWirelessBand > bandIndex ? this.maxWirelessBand : bandIndex;
									if (client.enabled) {
										switch (bandIndex) {
											case 0: {
												this.has2gRadio = true;
												break;
											}
											case 2: {
												this.has5gHigh = true;
												break;
											}
											case 1: {
												this.has5gLow = true;
												break;
											}
										}

										if (this.has5gLow || this.has5gHigh) {
											this.has5gRadio = true;
										}
									}
								}
							}
						}
						// Example: with units 0, 1 and 2 present, maxWirelessBand is 2 and the
						// titles become 2.4GHz Wi-Fi network, 5GHz-1 Wi-Fi network and 5GHz-2
						// Wi-Fi network. With only units 0 and 1, the second is 5GHz Wi-Fi
						// network.
						for(int i = 0; i < this.wirelessEntries.size(); ++i) {
							ClientInfo entry = (ClientInfo) this.wirelessEntries.get(i);
							if (entry.band.equals("0")) {
								entry.title = entry.title + " Wi-Fi network";
							}
							else if(this.maxWirelessBand > 1) {
								entry.title = entry.title + "-" + entry.band + " Wi-Fi network";
							}
							else {
								entry.title = entry.title + " Wi-Fi network";
							}
						}

					} catch (Exception e) {
						LogHelper.logMessage("ASDevice", "getWirelessConfig exception");
						session.commit(2, -2);
						return false;
					}

					session.commit(2, 1);
					result_v = true;
				}
				else {
					String error = DUTUtil.strError(wirelessConfigRet);
					LogHelper.logMessage("ASDevice", "RT_getWirelessConfig = " + wirelessConfigRet);
					LogHelper.logMessage("ASDevice", "RT_getWirelessConfig = " + error);
					session.addParam("RT_getWirelessConfig", String.valueOf(wirelessConfigRet));
					session.commit(2, -1);
					result_v = false;
				}
			} else {
				session.addParam("skip", String.valueOf(apiLevelInt));
				session.commit(2, -1002);
				result_v = true;
			}
		}
		return result_v;
	}

	/**
	 * Copies the three link-rate strings as reported on api level 8 or more. An absent key sets
	 * that field to empty.
	 */
	public boolean getWirelessLinkRate(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("getWirelessLinkRate", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 8) {
			StringBuilder responseBuilder = new StringBuilder();
			int result = this.dutUtil.RT_getWirelessLinkRate(responseBuilder);
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_getWirelessLinkRate = " + result);
				LogHelper.logMessage("ASDevice", "RT_getWirelessLinkRate = " + error);
				session.addParam("RT_getWirelessLinkRate", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}
			session.addParam("RT_getWirelessLinkRate", String.valueOf(result));
			try {
				String response = responseBuilder.toString();
				JSONObject linkRateJson = new JSONObject(response);
				String wl_rate_2g = linkRateJson.has("wl_rate_2g") ? linkRateJson.getString("wl_rate_2g") : "";
				String wl_rate_5g = linkRateJson.has("wl_rate_5g") ? linkRateJson.getString("wl_rate_5g") : "";
				String wl_rate_5g_2 = linkRateJson.has("wl_rate_5g_2") ? linkRateJson.getString("wl_rate_5g_2") : "";
				this.wirelessRate2g = wl_rate_2g;
				this.wirelessRate5g = wl_rate_5g;
				this.wirelessRate5g2 = wl_rate_5g_2;
			}
			catch(Exception e) {
				LogHelper.logMessage("ASDevice", "getWirelessLinkRate exception");
				e.printStackTrace();
				session.commit(2, -2);
				return false;
			}

			session.commit(2, 1);
			return true;
		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * Each completed task overwrites the three rate fields; no history is kept for them.
	 */
	public boolean getWirelessLinkRateInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("getWirelessLinkRateInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.getWirelessLinkRate(session);
				}
			});
			return true;
		}
	}

	/**
	 * Creates the DUTUtil instance, initialized with an empty argument. It must run before any
	 * device call, and calling it again makes later calls use the new instance.
	 */
	public boolean initUtil() {
		this.dutUtil = new DUTUtil();
		this.dutUtil.init("");
		return true;
	}

	/**
	 * Asks the device to reboot, marks it Restarting and logs a state-4 record. It then blocks for
	 * 60 s of sleep followed by up to 120 one-second ping rounds. connectionState stays Restarting
	 * here, and success is committed whether or not the device answered.
	 */
	public boolean reboot(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("reboot", "");
		session.start();
		if(!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			int result = this.dutUtil.RT_systemReboot();
			if(result != 0) {
				String str = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_systemReboot = " + result);
				LogHelper.logMessage("ASDevice", "RT_systemReboot = " + str);
				session.addParam("RT_systemReboot", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}
			session.addParam("RT_systemReboot", String.valueOf(result));
			this.connectionState = "Restarting";
			TimestampedRecord record = new TimestampedRecord();
			record.label = "";
			record.state = 4;
			this.operationLog.add(record);
			try {
				Thread.sleep(60000);
			}
			catch(Exception e) {
			}

			// More than 5 successful pings in total, not necessarily in a row, trigger device
			// rediscovery and end the wait early.
			int reachableCount = 0;
			int waitCount = 0;
			while(waitCount < 120) {
				try {
					Thread.sleep(1000);
				}
				catch(Exception e) {
				}

				if(ExtenderEngine.getInstance().ping(this.host)) {
					++reachableCount;
				}

				if(reachableCount > 5) {
					ExtenderEngine.getInstance().discoverDevicesAsync(new ExtenderSession());
					break;
				}

				++waitCount;
			}

			session.commit(2, 1);
			return true;
		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * The posted reboot holds the worker for up to about three minutes, delaying every task queued
	 * behind it.
	 */
	public boolean rebootInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("rebootInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.reboot(session);
				}
			});
			return true;
		}
	}

	/**
	 * A single RT_restartService call on api level 1 or more. Unlike reboot, it does not change
	 * connectionState and does not wait.
	 */
	public boolean restartService(ExtenderSession session) {
		int apiLevelInt;
		session.addParam("restartService", "");
		session.start();
		if (!this.connectionState.equals("Connected")) {
			session.commit(2, -1001);
			return false;
		}
		if(this.apiLevel.length() > 0) {
			apiLevelInt = Integer.parseInt(this.apiLevel);
		} else {
			apiLevelInt = -1;
		}

		if(apiLevelInt >= 1) {
			int result = this.dutUtil.RT_restartService();
			if(result != 0) {
				String error = DUTUtil.strError(result);
				LogHelper.logMessage("ASDevice", "RT_restartService = " + result);
				LogHelper.logMessage("ASDevice", "RT_restartService = " + error);
				session.addParam("RT_restartService", String.valueOf(result));
				session.commit(2, -1);
				return false;
			}

			session.addParam("RT_restartService", String.valueOf(result));
			session.commit(2, 1);
			return true;
		}

		session.addParam("skip", String.valueOf(apiLevelInt));
		session.commit(2, -1002);
		return true;
	}

	/**
	 * true only means the task was posted. The outcome appears in the session.
	 */
	public boolean restartServiceInThread(final ExtenderSession session) {
		if(this.workerHandler == null || session == null) {
			return false;
		} else {
			this.pendingRequests.add(session);
			session.addParam(this.name, "");
			session.addParam("restartServiceInThread", "");
			this.workerHandler.post(new Runnable() {
				@Override
				public void run() {
					RouterDevice.this.restartService(session);
				}
			});
			return true;
		}
	}

	/**
	 * Reads the named value through RT_getNVRAM and returns the raw reply text. setAuthAccount
	 * parses that text as JSON keyed by the same name. A non-zero code is logged, and the method
	 * returns null.
	 */
	private String getNvram(String data) {
		StringBuilder response = new StringBuilder();
		int code = this.dutUtil.RT_getNVRAM(data, response);
		String result = null;
		if(code != 0) {
			String error = DUTUtil.strError(code);
			LogHelper.logMessage("ASDevice", "getData = " + code);
			LogHelper.logMessage("ASDevice", "getData = " + error);
		} else {
			result = response.toString();
			Log.d("ASDevice", "getData Success! : " + result);
		}
		return result;
	}
}

/*
 * Keeps one process-wide engine that finds routers and similar devices on the local network, saves
 * them and keeps them up to date. powerOn sets things up in this order: context and preferences,
 * the network and Wi-Fi scan receivers, a multicast lock, the stored encryption method,
 * loadDevices, and finally a one-second Handler tick; powerOff saves and then undoes these steps.
 * Device discovery, Wi-Fi scans and WAN checks each run on their own thread and report progress
 * through an ExtenderSession and the shared discoverState, wifiState and wanCheckState fields.
 * discoverDevices merges DUTUtil replies into the devices list by MAC address, orders the list and
 * writes it back through saveDevices, which can encrypt passwords and MACs with KeyStoreCrypto.
 * updateNetworkState compares the Wi-Fi address, SSID, BSSID and gateway with the stored ones and
 * starts a new discovery when they differ.
 */
package app.extender;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.core.content.FileProvider;

import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUT_PKT_GET_INFO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtenderEngine {
    // ===========================================================
    // Nested
    // ===========================================================

    public interface TimeListener {
        /**
         *
         * @param time Current time
         */
        public boolean onTick(long time);
    }

    // ===========================================================
    // Fields
    // ===========================================================

    public boolean forceMatch = false;

    /**
     * True only between a full powerOn and powerOff. powerOn uses it to skip setting up again,
     * notifyTimeListeners posts nothing while it is false, and powerOff with it false only drops
     * the context.
     */
    public boolean powered = false;
    public String vendor = "Northwind Labs";
    public String productName = "Northwind Relay";
    /**
     * This default lasts only until powerOn replaces it with the package's versionName. If the
     * package lookup fails, the default stays and is still logged and passed to QisController.
     */
    public String appVersion = "20160524";

    /**
     * powerOn sets this just before it configures DUTUtil. Nothing in this class clears it, so it
     * stays true after powerOff.
     */
    public boolean libInitialized = false;
    public String libVersion = "";
    /**
     * While true, onTimerTick does no periodic work, and updateNetworkState stops after renewing
     * the multicast lock, so no WAN check or rediscovery starts. The tick counter keeps advancing
     * meanwhile.
     */
    public boolean suspended = false;

    ////////
    public Context context = null;
    /**
     * Empty means device passwords and MAC addresses are stored as plain text. powerOn first sets
     * it to the method read from preferences, for loading, and then to RSA_KEYINKEYSTORE, so every
     * later saveDevices encrypts. cryptoManager must be non-null whenever this is non-empty.
     */
    public String encryptMethod = "";
    public KeyStoreCrypto cryptoManager = null;

    private SharedPreferences prefs = null;
    private Handler handler = null;
    /**
     * Milliseconds between ticks, because it goes straight to Handler.postDelayed. The modulo
     * counts in onTimerTick assume this one-second period.
     */
    private long tickInterval = 1000;
    private long tickCount = 0;
    /**
     * Each session passed to an async method is appended here before its thread starts.
     */
    public ArrayList pendingTasks = new ArrayList();

    public boolean termsAccepted = false;

    /**
     * The runnable reposts itself before doing the tick's work, so the next tick is timed from the
     * start of this one and the period does not grow with the time onTimerTick takes. tickCount is
     * increased after the work, so the first tick sees 0.
     */
    private Runnable tickRunnable = new Runnable() {
        public void run() {
            handler.postDelayed(this, tickInterval);
            onTimerTick();
            tickCount++;
        }
    };
    /**
     * Listeners called by notifyTimeListeners. addTimeListener and removeTimeListener keep null
     * and duplicate entries out of it.
     */
    private ArrayList timeListeners = new ArrayList();

    // Single listener notified when a device discovery finishes
    private TimeListener timeListener = null;

    ////////

    public ArrayList<RouterDevice> devices = new ArrayList<RouterDevice>();

    /**
     * 0 before any discovery, 1 while one runs, 2 after it finishes. discoverDevicesAsync reads it
     * to refuse a run that would overlap.
     */
    public int discoverState = 0;

    /**
     * Raw replies from the last discoverDeviceInfos call. It is cleared at the start of each call,
     * so after a failed call it is empty and discoverDevices finds no candidates in that round.
     */
    public ArrayList dutInfos = new ArrayList();

    /**
     * SSID reported by a newly added device whose address equals the phone's gateway address. It
     * is set only when such a device is first added, not when an existing one is refreshed.
     */
    public String gatewaySsid = "";

    ipComparator ipComparator = new ipComparator();
    /**
     * Orders devices by ipAddress for the list built after discovery. Each byte is masked to
     * 0..255, so the comparison is unsigned.
     */
    private class ipComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return compareIp((RouterDevice)arg0, (RouterDevice)arg1);
        }
        // Compares the address byte by byte, starting with the lowest byte
        public int compareIp(RouterDevice o1, RouterDevice o2) {
            int result = 0;
            long ip1 = 0;
            long ip2 = 0;

            ip1 = o1.ipAddress;
            ip2 = o2.ipAddress;
            // Example: for addresses 0x0A01 and 0x0B00 the low bytes are 0x01 and 0x00, so the
            // second sorts first even though its whole value is larger. Higher bytes are compared
            // only when all lower ones are equal.
            ip1 = ip1 & 0xFF;
            ip2 = ip2 & 0xFF;
            if (ip1 < ip2) {
                return -1;
            } else if (ip1 > ip2) {
                return 1;
            }

            ip1 = o1.ipAddress;
            ip2 = o2.ipAddress;
            ip1 = ip1 >> 8;
            ip1 = ip1 & 0xFF;
            ip2 = ip2 >> 8;
            ip2 = ip2 & 0xFF;
            if (ip1 < ip2) {
                return -1;
            } else if (ip1 > ip2) {
                return 1;
            }

            ip1 = o1.ipAddress;
            ip2 = o2.ipAddress;
            ip1 = ip1 >> 16;
            ip1 = ip1 & 0xFF;
            ip2 = ip2 >> 16;
            ip2 = ip2 & 0xFF;
            if (ip1 < ip2) {
                return -1;
            } else if (ip1 > ip2) {
                return 1;
            }

            ip1 = o1.ipAddress;
            ip2 = o2.ipAddress;
            ip1 = ip1 >> 24;
            ip1 = ip1 & 0xFF;
            ip2 = ip2 >> 24;
            ip2 = ip2 & 0xFF;
            if (ip1 < ip2) {
                return -1;
            } else if (ip1 > ip2) {
                return 1;
            }

            // Reached only when all four bytes match. Equal addresses then compare as 0, and
            // because Collections.sort is stable they keep their relative order.
            return result;
        }
    }

    /**
     * While a platform multicast lock is held, Wi-Fi does not filter out multicast packets. This
     * one is held from powerOn to powerOff and renewed on each network change that is detected.
     */
    private WifiManager.MulticastLock multicastLock = null;

    /**
     * WifiApInfo entries from the last successful scan, strongest signal first. discoverWifi
     * rebuilds the list in place on its worker thread.
     */
    public ArrayList wifiScanResults = new ArrayList();

    /**
     * Follows the same 0, 1, 2 steps as discoverState, but for Wi-Fi scans. discoverWifiAsync
     * returns null while it is 1.
     */
    public int wifiState = 0;

    /**
     * True from the moment a scan is requested until scanReceiver sees results. discoverWifi polls
     * it to end its wait early, and it does not request a new scan while an earlier one is still
     * pending.
     */
    private boolean scanPending = false;

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            LogHelper.logMessage("AiHomeEngine", "wifiManagerScanReceiver onReceive SCAN_RESULTS_AVAILABLE_ACTION");
            // Clearing the flag is all this receiver does. discoverWifi reads the results itself
            // with getScanResults once its wait loop ends.
            scanPending = false;
        }
    };

    signalComparator signalComparator = new signalComparator();
    private class signalComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return compareSignal((WifiApInfo)arg0, (WifiApInfo)arg1);
        }
        /**
         * Sorts by signalLevel, highest first. Levels -40 and -70 give -1, so the -40 access point
         * comes first. Equal levels return 0 and keep their scan order.
         */
        public int compareSignal(WifiApInfo o1, WifiApInfo o2) {
            int result = 0;
            int s1 = 0;
            int s2 = 0;
            s1 = o1.signalLevel;
            s2 = o2.signalLevel;
            if (s1 > s2) {
                return -1;
            } else if (s1 < s2) {
                return 1;
            }
            return result;
        }
    }



    /**
     * startNetworkReceiver creates and registers it, and stopNetworkReceiver drops it. Both
     * methods decide what to do from networkReceiverRegistered, not from this reference.
     */
    public NetworkChangeReceiver networkReceiver = null;
    public boolean networkReceiverRegistered = false;
    public boolean networkConnected = false;
    public boolean networkIsWiFi = false;
    public String ipAddress = "";
    public String macAddress = "";
    public String ssid = "";
    public String bssid = "";
    public String gatewayIp = "";
    /**
     * 0 when the last updateNetworkState call saw no change, 1 when it saw one, and 2 once
     * rediscovery has started for that change.
     */
    public int networkChangeState = 0;

    public boolean wanReachable = false;
    /**
     * 0 before any check, 1 while checkWanAccess runs, 2 when it ends. checkWanAsync does nothing
     * while it is 1.
     */
    public int wanCheckState = 0;

    /**
     * Free-form lines written after the device blocks in the feedback log file. Each entry is cast
     * to String when it is written.
     */
    public ArrayList extraLogLines = new ArrayList();

    // ===========================================================
    // Constructors
    // ===========================================================

    private ExtenderEngine() {
        // Initialization happens in powerOn
    }

    /**
     * Replaces the singleton with a new engine that is not powered and returns it. The old
     * instance's timer, receivers, lock and device workers are left as they are, so powerOff has
     * to be called on it first if they need to stop.
     */
    public static ExtenderEngine resetInstance() {
        instance = new ExtenderEngine();
        return instance;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Write log file and return uri
     * @param act
     * @return null if writing failed
     */
    private Uri writeLogFile(Activity act) {
        // log filename
        String logFilename = "";
        // Uses the external cache directory and falls back to the internal cache when external
        // storage is unavailable. The FileProvider used below has to expose whichever directory is
        // chosen.
        String logPath = "";
        if (act.getExternalCacheDir() != null)
            logPath = act.getExternalCacheDir().getPath();
        else
            logPath = act.getCacheDir().getPath();
        // The timestamp only counts whole seconds, so two logs written in the same second get the
        // same name and the later one overwrites the earlier.
        logFilename = logPath + "/Log_" + (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date(System.currentTimeMillis()))+".txt";

        try {
            File log = new File(logFilename);

            String logContent = "";
            // Each device becomes a block numbered from 1. For example, the first device is
            // written as [1], followed by lines for its name, firmware, api level, host, discovery
            // status and connection status.
            for (int i=0; i < devices.size(); i++) {
                RouterDevice device = devices.get(i);
                logContent = logContent + "\n\n" + "[" + String.valueOf(i+1) + "]";
                logContent = logContent + "\n" +"Device name: "+device.name;
                logContent = logContent + "\n" +"Device firmware: "+device.firmwareVersion;
                logContent = logContent + "\n" +"Device api level: "+device.apiLevel;
                logContent = logContent + "\n" +"Device ip address: "+device.hostString;
                logContent = logContent + "\n" +"Device discovery status: "+device.status;
                logContent = logContent + "\n" +"Device connection status: "+device.connectionState;
            }
            logContent = logContent + "\n\n";
            for (int i=0; i < extraLogLines.size(); i++) {
                logContent = logContent + "\n" + (String)extraLogLines.get(i);
            }

            try (FileOutputStream fos = new FileOutputStream(log)) {
                // String.getBytes without a charset uses the platform's default encoding.
                byte[] dataBuffer = logContent.getBytes();
                fos.write(dataBuffer);
                fos.flush();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        // Reached only when writing succeeded. getUriForFile needs a provider with the authority
        // packageName.fileprovider declared for the app, with paths that cover the cache
        // directory; otherwise it throws instead of returning null.
        return FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", new File(logFilename));
    }
    /**
     * Draws the activity's root view into a JPEG in the same cache directory as the log and
     * returns a content URI that can be shared, or null when any step throws.
     */
    private Uri captureScreenshot(Activity act) {
        // Screenshot filename
        String screenshotFilename = "";
        String screenshotPath = "";
        if (act.getExternalCacheDir() != null)
            screenshotPath = act.getExternalCacheDir().getPath();
        else
            screenshotPath = act.getCacheDir().getPath();
        screenshotFilename = screenshotPath + "/Screenshot_" + (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date(System.currentTimeMillis()))+".jpg";

        try {
            View v = act.getWindow().getDecorView().getRootView();
            v.setDrawingCacheEnabled(true);

            // The drawing cache is copied into a new bitmap before the cache is disabled, because
            // disabling the cache releases the bitmap it held.
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            File shot = new File(screenshotFilename);

            try (FileOutputStream fos = new FileOutputStream(shot)) {
                // Quality 80 on JPEG's 0..100 scale trades file size against detail. compress
                // writes straight into the open stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
            }

            return FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", new File(screenshotFilename));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes every pending message and callback on the handler. That includes the tick and
     * anything else posted through it, such as delayed restart checks, delayed discoveries and
     * listener notifications. Setting the reference to null lets startTimer create a fresh
     * handler.
     */
    private void stopTimer() {
        LogHelper.logMessage("AiHomeEngine", "AiExtenderEngine timerPowerOff");
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void startTimer() {
        LogHelper.logMessage("AiHomeEngine", "AiExtenderEngine timerPowerOn");

        if (handler != null) return;
        // A Handler made with no arguments binds to the calling thread's Looper, so startTimer
        // must run on a thread that has one. All ticks and delayed tasks then run on that thread.
        handler = new Handler();

        handler.postDelayed(tickRunnable, tickInterval);

    }

    /**
     * Runs on the handler's thread once per tick. The work is spread over a ten-tick cycle so no
     * two jobs start on the same tick: router-type refreshes run on ticks 2, 12, 22, client lists
     * on ticks 3, 13, 23, and a WAN check on ticks 59, 119.
     */
    private void onTimerTick() {
        if (!suspended) {

        } else {
            // When suspended, all the work below is skipped, but the runnable still reposts and
            // counts, so the position in the cycle keeps moving.
            return;
        }




        /**
         * Refresh routers, repeaters and PLCs
         */
        if (tickCount % 10 == 2) {
            // Only devices that are both Online and Connected are refreshed, each through a call
            // chosen by its type. DSL, Cable Modem and WMP devices get nothing in this step.
            for (int i=0; i < devices.size(); i++) {
                RouterDevice device = devices.get(i);
                if (device.status.equals("Online") && device.connectionState.equals("Connected")) {
                    if (device.type.equals("Router")) device.getSystemStatusInThread(new ExtenderSession());
                    if (device.type.equals("Repeater")) device.getWirelessLinkRateInThread(new ExtenderSession());
                    if (device.type.equals("PLC")) device.getPlcPhyRateInThread(new ExtenderSession());
                }
            }
        }

        /**
         * Refresh devices
         */
        if (tickCount % 10 == 3) {
            // Client lists are fetched for every Online and Connected device, whatever its type.
            for (int i=0; i < devices.size(); i++) {
                RouterDevice device = devices.get(i);
                if (device.status.equals("Online") && device.connectionState.equals("Connected")) {
                    device.getClientListInThread(new ExtenderSession());
                }
            }
        }

        /**
         * WAN Ping
         */
        if (tickCount % 60 == 59) {
            checkWanAsync(new ExtenderSession());
        }

    }

    /**
     * Runs on a worker thread. It requests a scan, waits for scanReceiver, copies the latest
     * results into wifiScanResults and sorts them. A null session returns before wifiState or the
     * session is touched.
     */
    private boolean discoverWifi(ExtenderSession session) {
        LogHelper.logMessage("AiHomeEngine", "wifiDiscover");

        if (session==null) return false;
        session.addParam("wifiDiscover", "");

        session.start();
        // wifiState is 1 while running and 2 when finished, whether it worked or not. commit
        // gets -1 on every failure path and 1 on success.
        wifiState = 1;

        if (context == null) {
            wifiState = 2;
            session.commit(2, -1);
            return false;
        }

        // Uses the application context, so the Wi-Fi service is not tied to an activity context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            wifiState = 2;
            session.commit(2, -1);
            return false;
        }

        // Scan Wifis
        if (!scanPending) {
            scanPending = true;
            boolean scanStarted = wifiManager.startScan();
            // If the scan request is rejected, the flag is cleared at once. The wait loop below
            // then exits without sleeping, and the results cached from the last scan are read.
            if (!scanStarted) {
                scanPending = false;
            }

            // Wait for scan result
            int maxWait = 100; // 10 seconds, 100ms*100
            // Waits for at most 100 sleeps of 100 ms and ends early as soon as scanReceiver clears
            // scanPending. If the ten seconds run out first, the flag stays true, so later calls
            // skip startScan and only read results until a broadcast arrives.
            for (int i = 0; i < maxWait && scanPending; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Get scan results
        List<ScanResult> list = wifiManager.getScanResults();
        if (list ==null) {
            wifiState = 2;
            session.commit(2, -1);
            return false;
        }
        // Cleared only after a non-null result list is returned, so a failed read leaves the
        // previous results in place.
        wifiScanResults.clear();
        WifiApInfo apInfo;
        ScanResult apResult;

        for (int i=0; i< list.size(); i++) {
            apResult = list.get(i);
            apInfo = new WifiApInfo();
            apInfo.ssid = apResult.SSID;

            apInfo.bssid = apResult.BSSID;
            apInfo.signalLevel = apResult.level;

            apInfo.frequency = apResult.frequency;
            apInfo.scanResult = apResult;

            wifiScanResults.add(apInfo);
        }
        // Uses signalComparator, so entry 0 is the strongest access point.
        Collections.sort(wifiScanResults, signalComparator);

        LogHelper.logMessage("AiHomeEngine", "scanResults " + wifiScanResults.size());
        wifiState = 2;
        session.commit(2, 1);
        return true;
    }

    /**
     * Returns false only when there is no context. unregisterReceiver itself throws if
     * scanReceiver is not registered on this context.
     */
    private boolean unregisterScanReceiver() {
        if (context == null) return false;

        context.unregisterReceiver(scanReceiver);
        return true;
    }

    private boolean registerScanReceiver() {
        if (context == null) return false;

        // On API 34 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot send it broadcasts. Earlier releases use the two-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        return true;
    }

    /**
     * Drops the lock reference even when release throws, so acquireMulticastLock then creates a
     * new lock. Returns false only when there is no context.
     */
    private boolean releaseMulticastLock() {
        if (context == null) return false;

        if (multicastLock != null) {
            try {
                multicastLock.release();
                LogHelper.logMessage("AiHomeEngine", "wifiMulticastLock.release()");
            } catch (Exception e) {
                LogHelper.logMessage("AiHomeEngine", "wifiMulticastLock.release() exception");
            }
            multicastLock = null;
        }

        return true;
    }

    /**
     * Creates a new lock on each call. updateNetworkState and powerOn release the old one before
     * calling this. Returns false only when WifiManager or the lock is null; an exception from
     * acquire is logged and still counts as success.
     */
    private boolean acquireMulticastLock() {
        if (context == null) return false;

        boolean acquireMulticastLockSuccess = true;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            acquireMulticastLockSuccess = false;
        } else {
            multicastLock = wifiManager.createMulticastLock("AiHome MulticastLock");
            if (multicastLock == null) {
                acquireMulticastLockSuccess = false;
            } else {
                try {
                    multicastLock.acquire();
                    LogHelper.logMessage("AiHomeEngine", "wifiMulticastLock.acquire()");
                } catch (Exception e) {
                    LogHelper.logMessage("AiHomeEngine", "wifiMulticastLock.acquire() exception");
                }
            }
        }

        if (acquireMulticastLockSuccess) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Runs on a worker thread started by discoverDevicesAsync. On Wi-Fi it polls DUTUtil for up to
     * four rounds, merges each supported reply into devices by MAC address and signs in to devices
     * that answer a ping. It then marks unseen devices Offline, reorders the list, saves it and
     * notifies timeListener. Off Wi-Fi the polling is skipped, so every device that is not
     * restarting goes Offline.
     */
    private boolean discoverDevices(ExtenderSession session) {
        LogHelper.logMessage("AiHomeEngine", "deviceDiscover");

        if (session==null) return false;
        session.addParam("deviceDiscover", "");

        session.start();

        discoverState = 1;

        // MAC addresses of supported replies across all rounds. It can hold duplicates, which only
        // affects the contains checks below, and its size decides whether polling stops early.
        ArrayList ids = new ArrayList();

        LogHelper.logMessage("AiHomeEngine", "deviceDiscover networkIsConnected = " + networkConnected);
        LogHelper.logMessage("AiHomeEngine", "deviceDiscover networkIsWiFi = " + networkIsWiFi);

        /**
         * Discover
         */
        if (networkIsWiFi) {
            for (int i = 0; i < 4; i++) {
                // Each round replaces dutInfos with fresh replies, so only the latest round is
                // processed below. Devices seen only in an earlier round have already been merged,
                // and their MACs stay in ids.
                discoverDeviceInfos();

                LogHelper.logMessage("AiHomeEngine", "deviceDiscover deviceInfos.size = " + dutInfos.size());

                DUT_PKT_GET_INFO dutInfo;
                for (int j = 0; j < dutInfos.size(); j++) {
                    dutInfo = (DUT_PKT_GET_INFO) dutInfos.get(j);

                    String productId = dutInfo.ProductID;
                    if (productId == null) productId = "";

                    String ssid = dutInfo.SSID;
                    if (ssid == null) ssid = "";

                    String firmwareVersion = dutInfo.FirmwareVersion;
                    if (firmwareVersion == null) firmwareVersion = "";

                    String macAddress = dutInfo.MacAddress;
                    if (macAddress == null) macAddress = "";

                    String netMask = dutInfo.NetMask;
                    if (netMask == null) netMask = "";

                    String printerInfo = dutInfo.PrinterInfo;
                    if (printerInfo == null) printerInfo = "";

                    long ipAddress = dutInfo.IPAddress;

                    // Classify
                    boolean isSupported = false;
                    // A reply is accepted when its ProductID contains any prefix from a fixed
                    // list. A reply with no ProductID gets an empty string, which matches none of
                    // them.
                    if (productId.contains("RT-")) isSupported = true;
                    if (productId.contains("BRT-")) isSupported = true;
                    if (productId.contains("GT")) isSupported = true;
                    if (productId.contains("GX")) isSupported = true;
                    if (productId.contains("GS")) isSupported = true;
                    if (productId.contains("TUF")) isSupported = true;
                    if (productId.contains("CT")) isSupported = true;
                    if (productId.contains("TX")) isSupported = true;
                    if (productId.contains("ZenWiFi_")) isSupported = true;
                    if (productId.contains("ExpertWiFi_")) isSupported = true;

                    if (productId.contains("DSL-")) isSupported = true;
                    if (productId.contains("CM-")) isSupported = true;

                    if (productId.contains("4G-")) isSupported = true;

                    if (productId.contains("RP-")) isSupported = true;

                    if (productId.contains("PL-")) isSupported = true;
                    if (productId.contains("WMP-")) isSupported = true;

                    // When forceMatch is set, every reply is accepted whatever its ProductID.
                    if (forceMatch) isSupported = true;

                    if (isSupported) {
                        ids.add(macAddress);

                        // A capability's sub-record is read only when its bit is fully set in
                        // ExtendCap. When the bit is clear, the derived strings stay empty and are
                        // stored that way on the device.
                        boolean extendCapWEBDAVEnabled = ((dutInfo.ExtendCap & DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV) == DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV);
                        LogHelper.logMessage("AiHomeEngine", "dutInfo.ExtendCap = " + dutInfo.ExtendCap);
                        LogHelper.logMessage("AiHomeEngine", "DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV = " + DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV);
                        LogHelper.logMessage("AiHomeEngine", "extendCapWEBDAVEnabled = " + extendCapWEBDAVEnabled);

                        String dutWebdavIsNotDefault = "";
                        String dutWebdavEnableWebDav = "";
                        if (extendCapWEBDAVEnabled) {
                            dutWebdavIsNotDefault = String.valueOf(dutInfo.WebdavInfo.isNotDefault);
                            dutWebdavEnableWebDav = String.valueOf(dutInfo.WebdavInfo.EnableWebDav);
                        }

                        boolean extendCapAAEEnabled = ((dutInfo.ExtendCap & DUT_PKT_GET_INFO.EXTEND_CAP_AAE_BASIC) == DUT_PKT_GET_INFO.EXTEND_CAP_AAE_BASIC);
                        LogHelper.logMessage("AiHomeEngine", "dutInfo.ExtendCap = " + dutInfo.ExtendCap);
                        LogHelper.logMessage("AiHomeEngine", "DUT_PKT_GET_INFO.EXTEND_CAP_AAE_BASIC = " + DUT_PKT_GET_INFO.EXTEND_CAP_AAE_BASIC);
                        LogHelper.logMessage("AiHomeEngine", "extendCapAAEEnabled = " + extendCapAAEEnabled);

                        String dutTunnelEnableAAE = "";
                        String dutTunnelAAEDevID = "";
                        if (extendCapAAEEnabled) {
                            dutTunnelEnableAAE =  String.valueOf(dutInfo.TunnelInfo.EnableAAE);
                            dutTunnelAAEDevID =  String.valueOf(dutInfo.TunnelInfo.AAEDeviceID);;
                        }

                        boolean extendCapSWCTRLEnabled = ((dutInfo.ExtendCap & DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL) == DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL);
                        LogHelper.logMessage("AiHomeEngine", "dutInfo.ExtendCap = " + dutInfo.ExtendCap);
                        LogHelper.logMessage("AiHomeEngine", "DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL = " + DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL);
                        LogHelper.logMessage("AiHomeEngine", "extendCapSWCTRLEnabled = " + extendCapSWCTRLEnabled);

                        String dutSwctrlAiHOMEAPILevel = "";
                        if (extendCapSWCTRLEnabled) {
                            dutSwctrlAiHOMEAPILevel = String.valueOf((dutInfo.SWCtrlInfo.AiHOMEAPILevel));
                        }

                        LogHelper.logMessage("AiHomeEngine", "ProductID " + productId);
                        LogHelper.logMessage("AiHomeEngine", "SSID " + ssid);
                        LogHelper.logMessage("AiHomeEngine", "FirmwareVersion " + firmwareVersion);
                        LogHelper.logMessage("AiHomeEngine", "MacAddress " + macAddress);
                        LogHelper.logMessage("AiHomeEngine", "NetMask " + netMask);
                        LogHelper.logMessage("AiHomeEngine", "PrinterInfo " + printerInfo);
                        LogHelper.logMessage("AiHomeEngine", "IPAddress " + DUTUtil.inetNtoA(ipAddress));

                        LogHelper.logMessage("AiHomeEngine", "isNotDefault " + dutWebdavIsNotDefault);
                        LogHelper.logMessage("AiHomeEngine", "EnableWebDav " + dutWebdavEnableWebDav);
                        LogHelper.logMessage("AiHomeEngine", "EnableAAE " + dutTunnelEnableAAE);
                        LogHelper.logMessage("AiHomeEngine", "AAEDeviceID " + dutTunnelAAEDevID);
                        LogHelper.logMessage("AiHomeEngine", "AiHOMEAPILevel " + dutSwctrlAiHOMEAPILevel);

                        // Find in saved devices
                        boolean deviceFound = false;
                        RouterDevice device = null;
                        for (int k = 0; k < devices.size(); k++) {
                            device = devices.get(k);
                            // The MAC comparison ignores case, so a saved lower-case address
                            // matches an upper-case reply. A match refreshes the discovered fields
                            // but keeps the saved firmware version, nickname, credentials and
                            // port.
                            if (device.macAddress.equalsIgnoreCase(macAddress)) {
                                device.status = ("Online");
                                device.discoverySource = ("Local");

                                device.productId = (productId);
                                device.ssid = (ssid);
                                device.netMask = (netMask);

                                device.printerInfo = (printerInfo);
                                device.ipAddress = (ipAddress);

                                device.webdavIsNotDefault = (dutWebdavIsNotDefault);
                                device.enableWebDav = (dutWebdavEnableWebDav);

                                device.enableAae = (dutTunnelEnableAAE);
                                device.aaeDeviceId = (dutTunnelAAEDevID);
                                device.apiLevel = (dutSwctrlAiHOMEAPILevel);

                                device.name = productId;
                                device.type = "Router";

                                // The first matching prefix wins. A ProductID that matches none of
                                // these, such as one accepted only through the GT prefix, keeps
                                // the Router default set just above.
                                if (productId.contains("RT-")) device.type = "Router";
                                else if (productId.contains("BRT-")) device.type = "Router";
                                else if (productId.contains("DSL-")) device.type = "DSL";
                                else if (productId.contains("CM-")) device.type = "Cable Modem";
                                else if (productId.contains("RP-")) device.type = "Repeater";
                                else if (productId.contains("PL-")) device.type = "PLC";
                                else if (productId.contains("WMP-")) device.type = "WMP";

                                // host and hostString both get the dotted form that
                                // DUTUtil.inetNtoA makes from the reply's address.
                                device.host = device.hostString = DUTUtil.inetNtoA(ipAddress);

                                // Only a device that is Disconnected or Restarting is pinged and
                                // signed in again. A Connected device is left alone, and a failed
                                // ping leaves the device in its current state.
                                if (device.connectionState.equals("Disconnected") || device.connectionState.equals("Restarting")) {
                                    if (ping(device.hostString)) {
                                        device.signInInThread(new ExtenderSession());
                                    }
                                }
                                deviceFound = true;
                                break;
                            }
                        }
                        if (!deviceFound) {
                            // Add to saved devices
                            device = new RouterDevice();
                            device.initUtil();

                            device.status = ("Online");
                            device.discoverySource = ("Local");
                            device.connectionState = ("Disconnected");


                            device.productId = (productId);
                            device.ssid = (ssid);
                            device.firmwareVersion = (firmwareVersion);
                            device.macAddress = (macAddress);
                            device.netMask = (netMask);

                            device.printerInfo = (printerInfo);
                            device.ipAddress = (ipAddress);

                            device.webdavIsNotDefault = (dutWebdavIsNotDefault);
                            device.enableWebDav = (dutWebdavEnableWebDav);

                            device.enableAae = (dutTunnelEnableAAE);
                            device.aaeDeviceId = (dutTunnelAAEDevID);
                            device.apiLevel = (dutSwctrlAiHOMEAPILevel);

                            device.name = productId;
                            device.type = "Router";

                            if (productId.contains("RT-")) device.type = "Router";
                            else if (productId.contains("BRT-")) device.type = "Router";
                            else if (productId.contains("DSL-")) device.type = "DSL";
                            else if (productId.contains("CM-")) device.type = "Cable Modem";
                            else if (productId.contains("RP-")) device.type = "Repeater";
                            else if (productId.contains("PL-")) device.type = "PLC";
                            else if (productId.contains("WMP-")) device.type = "WMP";

                            // A new device gets fixed defaults: the nickname "My " plus its
                            // ProductID, port 80 over http, and empty credentials.
                            device.nickname = ("My " + productId);
                            device.hostString = (DUTUtil.inetNtoA(ipAddress));
                            device.hostPort = 80;
                            device.hostProtocol = "http";
                            device.username = "";
                            device.password = "";

                            device.host = (device.hostString);
                            device.port = device.hostPort;
                            // The comparison is between two different constant strings, so new
                            // devices always get protocol 0.
                            device.protocol = ("http".equalsIgnoreCase("https")) ? 1 : 0;
                            device.sslEnabled = false;

                            devices.add(device);

                            // The worker starts only after the device is in the list. The ping and
                            // sign-in come next, and the sign-in uses its own new session.
                            device.startWorker();

                            if (ping(device.hostString)) {
                                device.signInInThread(new ExtenderSession());
                            }




                            // Compares against the gatewayIp recorded by the network receiver.
                            // Both are dotted strings and are compared ignoring case.
                            if (device.hostString.equalsIgnoreCase(gatewayIp)) {
                                gatewaySsid = device.ssid;
                            }

                        }
                    }
                }

                // Round 0 always sleeps and moves on to round 1, which gives late replies a second
                // chance. From round 1 on, polling stops as soon as any supported device has been
                // seen. For example, a device found in round 0 means two polls and one 500 ms
                // sleep; with nothing found, all four rounds run with four sleeps.
                if (i<1 || ids.size()<=0) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {

                    }
                } else {
                    break;
                }
            }

        }


        /**
         * Clean
         */
        RouterDevice device = null;

        for (int i=0; i<devices.size(); i++) {
            device = devices.get(i);

            LogHelper.logMessage("AiHomeEngine", "deviceDiscover devices " + device.name + " " + device.macAddress);

            if (ids.contains(device.macAddress)) {
                device.status = ("Online");
                device.discoverySource = ("Local");
            } else {
                // Devices in Restarting or Restart failed are exempt, which leaves their
                // connection state for scheduleRestartCheck to examine. All others become Offline
                // and Disconnected, and a state 2 record is added to their operation log.
                if (!device.connectionState.equals("Restarting") && !device.connectionState.equals("Restart failed")) {
                    device.status = ("Offline");
                    device.discoverySource = ("Local");
                    device.connectionState = ("Disconnected");

                    TimestampedRecord record = new TimestampedRecord();
                    record.label = ("");
                    record.state = 2;
                    device.operationLog.add(record);
                }
            }

        }

        // Sorting by address first means that after the split below, the online group and the
        // offline group are each in address order.
        Collections.sort(devices, ipComparator);

        LogHelper.logMessage("AiHomeEngine", "deviceDiscover devices.size = " + devices.size());

        ArrayList offlineDevices = new ArrayList();
        // Walks backwards and inserts at the front of offlineDevices, which keeps the offline
        // devices in their sorted order. Example: [A online, B offline, C online, D offline]
        // becomes [A, C, B, D]. Any status other than Online counts as offline here, including the
        // empty status of loaded devices.
        for (int i=devices.size()-1; i>=0; i--) {
            device = devices.get(i);
            if (device.status .equals( ("Online"))) {

            } else {
                devices.remove(device);
                offlineDevices.add(0, device);
            }
        }
        devices.addAll(offlineDevices);

        // Saved before discoverState changes, so the stored list already matches what listeners
        // see once discovery reports finished.
        saveDevices();

        /**
         * Trigger idle notification
         */
        discoverState = 2;

        // The field is copied into a local, so a setTimeListener(null) from another thread between
        // the check and the call cannot cause a null dereference. The listener's return value is
        // ignored.
        TimeListener listener = null;
        listener = timeListener;
        if (listener != null) {
            long now = System.currentTimeMillis();
            listener.onTick(now);
        }

        session.commit(2, 1);
        return true;
    }

    /**
     * Created when the class loads. getInstance returns whatever object this field currently
     * holds, which resetInstance can replace.
     */
    private static ExtenderEngine instance = new ExtenderEngine();

    public static ExtenderEngine getInstance() {
        return instance;
    }

    /**
     *
     * @return Return false if failed
     */
    public boolean pause() {
        LogHelper.logMessage("AiHomeEngine", "AiExtenderEngine powerPause");
        // Pausing only saves the list; the timer, receivers and workers keep running.
        saveDevices();


        return true;
    }

    /**
     *
     * @return Return false if failed
     */
    public boolean resume() {
        // Resuming only logs, since pause stopped nothing.
        LogHelper.logMessage("AiHomeEngine", "AiExtenderEngine powerResume");

        return true;
    }

    /**
     *
     * @param timeListener
     * @return Return false if failed
     */
    public boolean removeTimeListener(TimeListener timeListener) {
        // Removing a listener that was never added counts as success; only a null argument returns
        // false.
        if (timeListener == null) return false;

        if (timeListeners.contains(timeListener)==false) return true;

        timeListeners.remove(timeListener);

        return true;
    }

    /**
     * Save data
     * @return Return false if failed
     */
    public boolean saveDevices() {
        LogHelper.logMessage("AiHomeEngine", "saveDevices");

        // Nothing is written without the preferences, which exist only between powerOn and
        // powerOff.
        if (prefs == null) return false;

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonDevices = new JSONArray();

            RouterDevice device = null;
            JSONObject jsonDevice = null;

            String devicePasswordEncrypted = "";
            String macAddressEncrypted = "";

            for (int i = 0; i < devices.size(); i++) {
                device = devices.get(i);
                // Devices whose webdavIsNotDefault is "0" are left out of the saved list entirely.
                if (device.webdavIsNotDefault.equalsIgnoreCase("0")) {

                } else {
                    devicePasswordEncrypted = device.password;
                    macAddressEncrypted = device.macAddress;
                    // Password and MAC are encrypted only when a method is set; otherwise they are
                    // saved as plain text. Both locals are reassigned for each saved device, so no
                    // value carries over from one device to the next.
                    if (encryptMethod.length() > 0) {
                        devicePasswordEncrypted = cryptoManager.encrypt(encryptMethod, devicePasswordEncrypted);
                        macAddressEncrypted = cryptoManager.encrypt(encryptMethod, macAddressEncrypted);
                    }

                    jsonDevice = new JSONObject();
                    // order is the device's position in the full list plus one, so skipped devices
                    // leave gaps; saving positions 0 and 2 gives orders 1 and 3. loadDevices does
                    // not read this key and uses array order instead.
                    jsonDevice.put("order", i + 1);

                    jsonDevice.put("name", device.name);
                    jsonDevice.put("type", device.type);
                    jsonDevice.put("nickname", device.nickname);
                    jsonDevice.put("hostString", device.hostString);
                    jsonDevice.put("port", device.hostPort);
                    jsonDevice.put("protocol", device.hostProtocol);
                    jsonDevice.put("username", device.username);
                    jsonDevice.put("password", devicePasswordEncrypted);

                    jsonDevice.put("ProductID", device.productId);
                    jsonDevice.put("MacAddress", macAddressEncrypted);
                    jsonDevice.put("FirmwareVersion", device.firmwareVersion);
                    jsonDevice.put("SSID", device.ssid);
                    jsonDevice.put("IPAddress", device.ipAddress);
                    jsonDevice.put("wanIP", device.wanIpAddress);

                    jsonDevice.put("EnableWebDav", device.enableWebDav);

                    jsonDevice.put("EnableAAE", device.enableAae);
                    jsonDevice.put("AAEDeviceID", device.aaeDeviceId);

                    jsonDevice.put("remoteConnectionEnabled", device.remoteConnectionEnabled);
                    jsonDevice.put("remoteConnectionHostname", device.remoteConnectionHostname);
                    jsonDevice.put("remoteConnectionPort", device.remoteConnectionPort);
                    jsonDevice.put("remoteConnectionProtocol", device.remoteConnectionProtocol);

                    jsonDevice.put("routerAuthenticationMethod", device.routerAuthenticationMethod);
                    jsonDevice.put("routerAuthenticationHttpsPort", device.routerAuthenticationHttpsPort);

                    jsonDevice.put("routerHttpWANAccessEnabled", device.routerHttpWANAccessEnabled);
                    jsonDevice.put("routerHttpWANAccessMethod", device.routerHttpWANAccessMethod);
                    jsonDevice.put("routerHttpWANAccessHttpPort", device.routerHttpWANAccessHttpPort);
                    jsonDevice.put("routerHttpWANAccessHttpsPort", device.routerHttpWANAccessHttpsPort);

                    jsonDevice.put("routerDdnsEnabled", device.routerDdnsEnabled);
                    jsonDevice.put("routerDdnsHostname", device.routerDdnsHostname);
                    jsonDevice.put("routerDdnsServiceProvider", device.routerDdnsServiceProvider);

                    jsonDevices.put(jsonDevice);
                }
            }

            jsonObject.put("devices", jsonDevices);

            String jsonText = jsonObject.toString();

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("devices", jsonText);
            // The method used for this save is stored with the list, so the next powerOn knows how
            // to decrypt it.
            prefsEditor.putString("appEncryptMethod", encryptMethod);
            // commit writes synchronously on the calling thread, so the data is stored before this
            // method returns true.
            prefsEditor.commit();
        }catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        LogHelper.logMessage("AiHomeEngine", "saveDevices success");

        return true;
    }

    /**
     * Builds an email intent with device details and up to two attachments, a screenshot and the
     * device log, then shows the system chooser. It always returns true; an attachment that could
     * not be made is just left out.
     */
    public boolean sendFeedback(Activity act) {

        String osModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        /**
         * Eamil destinations
         */
        String[] tos = {"feedback.one@mail.example","feedback.two@mail.example"};

        /**
         * Eamil subject
         */
        String subject = "Android " + productName + " feedback from " + osModel + " " + osVersion;

        /**
         * Eamil body
         */
        String textBody = "Writer your feedback";
        textBody = textBody + "\n\n\n" + "App version: " + appVersion;
        textBody = textBody + "\n" + "Mobile brand: " + Build.BRAND;
        textBody = textBody + "\n" + "Mobile model: " + Build.MODEL;
        textBody = textBody + "\n" + "Mobile version: " + Build.VERSION.RELEASE;





        // SEND_MULTIPLE is used so that EXTRA_STREAM can carry a list of URIs, even when only one
        // or none was created.
        String intentAction = Intent.ACTION_SEND_MULTIPLE;

        String intentType = "text/plain";

        Intent emailIntent = new Intent(intentAction);
        // Set MIME type according to your file
        emailIntent.setType(intentType);

        // Insert data
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  tos);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, textBody);

        // attachments
        ArrayList uris = new ArrayList();

        // screenshot
        Uri screenshotUri = captureScreenshot(act);
        if (screenshotUri != null) uris.add(screenshotUri);

        // log file
        Uri logUri = writeLogFile(act);
        // A null URI means the file could not be written, so it is not attached.
        if (logUri != null) uris.add(logUri);

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        act.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));

        return true;
    }



    /**
     * Replaces any earlier listener; passing null stops the call made at the end of discovery.
     */
    public void setTimeListener(TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    /**
     * A password counts as weak if it is null or empty, if it appears inside one of six character
     * sequences forwards or backwards, if it exactly matches an entry in the common list, or if it
     * is one character repeated. All matching is case-sensitive.
     */
    public boolean isWeakPassword(String password) {
        if (password == null) return true;

        if (password.length() == 0) return true;

        ArrayList sequences = new ArrayList();
        sequences.add("abcdefghijklmnopqrstuvwxyz");
        sequences.add("01234567890");
        sequences.add("~!@#$%^&*()_+");
        sequences.add("qwertyuiop");
        sequences.add("asdfghjkl");
        sequences.add("zxcvbnm");

        String abc = "";

        // The password must be a substring of a sequence, not the other way round. "cdef" and
        // "fedc" are caught through the alphabet and its reverse, but "abcx" is not. The last
        // three sequences follow keyboard rows.
        for (int j = 0; j < sequences.size(); j++) {
            abc = (String) sequences.get(j);

            // abcd
            if (abc.contains(password)) return true;

            // dcba
            abc = new StringBuffer(abc).reverse().toString();
            if (abc.contains(password)) return true;

        }

        abc = "";

        ArrayList commonPasswords = new ArrayList();

        commonPasswords.add("123123");
        commonPasswords.add("abc123");
        commonPasswords.add("ashley");
        commonPasswords.add("bailey");
        commonPasswords.add("dragon");
        commonPasswords.add("letmein");
        commonPasswords.add("master");
        commonPasswords.add("michael");
        commonPasswords.add("monkey");
        commonPasswords.add("qazwsx");
        commonPasswords.add("shasow");
        commonPasswords.add("admin");
        commonPasswords.add("adminpassword");
        commonPasswords.add("baseball");
        commonPasswords.add("football");
        commonPasswords.add("iloveyou");
        commonPasswords.add("loginpassword");
        commonPasswords.add("passw0rd");
        commonPasswords.add("password");
        commonPasswords.add("sunshine");
        commonPasswords.add("superman");
        commonPasswords.add("trustno1");
        commonPasswords.add("useradmin");
        commonPasswords.add("userpassword");

        // Exact, case-sensitive match only: "password" is weak here, while "Password" and
        // "password1" do not match.
        if (commonPasswords.contains(password)) {
            return true;
        }

        // aaa
        abc = password.replace(password.substring(0,1),"");
        // Removing every copy of the first character leaves nothing only when all characters are
        // the same. "aaaa" becomes "" and is weak; "abab" becomes "bb" and passes this test.
        // replace works on the literal string, not on a pattern.
        if (abc.length() == 0) return true;

        return false;
    }

    /**
     * Remove device from list
     * @param device
     */
    public void removeDevice(RouterDevice device) {
        // The removal is saved at once, so the device does not come back on the next powerOn
        // unless discovery finds it again.
        devices.remove(device);
        saveDevices();
    }

    /**
     * Starts discoverWifi on a new thread and returns its session right away. While a scan is
     * already running it returns null and starts nothing.
     */
    public ExtenderSession discoverWifiAsync() {
        if (wifiState == 1) {
            return null;
        }

        final ExtenderSession session = new ExtenderSession();
        pendingTasks.add(session);

        session.addParam("AiHomeEngine", "");
        session.addParam("wifiDiscoverInThread", "");

        // super.run on a plain Thread has no target and does nothing; the real work is the
        // discoverWifi call.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                discoverWifi(session);
            }
        };

        thread.start();



        return session;
    }

    /**
     * Notified on timer tick
     * @param timeListener
     * @return Return false if failed
     */
    public boolean addTimeListener(TimeListener timeListener) {
        // Adding a listener twice changes nothing and still returns true; null returns false.
        if (timeListener == null) return false;

        if (timeListeners.contains(timeListener)) return true;

        timeListeners.add(timeListener);

        return true;
    }

    /**
     * Posts one notification to run 100 ms later on the handler's thread instead of calling
     * listeners directly. Nothing happens when the engine is not powered or the timer is stopped.
     * Every registered listener receives the same timestamp.
     */
    public void notifyTimeListeners() {
        if (powered == false) return;

        if (handler == null) {
            return;
        }

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        long now;
                        TimeListener listener = null;

                        now = System.currentTimeMillis();
                        // Going from the end lets a listener remove itself during onTick without
                        // shifting the listeners not yet called. The boolean each listener returns
                        // is ignored.
                        for (int i = timeListeners.size() - 1; i >= 0; i--) {
                            listener = (TimeListener) timeListeners.get(i);
                            listener.onTick(now);
                        }
                    }
                }, 100);
    }

    /**
     * Posts a check that runs after delayTime milliseconds: a device still Restarting becomes
     * Restart failed and gets a state 5 record, while a device whose state changed in the meantime
     * is left alone. It uses handler, which exists only while the timer runs.
     */
    public boolean scheduleRestartCheck(long delayTime, final RouterDevice device) {
        LogHelper.logMessage("AiHomeEngine", "deviceCheckRestartAfterQIS");


        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.logMessage("AiHomeEngine", "deviceCheckRestartAfterQIS start");
                        if (device.connectionState.equals("Restarting")) {
                            device.connectionState = "Restart failed";
                            TimestampedRecord record = new TimestampedRecord();
                            record.label = ("");
                            record.state = 5;
                            device.operationLog.add(record);
                        }
                    }
                }, delayTime);

        return true;
    }

    /**
     * After delayTime milliseconds, starts a new device discovery and a Wi-Fi scan, each with its
     * own check for a run already in progress. It also needs the timer's handler.
     */
    public boolean scheduleDiscoverAfterSetup(long delayTime) {
        LogHelper.logMessage("AiHomeEngine", "deviceDiscoverAfterQIS");

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.logMessage("AiHomeEngine", "deviceDiscoverAfterQIS start");
                        discoverDevicesAsync(new ExtenderSession());
                        discoverWifiAsync();
                    }
                }, delayTime);

        return true;
    }

    /**
     * Discover devices async
     * @return Return false if failed
     */
    public synchronized boolean discoverDevicesAsync(final ExtenderSession session) {
        // A call that would overlap a running discovery reports success without using the given
        // session, so that session is never started or committed.
        if (discoverState == 1) {
            return true;
        }

        if (session==null) return false;

        // Set before the thread starts, so a second call that comes at once is refused too.
        discoverState = 1;

        // Only sessions that actually start a run are kept in pendingTasks.
        pendingTasks.add(session);

        session.addParam("AiHomeEngine", "");
        session.addParam("deviceDiscoverInThread", "");

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                discoverDevices(session);
            }
        };

        thread.start();



        return true;
    }

    /**
     *
     * @return Return false if failed
     */
    public boolean discoverDeviceInfos() {
        // Runs one DUTUtil discovery with the argument 1000, logs each reply's fields and copies
        // every reply into dutInfos. Returns false on a non-zero error code, and dutInfos is then
        // empty.
        LogHelper.logMessage("AiHomeEngine", "deviceDiscoverUsingInfoServer");

        int err = 0;
        String errorMessage = "";
        ArrayList dutInfoList = new ArrayList();

        dutInfos.clear();

        // DUTUtil fills dutInfoList and returns 0 on success. Any other value is an error code,
        // which strError turns into text.
        err = DUTUtil.deviceDiscover(1000, dutInfoList);

        if ( err != 0) {
            errorMessage = DUTUtil.strError(err);
            LogHelper.logMessage("AiHomeEngine", "errorMessage = " + errorMessage);
            return false;
        } else{

            DUT_PKT_GET_INFO dutInfo;

            LogHelper.logMessage("AiHomeEngine", "dutInfos " + dutInfoList.size());

            for (int i=0; i < dutInfoList.size(); i++) {
                dutInfo = (DUT_PKT_GET_INFO) dutInfoList.get(i);

                LogHelper.logMessage("AiHomeEngine", "i="+i);

                String productId = dutInfo.ProductID;
                if (productId == null) productId = "";

                String ssid = dutInfo.SSID;
                if (ssid == null) ssid = "";

                String firmwareVersion = dutInfo.FirmwareVersion;
                if (firmwareVersion == null) firmwareVersion = "";

                String macAddress = dutInfo.MacAddress;
                if (macAddress == null) macAddress = "";

                String netMask = dutInfo.NetMask;
                if (netMask == null) netMask = "";

                String printerInfo = dutInfo.PrinterInfo;
                if (printerInfo == null) printerInfo = "";

                long ipAddress = dutInfo.IPAddress;

                String dutWebdavIsNotDefault = String.valueOf(dutInfo.WebdavInfo.isNotDefault);

                String dutSwctrlAiHOMEAPILevel = String.valueOf((dutInfo.SWCtrlInfo.AiHOMEAPILevel));

                LogHelper.logMessage("AiHomeEngine", "dutInfo.ProductID " + productId);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.SSID " + ssid);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.FirmwareVersion " + firmwareVersion);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.MacAddress " + macAddress);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.NetMask " + netMask);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.PrinterInfo " + printerInfo);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.IPAddress " + DUTUtil.inetNtoA(ipAddress));

                LogHelper.logMessage("AiHomeEngine", "dutInfo.WebdavInfo.isNotDefault " + dutWebdavIsNotDefault);
                LogHelper.logMessage("AiHomeEngine", "dutInfo.SWCtrlInfo.AiHomeAPILevel " + dutSwctrlAiHOMEAPILevel);



                // Every reply is kept; discoverDevices filters them by ProductID later.
                dutInfos.add(dutInfo);
            }
        }

        LogHelper.logMessage("AiHomeEngine", "deviceInfos " + dutInfos.size());

        return true;
    }

    /**
     * Load devices
     * @return Return false if failed
     */
    public boolean loadDevices() {
        LogHelper.logMessage("AiHomeEngine", "loadDevices");

        // Loading needs the preferences opened by powerOn. Loaded devices are appended to the
        // current list, not swapped in for it.
        if (prefs == null) return false;

        try {
            String json = prefs.getString("devices", "");

            // The "" default given to getString marks a missing key. The method then returns false
            // and the list stays unchanged.
            if (json == "") {
                LogHelper.logMessage("AiHomeEngine", "loadDevices empty");
                return false;
            }

            JSONObject jsonObject = new JSONObject(json);

            // A stored object with no devices array throws JSONException, which ends loading with
            // false. A parse error partway through leaves the devices already read in the list.
            JSONArray jsonDevices = jsonObject.getJSONArray("devices");

            JSONObject jsonDevice = null;
            RouterDevice device = null;

            for (int i = 0; i < jsonDevices.length(); i++) {
                jsonDevice = jsonDevices.getJSONObject(i);

                device = new RouterDevice();
                device.initUtil();

                // Loaded devices have an empty status and stay Disconnected until
                // discovery sees them.
                device.status = ("");
                device.discoverySource = ("Local");
                device.connectionState = ("Disconnected");

                device.name = jsonDevice.has("name") ? jsonDevice.getString("name") : "";

                device.type = jsonDevice.has("type") ? jsonDevice.getString("type") : "";
                // Stored types are matched ignoring case and rewritten in their standard spelling;
                // an unknown or missing type becomes Router. For example, "plc" loads as PLC and
                // "Switch" as Router.
                if (device.type.equalsIgnoreCase("Router")) {
                    device.type = ("Router");
                } else if (device.type.equalsIgnoreCase("DSL")) {
                    device.type = ("DSL");
                } else if (device.type.equalsIgnoreCase("Cable Modem")) {
                    device.type = ("Cable Modem");
                } else if (device.type.equalsIgnoreCase("Repeater")) {
                    device.type = ("Repeater");
                } else if (device.type.equalsIgnoreCase("PLC")) {
                    device.type = ("PLC");
                } else if (device.type.equalsIgnoreCase("WMP")) {
                    device.type = ("WMP");
                } else {
                    device.type = ("Router");
                }

                device.hostString = jsonDevice.has("hostString") ? jsonDevice.getString("hostString") : "";
                // Every key is optional. A missing key gives an empty string, 0 or false, so
                // records that lack some keys still load.
                device.hostPort = jsonDevice.has("port") ? jsonDevice.getInt("port") : 0;
                device.hostProtocol = jsonDevice.has("protocol") ? jsonDevice.getString("protocol") : "";

                device.username = jsonDevice.has("username") ? jsonDevice.getString("username") : "";
                device.password = jsonDevice.has("password") ? jsonDevice.getString("password") : "";

                device.productId = jsonDevice.has("ProductID") ? jsonDevice.getString("ProductID") : "";
                device.macAddress = jsonDevice.has("MacAddress") ? jsonDevice.getString("MacAddress") : "";
                device.firmwareVersion = jsonDevice.has("FirmwareVersion") ? jsonDevice.getString("FirmwareVersion") : "";
                device.ssid = jsonDevice.has("SSID") ? jsonDevice.getString("SSID") : "";
                device.ipAddress = jsonDevice.has("IPAddress") ? jsonDevice.getLong("IPAddress") : 0;
                device.wanIpAddress = jsonDevice.has("wanIP") ? jsonDevice.getString("wanIP") : "";

                device.enableWebDav = jsonDevice.has("EnableWebDav") ? jsonDevice.getString("EnableWebDav") : "";

                device.enableAae = jsonDevice.has("EnableAAE") ? jsonDevice.getString("EnableAAE") : "";
                device.aaeDeviceId = jsonDevice.has("AAEDeviceID") ? jsonDevice.getString("AAEDeviceID") : "";

                device.remoteConnectionEnabled = jsonDevice.has("remoteConnectionEnabled") ? jsonDevice.getBoolean("remoteConnectionEnabled") : false;
                device.remoteConnectionHostname = jsonDevice.has("remoteConnectionHostname") ? jsonDevice.getString("remoteConnectionHostname") : "";
                device.remoteConnectionPort = jsonDevice.has("remoteConnectionPort") ? jsonDevice.getString("remoteConnectionPort") : "";
                device.remoteConnectionProtocol = jsonDevice.has("remoteConnectionProtocol") ? jsonDevice.getString("remoteConnectionProtocol") : "";

                device.routerAuthenticationMethod = jsonDevice.has("routerAuthenticationMethod") ? jsonDevice.getString("routerAuthenticationMethod") : "";
                device.routerAuthenticationHttpsPort = jsonDevice.has("routerAuthenticationHttpsPort") ? jsonDevice.getString("routerAuthenticationHttpsPort") : "";

                device.routerHttpWANAccessEnabled = jsonDevice.has("routerHttpWANAccessEnabled") ? jsonDevice.getString("routerHttpWANAccessEnabled") : "";
                device.routerHttpWANAccessMethod = jsonDevice.has("routerHttpWANAccessMethod") ? jsonDevice.getString("routerHttpWANAccessMethod") : "";
                device.routerHttpWANAccessHttpPort = jsonDevice.has("routerHttpWANAccessHttpPort") ? jsonDevice.getString("routerHttpWANAccessHttpPort") : "";
                device.routerHttpWANAccessHttpsPort = jsonDevice.has("routerHttpWANAccessHttpsPort") ? jsonDevice.getString("routerHttpWANAccessHttpsPort") : "";

                device.routerDdnsEnabled = jsonDevice.has("routerDdnsEnabled") ? jsonDevice.getString("routerDdnsEnabled") : "";
                device.routerDdnsHostname = jsonDevice.has("routerDdnsHostname") ? jsonDevice.getString("routerDdnsHostname") : "";
                device.routerDdnsServiceProvider = jsonDevice.has("routerDdnsServiceProvider") ? jsonDevice.getString("routerDdnsServiceProvider") : "";

                // When no nickname is stored, it is built from the ProductID read above, as "My "
                // plus that id, so ProductID has to be read first.
                device.nickname = jsonDevice.has("nickname") ? jsonDevice.getString("nickname") : ("My " + device.productId);

                device.host = (device.hostString);
                device.port = device.hostPort;
                // Unlike a newly discovered device, a loaded device keeps https when its saved
                // protocol says so. "HTTPS" gives 1; anything else gives 0.
                device.protocol = ("https".equalsIgnoreCase(device.hostProtocol)) ? 1 : 0;
                device.sslEnabled = false;

                String devicePasswordEncrypted = "";
                String macAddressEncrypted = "";

                // Decrypts with the method in effect when powerOn called this method, which is the
                // one stored beside the list. With no method set, the stored values are used as
                // they are.
                if (encryptMethod.length() > 0) {
                    devicePasswordEncrypted = device.password;
                    macAddressEncrypted = device.macAddress;
                    device.password = cryptoManager.decrypt(encryptMethod, devicePasswordEncrypted);
                    device.macAddress = cryptoManager.decrypt(encryptMethod, macAddressEncrypted);
                }

                // Each loaded device starts its worker as soon as it is added.
                devices.add(device);

                device.startWorker();



                LogHelper.logMessage("AiHomeEngine", "loadDevices name = " + device.name + ", AAEDeviceID = " + device.aaeDeviceId);
            }


        } catch (JSONException e) {

            e.printStackTrace();
            return false;
        }

        LogHelper.logMessage("AiHomeEngine", "loadDevices success " + devices.size());

        return true;
    }

    /**
     *
     * @param session
     * @return Return false if failed
     */
    public boolean checkWanAccess(ExtenderSession session) {
        // WAN check driven by a session and run on checkWanAsync's thread. wanReachable holds the
        // outcome and wanCheckState shows progress. The return value says whether the check ran,
        // not whether the WAN is reachable.
        if (session == null) return false;

        session.addParam("networkCheckWan", "");

        session.start();

        wanCheckState = 1;

        // With no context the check stops here: the session is not committed and wanReachable
        // keeps its old value.
        if (context == null) {
            wanCheckState = 2;
            return false;
        }

        boolean result = false;

        // Three public hosts are tried in turn, and the first success ends the chain. At most
        // three pings run, each limited to five seconds.
        result = ping("www.google.com");
        if (result == false) {
            result = ping("www.baidu.com");
        }
        if (result == false) {
            result = ping("www.yandex.com");
        }

        wanReachable = result;

        wanCheckState = 2;
        session.commit(2, 1);
        return true;
    }

    public boolean checkWanAsync(final ExtenderSession session) {
        // If a check is already running, this returns true without starting a thread or recording
        // the session.
        if (wanCheckState==1) {
            return true;
        }

        if (session==null) return false;

        pendingTasks.add(session);

        session.addParam("AiHomeEngine", "");
        session.addParam("networkCheckWanInThread", "");

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                checkWanAccess(session);
            }
        };

        thread.start();



        return true;
    }

    /**
     * Runs the system ping command, waits for it to exit and treats exit status 0 as reachable. An
     * IO error or interruption is printed and gives false. The host string is added to the command
     * as it is.
     */
    public boolean ping(String serverIp) {
        boolean result = false;

        String line = "";
        StringBuffer sb = null;
        String stderrorLine = "";
        StringBuffer stderror = null;
        try {
            // -c 2 sends two echo requests and -w 5 limits the whole run to five seconds, so this
            // call blocks its thread for about that long at most.
            Process p = Runtime.getRuntime().exec("ping -c 2 -w 5 " + serverIp);



            int status = p.waitFor();

            // stdout
            sb = new StringBuffer();

            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(isr);
            for (; ; ) {
                line = bufferedReader.readLine();
                if (line == null) break;
                sb.append(line + " " + "\n");
            }

            // stderr
            stderror = new StringBuffer();

            BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            for (; ; ) {
                stderrorLine = errorReader.readLine();
                if (stderrorLine == null) break;
                stderror.append(stderrorLine);
            }

            // Exit status 0 means at least one reply came back. Any other status, including the
            // time limit running out with no reply, counts as unreachable.
            if (status == 0) {
                result = true;

                LogHelper.logDebug("AiHomeEngine", "Ping success");
            } else {
                LogHelper.logDebug("AiHomeEngine", "Ping fail");
            }

            bufferedReader.close();
            errorReader.close();

            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     *
     * @return Return false if failed
     */
    public boolean stopNetworkReceiver() {
        // When nothing is registered this returns true without using the context.
        if (networkReceiverRegistered == false) return true;



        try {
            // If unregistering fails, the failure is logged and the flag is still cleared, so a
            // later startNetworkReceiver registers a new receiver.
            if (networkReceiver != null) context.unregisterReceiver(networkReceiver);
        }
        catch (Exception e) {
            LogHelper.logMessage("AiHomeEngine", "AiExtender networkReceiverPowerOff exception");
        }

        networkReceiver = null;
        networkReceiverRegistered = false;

        return true;
    }



    /**
     *
     * @return Return false if failed
     */
    public boolean startNetworkReceiver() {
        // When a receiver is already registered, nothing below is refreshed. The snapshot is taken
        // only on the first registration after power-on or after a context switch.
        if (networkReceiverRegistered == true) return true;

        // First snapshot of connectivity. With no active network, both flags keep their earlier
        // values.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            networkConnected = netInfo.isConnectedOrConnecting();
            networkIsWiFi = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }

        LogHelper.logMessage("AiHomeEngine", "networkIsConnected = " + networkConnected + ", networkIsWiFi = " + networkIsWiFi);

        checkWanAsync(new ExtenderSession());

        if (networkIsWiFi) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                LogHelper.logMessage("AiHomeEngine", wifiInfo.toString());
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                LogHelper.logMessage("AiHomeEngine", dhcpInfo.toString());
                int i = wifiInfo.getIpAddress();
                // WifiInfo gives the address with the first part in the lowest byte, so the bytes
                // are shifted down in turn: 0x6401A8C0 prints as 192.168.1.100.
                ipAddress = String.format("%d.%d.%d.%d",
                        (i & 0xFF),
                        (i >> 8 & 0xFF),
                        (i >> 16 & 0xFF),
                        (i >> 24 & 0xFF));
                macAddress = wifiInfo.getMacAddress();
                ssid = wifiInfo.getSSID();
                if (wifiInfo.getBSSID() != null) {
                    bssid = wifiInfo.getBSSID();
                } else {
                    bssid = "";
                }
                // getSSID wraps valid UTF-8 names in double quotes, so the quotes are removed;
                // "Home" with quotes becomes Home.
                ssid = ssid.replace("\"", "");

                i = dhcpInfo.gateway;
                gatewayIp = String.format("%d.%d.%d.%d",
                        (i & 0xFF),
                        (i >> 8 & 0xFF),
                        (i >> 16 & 0xFF),
                        (i >> 24 & 0xFF));
            } catch (Exception e) {
                // A failure leaves ipAddress empty, while fields read before the failure keep
                // their new values.
                ipAddress = "";
            }
        }

        LogHelper.logMessage("AiHomeEngine", "AiExtender networkIpAddress=" + ipAddress);


        // A new receiver object is made at each registration; the one that stopNetworkReceiver
        // unregistered is not reused.
        networkReceiver = new NetworkChangeReceiver();

        IntentFilter networkFilter = new IntentFilter();
        // action android.net.conn.CONNECTIVITY_CHANGE is fired on any kind on network change and when it disconnect and connect
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");


        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(networkReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(networkReceiver, networkFilter);
        }


        // Set only after registerReceiver returns, so if registration throws the flag stays false
        // and a later call tries again.
        networkReceiverRegistered = true;

        return true;
    }

    /**
     *
     * @param connected
     * @param isWiFi
     * @return Return false if failed
     */
    public boolean updateNetworkState(boolean connected, boolean isWiFi) {
        // Compares the new Wi-Fi details with the stored ones and then stores them. On a change it
        // renews the multicast lock and, unless suspended, starts a device discovery and a Wi-Fi
        // scan. Every call that is not suspended starts a WAN check.
        LogHelper.logMessage("AiHomeEngine", "AiExtender networkUpdateState");

        if (context == null) return false;

        // Each new value starts as the current one, so any field that is not read, as when off
        // Wi-Fi, compares equal below.
        String newIpAddress = ipAddress;



        String newSsid = ssid;
        String newBssid = bssid;
        String newGatewayIp = gatewayIp;

        if (isWiFi) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                LogHelper.logMessage("AiHomeEngine", wifiInfo.toString());
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                LogHelper.logMessage("AiHomeEngine", dhcpInfo.toString());
                int i = wifiInfo.getIpAddress();
                newIpAddress = String.format("%d.%d.%d.%d",
                        (i & 0xFF),
                        (i >> 8 & 0xFF),
                        (i >> 16 & 0xFF),
                        (i >> 24 & 0xFF));
                newSsid = wifiInfo.getSSID();
                if (wifiInfo.getBSSID() != null) {
                    newBssid = wifiInfo.getBSSID();
                } else {
                    newBssid = "";
                }
                newSsid = newSsid.replace("\"", "");

                i = dhcpInfo.gateway;
                newGatewayIp = String.format("%d.%d.%d.%d",
                        (i & 0xFF),
                        (i >> 8 & 0xFF),
                        (i >> 16 & 0xFF),
                        (i >> 24 & 0xFF));
            } catch (Exception e) {
                // On a read failure only the address is set back to its stored value. Fields read
                // before the failure keep their new values and take part in the comparison.
                newIpAddress = ipAddress;
            }
        }

        LogHelper.logMessage("AiHomeEngine", "AiExtender networkIsWiFi=" + networkIsWiFi + ", isWiFi=" + isWiFi);
        // Any switch between Wi-Fi and non-Wi-Fi counts as a change. Staying on Wi-Fi counts only
        // if the address, SSID, BSSID or gateway differ, ignoring case; staying off Wi-Fi never
        // counts. For example, moving to another access point of the same network changes bssid
        // and starts rediscovery.
        if (networkIsWiFi==true && isWiFi==false) {
            networkChangeState = 1;
        } else if (networkIsWiFi==false && isWiFi==true) {
            networkChangeState = 1;
        } else if (networkIsWiFi==true && isWiFi==true) {

            networkChangeState = 0;

            if (newIpAddress.equalsIgnoreCase(ipAddress) == false) networkChangeState = 1;

            if (newSsid.equalsIgnoreCase(ssid) == false) networkChangeState = 1;
            if (newBssid.equalsIgnoreCase(bssid) == false) networkChangeState = 1;

            if (newGatewayIp.equalsIgnoreCase(gatewayIp) == false) networkChangeState = 1;
        } else  {
            // networkIsWiFi==false && isWiFi==false
            networkChangeState = 0;
        }


        // The new values are stored before anything is started, so the discoveries below see the
        // current gateway and flags.
        ipAddress = newIpAddress;
        ssid = newSsid;
        bssid = newBssid;
        gatewayIp = newGatewayIp;

        networkConnected = connected;
        networkIsWiFi = isWiFi;



        // The lock is renewed even while suspended, because this happens before the suspension
        // check.
        if (networkChangeState == 1) {
            releaseMulticastLock();
            acquireMulticastLock();
        }

        // While suspended, networkChangeState stays 1 and no discovery starts. The next call works
        // the state out again from scratch, so a change seen while suspended does not by itself
        // start discovery later.
        if (suspended == true) {
            return true;
        }

        checkWanAsync(new ExtenderSession());

        // Each discovery checks whether it is already running, so one still in progress is not
        // restarted.
        if (networkChangeState == 1) {
            networkChangeState = 2;

            discoverDevicesAsync(new ExtenderSession());
            discoverWifiAsync();
        }

        return true;
    }

    /**
     * Power off
     * @return Return false if failed
     */
    public boolean powerOff() {
        LogHelper.logMessage("AiHomeEngine", "powerOff");

        // When the engine is not powered, only the context reference is dropped.
        if (powered == false) {
            context = null;
            return true;
        }

        // Order matters: the tick stops first so no refresh runs on devices being taken down, and
        // saveDevices runs while prefs and cryptoManager still exist.
        stopTimer();

        saveDevices();

        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).stopWorker();
        }
        // Each worker is stopped before the list is cleared. The next powerOn reloads the list
        // from preferences.
        devices.clear();

        stopNetworkReceiver();
        unregisterScanReceiver();
        releaseMulticastLock();

        // The context is dropped only now because the receiver and lock calls above need it.
        context = null;
        prefs = null;

        cryptoManager = null;
        encryptMethod = "";

        powered = false;

        return true;
    }

    /**
     * Power on, load all data
     * @return Return false if failed
     */
    public boolean powerOn(Context context) {
        LogHelper.logMessage("AiHomeEngine", "powerOn");

        // A repeat call with the same context does nothing. A different context moves the
        // receivers and the multicast lock onto it without reloading devices or restarting the
        // timer.
        if (powered) {
            if (this.context != context) {

                /**
                 * Re-register with the new context
                 */
                stopNetworkReceiver();
                unregisterScanReceiver();
                releaseMulticastLock();
                // The new context is stored between the two groups: the stop calls unregister from
                // the old context and the start calls register on the new one.
                this.context = context;
                startNetworkReceiver();
                registerScanReceiver();
                acquireMulticastLock();

            }
            return true;
        }

        this.context = context;

        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            this.appVersion = pkgInfo.versionName;
            LogHelper.logMessage("AiHomeEngine", "appVersion = " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logMessage("AiHomeEngine", "appVersion = " + appVersion);
        }

        // The device list, the encryption method and the user settings all live in a private
        // preferences file named MainActivity.
        prefs = this.context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        boolean keepScreenAwake = prefs.getBoolean("appKeepScreenAwake", false);

        // DUTUtil debug output is turned off and the library version is recorded for the logs.
        libInitialized = true;
        DUTUtil.debug(false);
        libVersion = DUTUtil.libVersionText();
        LogHelper.logMessage("AiHomeEngine", "DUTUtil version " + libVersion);

        startNetworkReceiver();
        registerScanReceiver();
        acquireMulticastLock();

        termsAccepted = prefs.getBoolean("isAcceptTermsofUse", false);

        // Replaces the model table with this fixed array of 15 entries on every first power-on.
        QisController.DeviceModels.models = new PageState[] {
                QisController.DeviceModels.modelRpAc51,
                QisController.DeviceModels.modelRpAc52,
                QisController.DeviceModels.modelRpAc53,
                QisController.DeviceModels.modelRpAc55,
                QisController.DeviceModels.modelRpAc56,
                QisController.DeviceModels.modelRpAc58,
                QisController.DeviceModels.modelRpAc66,
                QisController.DeviceModels.modelRpAc68u,
                QisController.DeviceModels.modelRpAc87,
                QisController.DeviceModels.modelRpN12,
                QisController.DeviceModels.modelRpN14,
                QisController.DeviceModels.modelRpN53,
                QisController.DeviceModels.modelRpN54,
                QisController.DeviceModels.modelAsusRp,
                QisController.DeviceModels.modelWmpN12,
        };
        QisController.getInstance().logTag = productName;
        QisController.getInstance().appVersion = this.appVersion;




        // From here on, powerOff does a full teardown instead of only dropping the context.
        powered = true;

        /////
        // Encrypt method
        encryptMethod = prefs.getString("appEncryptMethod", "");
        cryptoManager = KeyStoreCrypto.getInstance();
        // Only the two method names checked here set up keys for loading. Anything else, including
        // an empty value, loads the stored passwords and MACs as plain text. Example: a list saved
        // with AES is decrypted with AES here and encrypted again with RSA_KEYINKEYSTORE at the
        // next save.
        if (encryptMethod.equalsIgnoreCase("RSA_KEYINKEYSTORE")) {
            cryptoManager.initKeys(context, encryptMethod);
        } else if (encryptMethod.equalsIgnoreCase("AES")) {
            cryptoManager.initKeys(context, encryptMethod);
        } else {
            encryptMethod = "";
        }
        // Load saved devices with the stored encrypt method
        loadDevices();
        // update encryptMethod to default after load
        encryptMethod = "RSA_KEYINKEYSTORE";
        cryptoManager.initKeys(context, "RSA_KEYINKEYSTORE");

        // The tick starts last, after devices are loaded, so the first refresh works on the
        // restored list.
        startTimer();
        /////

        return true;
    }
}

// ===========================================================
// END OF FILE
// ===========================================================

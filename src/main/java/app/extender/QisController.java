package app.extender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import com.valvibex.DUTUtil.AP_INFO;
import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUTUtilInteger;
import com.valvibex.DUTUtil.DUTUtilLong;
import com.valvibex.DUTUtil.DUT_PKT_GET_INFO;
import com.valvibex.DUTUtil.PAP_INFO;
import com.valvibex.DUTUtil.SCANRESULT_INFO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  QisController
{
    /**
     * When true, together with operationMode "Extend" and an apiLevel of 1 or more,
     * applySettings() takes the path that switches the device operation mode and sends repeater
     * settings, instead of the router or repeater sequences.
     */
    public boolean upgradeKitMode = false;
	/**
	 * Only used in the feedback mail subject; the log calls in this class pass the same text as a
	 * literal.
	 */
	public String logTag= "AiWizard";
	/**
	 * Written into the feedback message body by sendFeedback().
	 */
	public String appVersion= "20160913 1.0.0.108";
	public ArrayList devices= new ArrayList();
	public Context context= null;
	/**
	 * Scan entry of the device being set up, stored by initialize(). Its ssid and bssid are what
	 * the connect loops compare the phone's current Wi-Fi against, and the Wi-Fi methods read it
	 * without a null check, so initialize() has to run before them.
	 */
	public ScanResult2 defaultRouter= null;
	/**
	 * Model entry of defaultRouter. Its setupMode text chooses between the router path and the
	 * SetupRepeater or SetupClientMode path in signIn(), applySettings(), waitRouterRestart(),
	 * addNetworkToWifiManager() and getFirmwareInfo().
	 */
	public PageState deviceModel= null;
	/**
	 * Quoted SSIDs of saved networks that were enabled before the phone switched networks, plus
	 * band networks that could not be enabled. Entries are appended without a duplicate check;
	 * waitRouterRestart() enables every saved network whose SSID is listed here, without forcing a
	 * connection.
	 */
	public ArrayList disabledSsids= new ArrayList();
	/**
	 * Discovery entries from the last searchNetworkDevices() call; cleared at the start of each
	 * search and scanned by getRouterInfo() for the entry whose address matches the gateway.
	 */
	public ArrayList dutInfos= new ArrayList();
	/**
	 * Outcome of connectToDevice(): 0 while unknown or running, 1 once joined, -1 when the Android
	 * 10+ network request reports unavailable or lost. Any non-zero value written during its wait
	 * loop ends that loop with false; connectTime records when the value was set.
	 */
	public int connectState= 0;
	public long connectTime= 0;
	/**
	 * Saved configuration of the device network, set by connectToDeviceWifi(). While the phone is
	 * not on the device network, connectToDevice() and waitDeviceWifiConnected() re-enable its
	 * networkId each round; networkId -1 means there is nothing to enable.
	 */
	public WifiConfiguration currentWifiConfig= null;
	/**
	 * Dotted IPv4 gateway read from DHCP by getCurrentGateway() after connecting; signIn() returns
	 * false while it is empty and uses it both for discovery and for hostAddress.
	 */
	public String gatewayAddress= "";
	/**
	 * Outcome of signIn(). getWanType() and getWanStatus() poll only while it stays 0, so setting
	 * it to any other value during sign-in ends those loops; signInTime records when it changed.
	 */
	public int signInState= 0;
	public long signInTime= 0;
	/**
	 * routerProductId, routerFirmware, routerMac and routerSsid are copied from the matching
	 * discovery entry in getRouterInfo(); routerProductId is also used to build the band SSIDs in
	 * getWifiSettings(), and routerFirmware can be replaced by getFirmwareInfo().
	 */
	public String routerProductId= "";
	public String routerFirmware= "";
	public String routerMac= "";
	public String routerSsid= "";
	/**
	 * Text form of the WebDAV isNotDefault value, empty when that capability bit is not set; the
	 * value "1" only adds extra log lines in signIn().
	 */
	public String routerNotDefault= "";
	/**
	 * Decimal text of the device API level, empty when unknown. Every reader treats empty as -1
	 * and otherwise calls Integer.parseInt outside any try, so the field must stay empty or hold a
	 * number.
	 */
	public String apiLevel= "";
	public String routerDebugInfo= "";
	/**
	 * The feature flags below are set by getRcSupport() from the device's support JSON, each true
	 * when its value is above 0; keys missing from the JSON leave the flag as it was.
	 */
	public boolean httpsSupported= false;
	public boolean repeaterSupported= false;
	public boolean utf8SsidSupported= false;
	public boolean heSupported= false;
	public boolean heHideSupported= false;
	/**
	 * Integer level from wifi7_support, 0 when the key is absent. Above 0 it selects psk2sae auth
	 * with wl_11be "1" in the repeater JSON and triggers getWifi7State() during sign-in.
	 */
	public int wifi7Level= 0;
	public boolean changePasswordSupported= false;
	/**
	 * Compared case-insensitively with "Extend" in applySettings() to pick the upgrade-kit path.
	 */
	public String operationMode= "";
    /**
     * wanTypeDetected and wanStatusDetected hold the text labels that getWanType() and
     * getWanStatus() map from the device's numeric codes.
     */
    public String wanTypeDetected= "";
    public String wanStatusDetected= "";
	public boolean unusedFlagG= false;
	/**
	 * Connection type matched case-insensitively by setWanType(): DHCP, PPPoE, Static IP, PPTP,
	 * L2TP or Cable Modem. Any other text still sends the DHCP type code and then skips the detail
	 * call.
	 */
	public String wanType= "";
	public boolean manualSetup= false;
	public boolean unusedFlagI= false;
	public String wanIp= "";
	public String wanMask= "";
	public String wanGateway= "";
	public String dhcpHost= "";
	public String dhcpDns= "";
	public String pppoeUser= "";
	public String pppoePassword= "";
	public String staticIp= "";
	public String staticMask= "";
	public String staticGateway= "";
	public String staticDns1= "";
	public String staticDns2= "";
	public String pptpServer= "";
	public String pptpUser= "";
	public String pptpPassword= "";
	public String pptpHostname= "";
	public String pptpMtu= "";
	public String pptpDns= "";
	/**
	 * The PPTP and L2TP security and MPPE integers start at 1 and are passed to RT_setWanPPTPL2TP
	 * unchanged.
	 */
	public int pptpSecurity= 1;
	public int pptpMppe= 1;
	public String pptpExtraA= "";
	public String pptpExtraB= "";
	public String l2tpServer= "";
	public String l2tpUser= "";
	public String l2tpPassword= "";
	public String l2tpHostname= "";
	public String l2tpExtraA= "";
	public String l2tpExtraB= "";
	public int l2tpSecurity= 1;
	public int l2tpMppe= 1;
	public String l2tpExtraC= "";
	public String l2tpExtraD= "";
	/**
	 * Nearby networks collected by getApList(), one entry per exact SSID, in case-insensitive SSID
	 * order with the strongest entry of each SSID kept. getApList() appends without clearing, so
	 * entries from an earlier call stay until reset() replaces the list.
	 */
	public ArrayList papScanResults= new ArrayList();
	/**
	 * SSID written as wlc_ssid and into the parent entries for repeater and client-mode setup.
	 * connectToDevice() fills it from the phone's current Wi-Fi and empties it when that network
	 * is the device itself; setRepeaterSettings() returns false while it is empty.
	 */
	public String papSsid= "";
	public String papPassword= "";
	public String papBssid= "";
	/**
	 * Compared with the four Authentication names that getApList() accepts; setRepeaterSettings()
	 * sends any other value, including empty, as psk2 with aes.
	 */
	public String papAuthMode= "";
	public String papEncryption= "";
	public String papWireless= "";
	public String wanLinkStatus= "";
	/**
	 * Raw wireless JSON read by getWifiSettings(). setWifiSettings() edits only the wl<unit> keys
	 * already present in it and sends the whole text back, so it must hold a valid JSON object
	 * before applying.
	 */
	public String wirelessConfigJson= "";
	/**
	 * One profile per band unit, index 0 being unit 0. getWifiSettings() rebuilds it for routers;
	 * signIn() appends fixed 2.4 GHz and, for dual-band models, 5 GHz profiles for repeater and
	 * client-mode models.
	 */
	public ArrayList<NetworkProfile> wifiBands= new ArrayList<NetworkProfile>();
    /**
     * Largest band number seen by getWifiSettings(), or 1 after signIn() adds a second repeater
     * band. A value above 1 switches the 5 GHz SSIDs to the numbered "_5G-<unit>" form.
     */
    public int highestBandIndex= 0;
	/**
	 * JSON read by getHighEfficiencyFrame(); setHighEfficiencyFrame() sets the wl<N>_11ax keys in
	 * it from highEfficiencyEnabled and stores the edited text back here before sending it.
	 */
	public String highEfficiencyJson= "";
	public boolean highEfficiencyEnabled= false;
	public String wifi7State= "";
	/**
	 * Login name sent with loginPassword by setLoginAccount() and by the older setupRepeater and
	 * setupClientMode calls; reset() puts it back to "admin".
	 */
	public String loginAccount= "admin";
	public String loginPassword= "";
    public String loginNewPassword= "";
    /**
     * When it is 1 and the phone is already on the device network below Android 10,
     * connectToDeviceWifi() disconnects once and sets it to 2, so the disconnect happens a single
     * time.
     */
    public int wifiDisconnectStep= 0;
    public long unusedTimeH0= 0;
    /**
     * Outcome of applySettings(): 0 while running, 1 on success, -1 on failure.
     * waitDeviceWifiConnected() gives up as soon as it leaves 0; applyTime records when it
     * changed.
     */
    public int applyState= 0;
	public long applyTime= 0;
	/**
	 * Configurations added by addNetworkToWifiManager() for band units 0, 1 and 2; networkId -1
	 * means addNetwork failed. waitRouterRestart() enables the first one in that order whose
	 * networkId is usable.
	 */
	public WifiConfiguration band0Config= null;
    public WifiConfiguration band1Config= null;
    public WifiConfiguration band2Config= null;
	/**
	 * Outcome of waitRouterRestart(): its loop stops with false once this leaves 0, and the method
	 * itself only ever sets it to 1.
	 */
	public int restartState= 0;
	public long restartTime= 0;
	/**
	 * Device API object created by startSignInAsync(). signIn() and applySettings() return false
	 * while it is null; the other device methods call it directly, and applySettingsAsync() locks
	 * on it.
	 */
	public DUTUtil dutApi= null;
	/**
	 * Bitmap downloaded by getRouterImage(); null when no image path was given or the download or
	 * decode failed.
	 */
	public Bitmap routerImage= null;
	/**
	 * The three fields below and networkCallbackResult carry the Android 10+ network request made
	 * by connectToDeviceWifi() to the polling loop in connectToDevice(); reset() leaves them
	 * unchanged.
	 */
	public boolean networkCallbackActive= false;// Android 10
	public ConnectivityManager.NetworkCallback networkCallback= null;// Android 10
	public Network boundNetwork= null;// Android 10
	/**
	 * State of the Android 10+ network request: 0 before any request, 1 waiting, 2 available with
	 * boundNetwork set, -1 unavailable, -2 lost. connectToDevice() binds boundNetwork only while
	 * this is 2 and fails the connect when it is negative.
	 */
	public int networkCallbackResult= 0;
	public PageState fallbackModel= null;
	public String pendingSsidA= "";
	public String pendingSsidB= "";
	public String pendingSsidC= "";
	public String pendingSsidD= "";
	public String pendingTextA= "";
	public String pendingTextB= "";
	public String pendingTextC= "";
	/**
	 * Scan entries that match a known model, rebuilt by refreshUnconfiguredDevices() and sorted
	 * strongest signal first.
	 */
	public ArrayList unconfiguredDevices= new ArrayList();
    /**
     * Orders ScanResult2 entries by SSID ignoring case, so "cafe" sorts before "Home". The casts
     * throw ClassCastException if the list holds any other type.
     */
    Comparator ssidComparator= new Comparator()
    {
	    public int compareBySsid(ScanResult2 o1, ScanResult2 o2)
	    {
		    return o1.ssid.compareToIgnoreCase(o2.ssid);
	    }
	    @Override
        public int compare(Object o1, Object o2)
        {
            return compareBySsid((ScanResult2)o1, (ScanResult2)o2);
        }
    };
    /**
     * Orders ScanResult2 entries by level, larger first: levels -40 and -70 compare as -1, so -40
     * sorts ahead. Equal levels return 0, and because Collections.sort is stable they keep their
     * earlier order.
     */
    Comparator levelComparator= new Comparator()
    {
	    public int compareByLevel(ScanResult2 o1, ScanResult2 o2)
	    {
		    final int level1= o1.level;
		    final int level2= o2.level;
		    return level1 > level2 ? -1 : (level1 < level2 ? 1 : 0);
	    }
	    @Override
        public int compare(Object o1, Object o2)
        {
            return compareByLevel((ScanResult2)o1, (ScanResult2)o2);
        }
    };
    public ScanResult2 selectedRouter= null;
    public WifiConfiguration selectedConfig= null;
    public PageState selectedModel= null;
    public int unusedCounterJ1= 0;
    public ArrayList scanResultList= new ArrayList();
    public SCANRESULT_INFO lastScanResult= null;
    public int unusedCounterM1= 0;
    /**
     * Same strongest-first ordering as levelComparator, applied to the singal field of
     * SCANRESULT_INFO entries.
     */
    Comparator signalComparator= new Comparator()
    {
        public int compareBySignal(SCANRESULT_INFO o1, SCANRESULT_INFO o2)
        {
            final int level1= o1.singal;
            final int level2= o2.singal;
            return level1 > level2 ? -1 : (level1 < level2 ? 1 : 0);
        }
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareBySignal((SCANRESULT_INFO)o1, (SCANRESULT_INFO)o2);
        }
    };
    public int unusedCounterO1= 0;
    /**
     * Text lines that createLogFile() writes after the phase states, one per line, in list order.
     */
    public ArrayList logLines= new ArrayList();
	/**
	 * Writes a text log into the external cache folder, or the internal cache when external
	 * storage is unavailable, holding the four phase states, the router name and firmware and then
	 * every line of logLines. Returns a content Uri through the FileProvider authority
	 * "<package>.fileprovider", which has to be declared with a path covering that folder; any
	 * failure is printed and returns null, so sendFeedback() simply leaves the attachment out.
	 */
	private Uri createLogFile(Activity activity)
	{
		Uri uriResult;
		String pathFolder= activity.getExternalCacheDir() != null ? activity.getExternalCacheDir().getPath() : activity.getCacheDir().getPath();
		// The name carries the local time to the second in yyyyMMdd-HHmmss form, so two calls
		// within the same second write the same file and the second overwrites the first.
		String pathFile= pathFolder + "/Log_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(System.currentTimeMillis())) + ".txt";
		try
		{
			File logFile= new File(pathFile);
			String logContent= "";
			logContent += "\nqisConnectToDeviceState: " + this.connectState;
			logContent += "\nqisReadSettingState: " + this.signInState;
			logContent += "\nqisRouterName: " + this.routerProductId;
			logContent += "\nqisRouterFirmwareVersion: " + this.routerFirmware;
			logContent += "\nqisApplySettingState: " + this.applyState;
			logContent += "\nqisWaitRouterRestartState: " + this.restartState;
			logContent += "\n\n";
			int i= 0;
			while(true)
			{
				if(i >= this.logLines.size())
				{
					break;
				}
				logContent += ("\n" + (String)this.logLines.get(i));
				++i;
			}
			try (FileOutputStream outStream= new FileOutputStream(logFile))
			{
				// getBytes() uses the platform default charset, which is UTF-8 on Android.
				outStream.write(logContent.getBytes());
				outStream.flush();
			}
			// getUriForFile throws IllegalArgumentException when the file lies outside the
			// provider's configured roots; the catch below turns that into a null result.
			uriResult= FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", logFile);
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
			uriResult= null;
		}
		return uriResult;
	}
	/**
	 * Saves the current window as a JPEG at quality 80 in the same cache folder as the log file
	 * and returns its FileProvider Uri, or null when anything throws.
	 */
	private Uri captureScreenshot(Activity activity)
	{
		Uri uriResult;
		String pathFolder= activity.getExternalCacheDir() != null ? activity.getExternalCacheDir().getPath() : activity.getCacheDir().getPath();
		String jpgFile= pathFolder + "/Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(System.currentTimeMillis())) + ".jpg";
		try
		{
			View rootView = activity.getWindow().getDecorView().getRootView();
			// The drawing cache is switched on only to read the root view's pixels and switched
			// off again once the bitmap is taken. getDrawingCache can return null for a view that
			// cannot be drawn; createBitmap then throws and the catch returns null.
			rootView.setDrawingCacheEnabled(true);
            Bitmap theBitMap = Bitmap.createBitmap(rootView.getDrawingCache());
			rootView.setDrawingCacheEnabled(false);
			File outFile= new File(jpgFile);
			try (FileOutputStream outStream= new FileOutputStream(outFile))
			{
				theBitMap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
				outStream.flush();
			}
			uriResult= FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outFile);
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
			uriResult= null;
		}
		return uriResult;
	}
	/**
	 * Reduces a scan entry's capabilities text to one label by checking WEP, then PSK, then EAP;
	 * the first match wins. "[WPA2-PSK-CCMP][ESS]" gives PSK, "[WPA2-EAP-CCMP][ESS]" gives EAP and
	 * "[ESS]" gives NONE. The label is compared with model.securityType in
	 * refreshUnconfiguredDevices().
	 */
	private String securityType(ScanResult scanResult)
	{
		String result;
		if(scanResult.capabilities.contains("WEP"))
		{
			result= "WEP";
		}
		else if(scanResult.capabilities.contains("PSK"))
		{
			result= "PSK";
		}
		else if (scanResult.capabilities.contains("EAP"))
		{
			result= "EAP";
		}
		else
		{
			result= "NONE";
		}
		return result;
	}
	/**
	 * Returns the single instance created when the class loads; with the constructor private,
	 * every caller reads and writes the same fields, which is how the phases pass data to each
	 * other.
	 */
	public static QisController getInstance()
    {
        return QisController.instance;
    }
	private static QisController instance= new QisController();
	private QisController()
	{
	}
    public static DUTUtil sharedDutUtil= null;
    public static PAP_INFO sharedPapInfo= null;
    public static String sharedTextA= "";
    public static String sharedTextB= "";
    public static String sharedTextC= "";
    public static long sharedTimestamp= 0;
	/**
	 * Clears dutInfos and runs DUTUtil.deviceDiscover with the value 1000, copying every returned
	 * entry into dutInfos. Returns false without searching when context is null, and false with
	 * dutInfos left empty when discovery returns non-zero; getRouterInfo() calls it up to six
	 * times.
	 */
	public boolean searchNetworkDevices()
	{
		boolean result;
		LogWrapper.logDebug("AiWizard", "qisSearchNetworkDevices");
		dutInfos.clear();
		if(this.context != null)
		{
			ArrayList deviceList = new ArrayList();
			// deviceDiscover fills the local list; the entries are copied into dutInfos only when
			// it returns 0.
			int deviceDiscoveryResult = DUTUtil.deviceDiscover(1000, deviceList);
			if(deviceDiscoveryResult == 0)
			{
				LogWrapper.logDebug("AiWizard", "dutInfos " + deviceList.size());
				for(int i= 0; i < deviceList.size(); ++i)
				{
					DUT_PKT_GET_INFO info= (DUT_PKT_GET_INFO)deviceList.get(i);
					LogWrapper.logDebug("AiWizard", "i=" + i);
					String productId= info.ProductID;
					if(productId == null)
					{
						productId= "";
					}
					String.valueOf(info.WebdavInfo.isNotDefault);
					String.valueOf(info.SWCtrlInfo.AiHOMEAPILevel);
					LogWrapper.logDebug("AiHome", "dutInfo.ProductID " + productId);
					this.dutInfos.add(info);
				}
				result= true;
			}
			else
			{
				String deviceDiscoveryErrorMessage= DUTUtil.strError(deviceDiscoveryResult);
				LogWrapper.logDebug("AiWizard", "deviceDiscovers errorMessage = " + deviceDiscoveryErrorMessage);
				result= false;
			}
		}
		else 
		{
			result= false;
		}
		return result;
	}
    /**
     * Turns the wl<N>_11ax settings on or off for every band and sends them. It returns true
     * without sending when apiLevel is below 17 (empty counts as -1) or heSupported is false, and
     * false when highEfficiencyJson is empty, when parsing or sending throws, or when the device
     * call returns non-zero.
     */
    public boolean setHighEfficiencyFrame()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisSetHighEfficiencyFrame");
        int deviceApiLevel = -1;
        if (apiLevel.length() > 0)
        {
            deviceApiLevel = Integer.parseInt(apiLevel);
        }
        if(deviceApiLevel < 17)
        {
            LogWrapper.logDebug("AiWizard", "qisSetHighEfficiencyFrame api level skip");
            result= true;
        }
        else 
        {
            if (!heSupported)
            {
                LogWrapper.logDebug("AiWizard", "qisSetHighEfficiencyFrame rc not support");
                result= true;
            }
            else 
            {
                try
                {
                    if (highEfficiencyJson.length() == 0)
                    {
                        LogWrapper.logDebug("AiWizard", "qisSetHighEfficiencyFrame json empty");
                        result= false;
                    }
                    else 
                    {
                        JSONObject json = JsonUtils.parseJson(highEfficiencyJson);
                        int bandIndex= 0;
                        // Only keys already in the JSON change, for indexes 0 up to
                        // wifiBands.size() - 1. With two bands and highEfficiencyEnabled true,
                        // wl0_11ax and wl1_11ax become "1", while a wl2_11ax key stays as the
                        // device reported it.
                        while (bandIndex < wifiBands.size())
                        {
							String jsonKey= "wl" + bandIndex + "_11ax";
                            if (json.has(jsonKey))
                            {
                                if (highEfficiencyEnabled)
                                {
                                    json.put(jsonKey, "1");
                                }
                                else 
                                {
                                    json.put(jsonKey, "0");
                                }
                            }
							++bandIndex;
                        }
                        // The edited text replaces the field before sending, so a retry starts
                        // from the values already set.
                        highEfficiencyJson = json.toString();
                        LogWrapper.logDebug("AiWizard", "qisHighEfficiencyFrameJsonString = " + highEfficiencyJson);
                        int apiCallResult = dutApi.RT_setHighEfficiencyFrame(highEfficiencyJson);
                        if (apiCallResult != 0)
                        {
                            String errorMessage = DUTUtil.strError(apiCallResult);
                            LogWrapper.logDebug("AiWizard", "RT_setHighEfficiencyFrame = " + apiCallResult);
                            LogWrapper.logDebug("AiWizard", "RT_setHighEfficiencyFrame = " + errorMessage);
                            result= false;
                        }
                        else 
                        {
                            LogWrapper.logDebug("AiWizard", "RT_setHighEfficiencyFrame = " + apiCallResult);
                            LogWrapper.logDebug("AiWizard", "qisSetHighEfficiencyFrame OK");
                            result= true;
                        }
                    }
                }
                catch (Exception ex)
                {
                    LogWrapper.logDebug("AiWizard", "qisSetHighEfficiencyFrame exception");
                    result= false;
                }
            }
        }
        return result;
    }
    /**
     * Sets the device login to loginAccount and loginPassword. With changePasswordSupported it
     * calls RT_setAuthChangeLoginAccount with "admin"/"admin" as the first two arguments and 0 as
     * the last; otherwise it calls RT_changeLoginAccount. Returns true only when the chosen call
     * returns 0.
     */
    public boolean setLoginAccount()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisSetLoginAccount");
        int apiCallResult;
        if (changePasswordSupported)
        {
            apiCallResult = dutApi.RT_setAuthChangeLoginAccount("admin", "admin", loginAccount, loginPassword, 0);
            LogWrapper.logDebug("AiWizard", "qisSetLoginAccount - RT_setAuthChangeLoginAccount");
        }
        else 
        {
            apiCallResult = dutApi.RT_changeLoginAccount(loginAccount, loginPassword);
            LogWrapper.logDebug("AiWizard", "qisSetLoginAccount - RT_changeLoginAccount");
        }
        LogWrapper.logDebug("AiWizard", "qisSetLoginAccount - API result : " + apiCallResult);
        if (apiCallResult != 0)
        {
            String errorMessage = DUTUtil.strError(apiCallResult);
            LogWrapper.logDebug("AiWizard", "API errorMessage = " + errorMessage);
            result= false;
        }
        else 
        {
            result= true;
        }
        return result;
    }
    /**
     * Sends the network named papSsid with papPassword, plus the device's own band SSIDs and keys,
     * to a repeater or client-mode device. Devices that show none of apiLevel, wifi7Level,
     * heSupported or changePasswordSupported take the older setupRepeater or setupClientMode call;
     * all others get one RT_setRepeaterConfig JSON per band followed by the login change, an
     * optional setHighEfficiencyFrame() and a service restart. Returns false at once when papSsid
     * is empty.
     */
    public boolean setRepeaterSettings()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisSetRepeaterPapAndWifiSettings");
        DUTUtil.debug(false);
        if(papSsid.length() == 0)
        {
            LogWrapper.logDebug("AiWizard", "Need parent SSID information.");
            result= false;
        }
        else 
        {
            int deviceApiLevel = -1;
            if (apiLevel.length() > 0)
            {
                deviceApiLevel = Integer.parseInt(apiLevel);
            }
            // The older branch needs all four signs of an older device: apiLevel empty or not
            // above 0, wifi7Level not above 0, and both heSupported and changePasswordSupported
            // false. getApList() uses the exact opposite test to choose its newer scan.
            if (deviceApiLevel <= 0 && wifi7Level <= 0 && !heSupported && !changePasswordSupported)
            {
				PAP_INFO parent2g;
				PAP_INFO parent5g;
				
                // papSsid was checked non-empty above, so this and the next test always pass and
                // parent2g and parent5g are never null below. Both entries get the same papSsid
                // and papPassword, an empty bssid and the fixed auth 4 and encrypt 3 values.
                if (papSsid.length() > 0)
                {
                    parent2g = new PAP_INFO();
                    parent2g.ssid = papSsid;
                    parent2g.bssid = "";
                    parent2g.auth = 4;
                    parent2g.encrypt = 3;
                    parent2g.wpakey = papPassword;
                }
				else
				{
					parent2g= null;
				}
                
				if(this.papSsid.length() > 0)
                {
                    parent5g = new PAP_INFO();
                    parent5g.ssid = papSsid;
                    parent5g.bssid = "";
                    parent5g.auth = 4;
                    parent5g.encrypt = 3;
                    parent5g.wpakey = papPassword;
                }
				else
				{
					parent5g= null;
				}
				
                AP_INFO home2g= null;
				AP_INFO home5g= null;
				NetworkProfile profile;
				
				// wifiBands must hold the 2.4 GHz profile at index 0 and, for dual band, the 5 GHz
				// profile at index 1. home5g stays null for a single-band model.
				if(this.deviceModel.setupMode.contains("SetupRepeater"))
                {
					// 2.4G
                    profile = this.wifiBands.get(0);
					
					// home2g copies auth, WEP key index, WEP keys and encryption from the parent
					// entry, and takes its SSID and key from the band-0 profile.
					home2g= new AP_INFO();
                    home2g.auth = parent2g != null ? parent2g.auth : parent5g.auth;
                    home2g.ssid = profile.ssid;
                    home2g.use_wepkey_index = parent2g != null ? parent2g.use_wepkey_index : parent5g.use_wepkey_index;
                    home2g.wepkeys = parent2g != null ? parent2g.wepkeys : parent5g.wepkeys;
					home2g.encrypt = parent2g != null ? parent2g.encrypt : parent5g.encrypt;
                    home2g.wpakey = profile.wpaPsk;
					
                    // Only dual-band models read wifiBands index 1 for home5g; a single-band model
                    // passes null for it.
                    if (deviceModel.isDualBand())
                    {
						// 5G
                        profile = this.wifiBands.get(1);
						
                        home5g = new AP_INFO();
                        home5g.auth = parent5g != null ? parent5g.auth : parent2g.auth;
                        home5g.ssid = profile.ssid;
                        home5g.use_wepkey_index = parent5g != null ? parent5g.use_wepkey_index : parent2g.use_wepkey_index;
                        home5g.wepkeys = parent5g != null ? parent5g.wepkeys : parent2g.wepkeys;
                        home5g.encrypt = parent5g != null ? parent5g.encrypt : parent2g.encrypt;
                        home5g.wpakey = profile.wpaPsk;
                    }
                }
				else
                {
					this.deviceModel.setupMode.contains("SetupClientMode");
                }

                int apiCallResult;
				String errorMessage;
                // SetupRepeater models call setupRepeater with parent and home entries and the
                // login; SetupClientMode models call setupClientMode with the parent entries only;
                // any other setupMode logs and returns false.
                if (deviceModel.setupMode.contains("SetupRepeater"))
                {
                    apiCallResult = dutApi.setupRepeater(parent2g, parent5g, home2g, home5g, loginAccount, loginPassword);
                    if (apiCallResult != 0)
                    {
                        errorMessage = DUTUtil.strError(apiCallResult);
						LogWrapper.logDebug("AiWizard", "setupRepeater = " + apiCallResult);
                        LogWrapper.logDebug("AiWizard", "setupRepeater errorMessage = " + errorMessage);
                        result= false;
                    }
					else
					{
						result= true;
					}
                }
                else
				{
					if(this.deviceModel.setupMode.contains("SetupClientMode"))
					{
						apiCallResult= dutApi.setupClientMode(parent2g, parent5g, loginAccount, loginPassword);
						if(apiCallResult != 0)
						{
							errorMessage= DUTUtil.strError(apiCallResult);
							LogWrapper.logDebug("AiWizard", "setupClientMode = " + apiCallResult);
							LogWrapper.logDebug("AiWizard", "setupClientMode errorMessage = " + errorMessage);
							result= false;
						}
						else
						{
							result= true;
						}
					}
					else
					{
						LogWrapper.logDebug("AiWizard", "Unknown setup mode");
						result= false;
					}
                }
            }
            else
            {
                try
                {
					String newJsonString;
					int bandIndex;
                    bandIndex = 0;
					// One JSON object per band: the wlc_* keys describe the papSsid network and
					// the wl_* keys the band's own network, and bandIndex is sent as both wlc_band
					// and wl_band.
					while(bandIndex < this.wifiBands.size())
                    {
						NetworkProfile profile= this.wifiBands.get(bandIndex);
						JSONObject json;
						json= new JSONObject();
						json.put("wlc_band", String.valueOf(bandIndex));
						json.put("wlc_ssid", papSsid);
						// WPA-Personal maps to psk, WPA2-Personal to psk2 and WPA3-Personal to
						// sae, each with aes and papPassword; Open System maps to open with empty
						// crypto and key. Any other papAuthMode, including empty, is sent as psk2
						// with aes.
						if(papAuthMode.equalsIgnoreCase("WPA-Personal"))
						{
							json.put("wlc_auth_mode", "psk");
							json.put("wlc_crypto", "aes");
							json.put("wlc_wpa_psk", papPassword);
							json.put("wlc_key", "1");
						}
						else if(papAuthMode.equalsIgnoreCase("WPA2-Personal"))
						{
							json.put("wlc_auth_mode", "psk2");
							json.put("wlc_crypto", "aes");
							json.put("wlc_wpa_psk", papPassword);
							json.put("wlc_key", "1");
						}
						else if (papAuthMode.equalsIgnoreCase("WPA3-Personal"))
						{
							json.put("wlc_auth_mode", "sae");
							json.put("wlc_crypto", "aes");
							json.put("wlc_wpa_psk", papPassword);
							json.put("wlc_key", "1");
						}
						else if(papAuthMode.equalsIgnoreCase("Open System"))
						{
							json.put("wlc_auth_mode", "open");
							json.put("wlc_crypto", "");
							json.put("wlc_wpa_psk", "");
							json.put("wlc_key", "1");
						}
						else
						{
							json.put("wlc_auth_mode", "psk2");
							json.put("wlc_crypto", "aes");
							json.put("wlc_wpa_psk", papPassword);
							json.put("wlc_key", "1");
						}
						json.put("wl_band", String.valueOf(bandIndex));
						json.put("wl_band_name", profile.bandName);
						json.put("wl_ssid", profile.ssid);
						// When wifi7Level is above 0 the band uses psk2sae and sets wl_11be to
						// "1"; otherwise psk2. The cipher is aes either way, and the key is the
						// profile's wpaPsk.
						if (wifi7Level > 0)
						{
							json.put("wl_auth_mode_x", "psk2sae");
							json.put("wl_crypto", "aes");
							json.put("wl_11be", "1");
						}
						else
						{
							json.put("wl_auth_mode_x", "psk2");
							json.put("wl_crypto", "aes");
						}
						json.put("wl_wpa_psk", profile.wpaPsk);
						json.put("wl_key", "1");
						newJsonString= json.toString();

                        int apiCallResult= dutApi.RT_setRepeaterConfig(newJsonString);
                        // A band the device rejects is only logged; the loop moves on to the next
                        // band, and the result depends on the login change and service restart
                        // that follow.
                        if(apiCallResult != 0)
                        {
							String errorMessage= DUTUtil.strError(apiCallResult);
                            LogWrapper.logDebug("AiWizard", "RT_setRepeaterConfig = " + apiCallResult);
                            LogWrapper.logDebug("AiWizard", "RT_setRepeaterConfig = " + errorMessage);
                        }
						LogWrapper.logDebug("AiWizard", "RT_setRepeaterConfig = " + apiCallResult);
						++bandIndex;
                    }
                    // The login change has to succeed before anything else runs.
                    // setHighEfficiencyFrame() is called only when heSupported is true,
                    // heHideSupported false and highEfficiencyEnabled true, and its result is
                    // ignored.
                    if (setLoginAccount())
                    {
                        if (heSupported && !heHideSupported)
                        {
                            if (highEfficiencyEnabled)
                            {
                                setHighEfficiencyFrame();
                            }
                        }
                        // The service restart return value decides the final result of this path.
                        int apiCallResult= dutApi.RT_restartService();
                        if (apiCallResult != 0)
                        {
                            String errorMessage= DUTUtil.strError(apiCallResult);
                            LogWrapper.logDebug("AiWizard", "RT_restartService errorMessage = " + errorMessage);
                            result= false;
                        }
                        else 
                        {
                            LogWrapper.logDebug("AiWizard", "RT_restartService");
                            result= true;
                        }
                    }
                    else 
                    {
                        result= false;
                    }
                }
                catch (Exception ex)
                {
                    LogWrapper.logDebug("AiWizard", "qisSetRepeaterPapAndWifiSettings exception");
                    result= false;
                }
            }
        }
        return result;
    }
    /**
     * Maps wanType to the type code for RT_setWanType: PPPoE 0, Static IP 1, DHCP 2, PPTP 3, L2TP
     * 4; Cable Modem and any unknown text keep 2. After the type call succeeds, the matching
     * detail call sends that type's fields; Cable Modem sends the DHCP fields, and an unknown
     * wanType returns true after the type call alone.
     */
    public boolean setWanType()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisSetWanType");
        int type = 2;// DHCP, also used for Cable Modem
        if (!wanType.equalsIgnoreCase("DHCP"))
        {
            if (wanType.equalsIgnoreCase("PPPoE"))
            {
                type = 0;
            }
            else if (wanType.equalsIgnoreCase("Static IP"))
            {
                type = 1;
            }
            else if (wanType.equalsIgnoreCase("PPTP"))
            {
                type = 3;
            }
            else if (wanType.equalsIgnoreCase("L2TP"))
            {
                type = 4;
            }
            else
            {
                wanType.equalsIgnoreCase("Cable Modem");
            }
        }
        int wanUnit;
		wanUnit= 0;
		int apiCallResult;
		// WAN unit 0 is always used, and 0 is passed as the last argument.
		apiCallResult = dutApi.RT_setWanType(wanUnit, type, 0);
        if (apiCallResult != 0)
        {
            String errorMessage = DUTUtil.strError(apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_setWanType errorMessage = " + errorMessage);
            result= false;
        }
        else 
        {
            if (wanType.equalsIgnoreCase("DHCP"))
            {
                apiCallResult = dutApi.RT_setWanDHCP(wanUnit, dhcpHost, dhcpDns);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setWanDHCP errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    result= true;
                }
            }
            else if (wanType.equalsIgnoreCase("PPPoE"))
            {
                apiCallResult = dutApi.RT_setWanPPPoE(wanUnit, pppoeUser, pppoePassword);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setWanPPPoE errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    result= true;
                }
            }
            else if (wanType.equalsIgnoreCase("Static IP"))
            {
                apiCallResult = dutApi.RT_setWanStaticIP(wanUnit, staticIp, staticMask, staticGateway, staticDns1, staticDns2);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setWanStaticIP errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    result= true;
                }
            }
            else if (wanType.equalsIgnoreCase("PPTP"))
            {
                // PPTP and L2TP share RT_setWanPPTPL2TP with arguments in the order server,
                // security, user, password, hostname, MPPE and then four strings; for PPTP those
                // four are the MTU, DNS and the two extra fields.
                apiCallResult = dutApi.RT_setWanPPTPL2TP(wanUnit, pptpServer, pptpSecurity, pptpUser, pptpPassword, pptpHostname, pptpMppe, pptpMtu, pptpDns, pptpExtraA, pptpExtraB);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setWanPPTPL2TP errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    result= true;
                }
            }
            else if (wanType.equalsIgnoreCase("L2TP"))
            {
                apiCallResult = dutApi.RT_setWanPPTPL2TP(wanUnit, l2tpServer, l2tpSecurity, l2tpUser, l2tpPassword, l2tpHostname, l2tpMppe, l2tpExtraA, l2tpExtraB, l2tpExtraC, l2tpExtraD);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setWanPPTPL2TP errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    result= true;
                }
            }
            else if (wanType.equalsIgnoreCase("Cable Modem"))
            {
                apiCallResult= dutApi.RT_setWanDHCP(wanUnit, dhcpHost, dhcpDns);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setWanDHCP errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    result= true;
                }
            }
			else
			{
				result= true;
			}
        }
        return result;
    }
    /**
     * Writes each band profile into the stored wireless JSON and sends the whole text with
     * RT_setWirelessConfig. An empty or invalid wirelessConfigJson makes the JSONObject
     * constructor throw, which returns false.
     */
    public boolean setWifiSettings()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisSetWifiSettings");
        try
        {
            JSONObject json= new JSONObject(wirelessConfigJson);
			int i= 0;
			NetworkProfile profile;
			String unit;
			while(true)
			{
				if(i >= wifiBands.size())
				{
					break;
				}
				profile= wifiBands.get(i);
				unit= profile.unit;
				// Only units whose wl<unit>_radio key already exists are changed; radio, SSID and
				// key come from the profile, and auth and crypto are always set to psk2 and aes. A
				// band with unit "1" writes wl1_radio, wl1_ssid, wl1_auth_mode_x, wl1_crypto and
				// wl1_wpa_psk.
				if(json.has("wl" + unit + "_radio"))
				{
					json.put("wl" + unit + "_radio", profile.radio);
					json.put("wl" + unit + "_ssid", profile.ssid);
					json.put("wl" + unit + "_auth_mode_x", "psk2");
					json.put("wl" + unit + "_crypto", "aes");
					json.put("wl" + unit + "_wpa_psk", profile.wpaPsk);
				}
				++i;
			}
			// The edited text is stored before sending, so the retry in applySettings() sends the
			// same content.
			wirelessConfigJson= json.toString();
			int apiCallResult= dutApi.RT_setWirelessConfig(wirelessConfigJson);
            if (apiCallResult != 0)
            {
                String errorMessage= DUTUtil.strError(apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_setWirelessConfig errorMessage = " + errorMessage);
                result= false;
            }
            else 
            {
                result= true;
            }
        }
        catch (Exception ex)
        {
            LogWrapper.logDebug("AiWizard", "qisSetWifiSettings exception");
            result= false;
        }
        return result;
    }
    /**
     * Loads everything the wizard needs from the device once connectToDevice() has set
     * gatewayAddress. The order is discovery by gateway address, hostAddress on port 80,
     * authorization, firmware and feature flags, then optional reads; routers go on to image, WAN
     * type, status, IP, link status and wireless settings, while repeater and client-mode models
     * get default band profiles and a scan of nearby networks. The first two checks return false
     * leaving signInState at 0; later failures set it to -1 with signInTime.
     */
    public boolean signIn()
    {
        LogWrapper.logDebug("AiWizard", "qisSignIn");
        // Clearing the state first lets getWanType() and getWanStatus() poll, since they stop as
        // soon as it is not 0.
        signInState= 0;
        signInTime= 0;
        if (dutApi == null)
        {
            LogWrapper.logDebug("AiWizard", "qisSignIn skip p1");
            return false;
        }
        if (gatewayAddress.length() == 0)
        {
            LogWrapper.logDebug("AiWizard", "qisSignIn skip p2");
            return false;
        }
        String gateway= gatewayAddress;
        // getRouterInfo() also fills apiLevel, which the HE, repeater and scan methods read later.
        if (!getRouterInfo(gateway, 80, 0))
        {
            signInState= -1;
            signInTime= System.currentTimeMillis();
            LogWrapper.logDebug("AiWizard", "qisSignIn skip p3");
            return false;
        }
        // A routerNotDefault of "1" only adds log lines; sign-in carries on the same way.
        if (routerNotDefault.equalsIgnoreCase("1"))
        {
            LogWrapper.logDebug("AiWizard", "qisSignIn qisRouterInfoForDebug = " + routerDebugInfo);
            LogWrapper.logDebug("AiWizard", "qisSignIn qisRouterIsNotDefault = " + routerNotDefault);
            LogWrapper.logDebug("AiWizard", "qisSignIn support QIS for defpsk DUT or WPS paired DUT.");
        }
		LogWrapper.logDebug("AiWizard", "hostAddress " + gateway + " 80 0");
		int apiCallResult= dutApi.hostAddress(gateway, 80, 0);
		if(apiCallResult != 0)
		{
			String errorMessage= DUTUtil.strError(apiCallResult);
			LogWrapper.logDebug("AiWizard", "hostAddress = " + apiCallResult);
			LogWrapper.logDebug("AiWizard", "hostAddress errorMessage = " + errorMessage);
			signInState= -1;// 0 unknown, 1 success, -1 fail
			signInTime= System.currentTimeMillis();
			return false;
		}
		DUTUtilInteger authResult= new DUTUtilInteger(0);
		apiCallResult= dutApi.authorization("admin", "admin", authResult, "");
		if(apiCallResult != 0)
		{
			String errorMessage= DUTUtil.strError(apiCallResult);
			LogWrapper.logDebug("AiWizard", "authorization = " + apiCallResult);
			LogWrapper.logDebug("AiWizard", "authorization errorMessage = " + errorMessage);
			signInState= -1;
			signInTime= System.currentTimeMillis();
			return false;
		}
		if(!getFirmwareInfo())
		{
			signInState= -1;
			signInTime= System.currentTimeMillis();
			return false;
		}
		// The result is ignored: when the support JSON cannot be read, the feature flags keep
		// their earlier values.
		getRcSupport();
		if(heSupported)
		{
			getHighEfficiencyFrame();
		}
		if(wifi7Level > 0)
		{
			getWifi7State();
		}
		// Only models whose setupMode contains neither SetupRepeater nor SetupClientMode take this
		// router path.
		if(!deviceModel.setupMode.contains("SetupRepeater") && !deviceModel.setupMode.contains("SetupClientMode"))
		{
			if(!getRouterImage(gateway, 80, 0))
			{
				signInState= -1;
				signInTime= System.currentTimeMillis();
				return false;
			}
			// getWanType(true) starts WAN detection; getWanStatus(false) then reads the status
			// from that same detection without starting it again.
			if(!getWanType(true))
			{
				signInState= -1;
				signInTime= System.currentTimeMillis();
				return false;
			}
			if(!getWanStatus(false))
			{
				signInState= -1;
				signInTime= System.currentTimeMillis();
				return false;
			}
			if(!getWanIpConfig())
			{
				signInState= -1;
				signInTime= System.currentTimeMillis();
				return false;
			}
			getWanLinkInternetStatus();
			if(!getWifiSettings())
			{
				signInState= -1;
				signInTime= System.currentTimeMillis();
				return false;
			}
			// A value already changed from 0 is kept; only 0 becomes 1 with a new timestamp.
			if(signInState == 0)
			{
				signInState= 1;
				signInTime= System.currentTimeMillis();
			}
			return true;
		}
		// wifiBands is not cleared here, so each call appends profiles after any already in the
		// list. The profiles start with empty SSID and key, which setRepeaterSettings() sends as
		// they are unless they are filled in first.
		NetworkProfile profile= new NetworkProfile();
		profile.frequencyName= "2.4GHz";
		profile.ssid= "";
		profile.wpaPsk= "";
		profile.unit= "0";
		profile.bandName= "2g1";
		wifiBands.add(profile);
		if(deviceModel.isDualBand())
		{
			NetworkProfile profile5g= new NetworkProfile();
			profile5g.frequencyName= "5GHz";
			profile5g.ssid= "";
			profile5g.wpaPsk= "";
			profile5g.unit= "1";
			profile5g.bandName= "5g1";
			wifiBands.add(profile5g);
			// A highest band index of 1 means two bands.
			highestBandIndex= 1;
		}
		// The scan result is ignored; a failed scan still counts as a successful sign-in.
		getApList();
		if(signInState == 0)
		{
			signInState= 1;
			signInTime= System.currentTimeMillis();
		}
		return true;
    }
    /**
     * Creates a new DUTUtil, initialises it with an empty string and a connectTimeout of 30, then
     * runs signIn() on a new thread and returns true at once; the outcome is read from signInState
     * and signInTime.
     */
    public boolean startSignInAsync()
    {
        dutApi= new DUTUtil();
        dutApi.init("");
        dutApi.connectTimeout(30);
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                // The lock on the DUTUtil object is also taken by applySettingsAsync(), so a
                // sign-in and an apply that use the same object run one after the other.
                synchronized (dutApi)
                {
                    signIn();
                }
            }
        }.start();
        return true;
    }
    /**
     * Sleeps for the given milliseconds; an interruption ends the sleep early and is swallowed.
     */
    public void sleep(final long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception ex)
        {

        }
    }
    /**
     * Moves the phone onto the band networks after settings were applied.
     * addNetworkToWifiManager() saves them first; repeater and client-mode models then wait 4 s
     * and succeed. Routers poll every 4 s for up to 30 rounds, about 120 s, until the current SSID
     * equals any band SSID, then enable the saved networks listed in disabledSsids again. Returns
     * false on timeout, when restartState leaves 0, or when context is null.
     */
    public boolean waitRouterRestart()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisWaitRouterRestart");
        restartState= 0;
        restartTime= 0;
        if (context == null)
        {
            result= false;
        }
        else 
        {
            addNetworkToWifiManager();
            if (deviceModel.setupMode.contains("SetupRepeater") || deviceModel.setupMode.contains("SetupClientMode"))
            {
                try
                {
                    Thread.sleep(4000);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                if (restartState == 0)
                {
                    restartState= 1;
                    restartTime= System.currentTimeMillis();
                }
                result= true;
            }
            else 
            {
				int loopCount= 0;
				boolean isConnected= false;
                do
                {
                    // Checked before each sleep, so a value written by another caller ends the
                    // wait within one round.
                    if (restartState != 0)
                    {
                        return false;
                    }
                    try
                    {
                        Thread.sleep(4000);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    ++loopCount;
                    // loopCount reaches 31 only after 30 sleeps of 4 s, so the limit is about 120
                    // s of waiting.
                    if (loopCount > 30)
                    {
                        LogWrapper.logDebug("AiWizard", "qisWaitRouterRestart false loopCount = " + loopCount);
						return false;
                    }
                    // A missing service or no active network skips the rest of the round; in a
                    // do-while, continue jumps to the condition, which is still true, so the next
                    // round starts.
                    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                    if (connectivityManager == null)
                    {
                        continue;
                    }
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo == null)
                    {
                        continue;
                    }
                    boolean networkConnected = networkInfo.isConnected();
                    boolean isWiFi = false;
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        isWiFi = true;
                    }
                    if (networkConnected && isWiFi)
                    {
                        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                        if (wifiManager == null)
                        {
                            continue;
                        }
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null)
                        {
                            LogWrapper.logDebug("AiWizard", wifiInfo.toString());
                            String ssid = "";
                            if (wifiInfo.getSSID() != null)
                            {
                                ssid = wifiInfo.getSSID();
                            }
                            // The platform returns UTF-8 SSIDs wrapped in double quotes, so the
                            // quotes are removed before the case-insensitive match against each
                            // band SSID.
                            ssid = ssid.replace("\"", "");
							int bandIndex= 0;
							NetworkProfile profile;
                            while (bandIndex < wifiBands.size())
                            {
								profile= wifiBands.get(bandIndex);
								if(ssid.equalsIgnoreCase(profile.ssid))
								{
									isConnected = true;
									break;
								}
								++bandIndex;
                            }
                        }
                    }
					if(!isConnected)
					{
						// first configured band network that was added successfully
						WifiConfiguration currentConfiguration= band0Config;
						if(currentConfiguration == null || currentConfiguration.networkId == -1)
						{
							currentConfiguration= null;
						}
						if(currentConfiguration == null)
						{
							if(band1Config != null && band1Config.networkId != -1)
							{
								currentConfiguration= band1Config;
							}
						}
						if(currentConfiguration == null)
						{
							if(band2Config != null && band2Config.networkId != -1)
							{
								currentConfiguration= band2Config;
							}
						}
						WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
						if(wifiManager != null && currentConfiguration != null)
						{
							if(currentConfiguration.networkId != -1)
							{
								// enableNetwork with true asks the platform to connect to that
								// network and disable the others, which pulls the phone off
								// whatever network it joined on its own.
								if(wifiManager.enableNetwork(currentConfiguration.networkId, true))
								{
									LogWrapper.logDebug("AiWizard", "qisWaitRouterRestart enableNetwork true " + currentConfiguration.networkId);
								}
								else
								{
									LogWrapper.logDebug("AiWizard", "qisWaitRouterRestart enableNetwork false " + currentConfiguration.networkId);
								}
							}
						}
					}
                }
                while (!isConnected);
                // Runs only after the band network is joined. Every saved network whose quoted
                // SSID is in disabledSsids is enabled with false, so it becomes selectable again
                // without being forced, and the list is then saved.
                if (disabledSsids.size() > 0)
				{
					WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                    if (wifiManager != null)
                    {
                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        if (configuredNetworks != null)
                        {
							for (WifiConfiguration configuration : configuredNetworks)
							{
								if (disabledSsids.contains(configuration.SSID)) wifiManager.enableNetwork(configuration.networkId, false);
							}
							wifiManager.saveConfiguration();
						}
                    }
                }
                if (restartState == 0)
                {
                    restartState= 1;
                    restartTime= System.currentTimeMillis();
                }
                result= true;
            }
        }
        return result;
    }
    /**
     * Runs waitRouterRestart() on a new thread and returns true at once; the outcome is read from
     * restartState and restartTime.
     */
    public boolean waitRouterRestartAsync()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                QisController.this.waitRouterRestart();
            }
        }.start();
        return true;
    }
    /**
     * Opens a chooser for a SEND_MULTIPLE text intent with two fixed recipients, a subject built
     * from logTag, the phone model and OS release, and a body with the app version and phone
     * details. The screenshot is taken before the log file, so it shows the screen as it was when
     * this was called; each attachment is added only when it could be written.
     */
    public boolean sendFeedback(Activity activity)
    {
        String mailSubject = "Android " + logTag + " feedback from " + Build.MODEL + " " + Build.VERSION.RELEASE;
        String mailMessage = "Writer your feedback";
        mailMessage += "\n\n\nApp version: " + appVersion;
        mailMessage += "\nMobile brand: " + Build.BRAND;
        mailMessage += "\nMobile model: " + Build.MODEL;
        mailMessage += "\nMobile version: " + Build.VERSION.RELEASE;
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.EMAIL", new String[] {"feedback.one@mail.example", "feedback.two@mail.example"});
        intent.putExtra("android.intent.extra.SUBJECT", mailSubject);
        intent.putExtra("android.intent.extra.TEXT", mailMessage);
        ArrayList list = new ArrayList();
        Uri imageUri = captureScreenshot(activity);
        if (imageUri != null)
        {
            list.add(imageUri);
        }
        Uri logFileUri = createLogFile(activity);
        if(logFileUri != null)
        {
            list.add(logFileUri);
        }
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", list);
        activity.startActivity(Intent.createChooser(intent, "Send Feedback"));
        return true;
    }
    /**
     * Returns true for null or empty text, for text found inside one of six keyboard or alphabet
     * runs read forwards or backwards, for an exact match in the common-password list, and for one
     * character repeated. "cdef" lies in the alphabet, "4321" in the reversed digit run, "qwe" in
     * the top keyboard row, and "zzzz" is a repeat; "Cdef" passes because every test is
     * case-sensitive.
     */
    public boolean isWeakPassword(String password)
    {
        boolean result= true;
        if (password != null)
        {
            if(password.length() == 0)
            {
                result= true;
            }
            else 
            {
                ArrayList disallowedSequences = new ArrayList();
                disallowedSequences.add("abcdefghijklmnopqrstuvwxyz");
                disallowedSequences.add("01234567890");
                disallowedSequences.add("~!@#$%^&*()_+");
                disallowedSequences.add("qwertyuiop");
                disallowedSequences.add("asdfghjkl");
                disallowedSequences.add("zxcvbnm");
                boolean hasWeakPassword= false;
                int i= 0;
                while (i < disallowedSequences.size())
                {
                    String sequence = (String)disallowedSequences.get(i);
                    // The password is looked for inside the run, so it only matches when it is no
                    // longer than that run: "abcdefghijklmnopqrstuvwxyz1" is not caught by this
                    // test.
                    if (sequence.contains(password))
                    {
                        hasWeakPassword= true;
                        break;
                    }
                    String reverseStr = new StringBuffer(sequence).reverse().toString();
                    if (reverseStr.contains(password))
                    {
                        hasWeakPassword= true;
                        break;
                    }
					++i;
                }
                if (!hasWeakPassword)
                {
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
                    // ArrayList.contains uses equals, so the match is exact and case-sensitive:
                    // "password" is weak, "Password" is not caught here.
                    if (commonPasswords.contains(password))
                    {
                        hasWeakPassword= true;
                    }
                }
                // Removing every copy of the first character leaves nothing only when all
                // characters are that one: "aaaa" leaves "" and is weak, "aaab" leaves "b" and
                // passes.
                if (!hasWeakPassword)
                {
                    // a password made of a single repeated character
                    if (password.replace(password.substring(0, 1), "").length() == 0)
                    {
                        hasWeakPassword= true;
                    }
                }
                result= hasWeakPassword;
            }
        }
        else 
        {
            result= true;
        }
        return result;
    }
    /**
     * Matches the whole SSID against a fixed prefix alone or followed by _5G, _5G-1 or _5G-2, or
     * the prefix plus an underscore and two uppercase hex digits, optionally followed by _2G, _5G,
     * _5G-1 or _5G-2. Lowercase hex digits or any extra suffix fail. Used for models whose
     * setupMode is SetupRouter.
     */
    public boolean isAsusSsid(String ssid)
    {
        return Pattern.compile("(ASUS(|_5G|_5G-1|_5G-2)|ASUS_[0-9A-F][0-9A-F](|_2G|_5G|_5G-1|_5G-2))").matcher(ssid).matches();
    }
    /**
     * Accepts 5 to 16 characters, each in the range '!' to '~', which is printable ASCII without
     * the space: "abcde" passes, "ab cde" fails on the space, "abcd" fails on length.
     */
    public boolean isValidWepKey(String key)
    {
        boolean isValid;
        if (key.length() < 5 || key.length() > 16)
        {
            isValid= false;
        }
        else 
        {
			isValid= Pattern.compile("^[!-~]*$").matcher(key).matches();
        }
        return isValid;
    }
    /**
     * The length test allows 1 to 20 characters, but the pattern needs a letter or digit followed
     * by at least one letter, digit, '-' or '_', so one character always fails: "a" fails, "a1"
     * and "ab_c-1" pass, "-a" fails on its first character.
     */
    public boolean isValidRouterName(String name)
    {
        boolean passed;
        if (name.length() == 0 || name.length() > 20)
        {
            passed= false;
        }
        else 
        {
			passed= Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9\\-\\_]+$").matcher(name).matches();
        }
        return passed;
    }
    /**
     * Accepts 8 to 63 printable ASCII characters without spaces, or exactly 64 hex digits:
     * "12345678" passes, and a 64-character key containing 'g' fails even though the printable
     * test would allow it at 63 characters.
     */
    public boolean isValidWpaKey(String key)
    {
        boolean passed;
        if(key.length() < 8 || key.length() > 64)
        {
            passed= false;
        }
        else 
        {
            if (key.length() != 64)
            {
                passed= Pattern.compile("^[!-~]*$").matcher(key).matches();// printable ASCII without space
            }
            else 
            {
				passed= Pattern.compile("[a-fA-F0-9]+").matcher(key).matches();
            }
        }
        return passed;
    }
    /**
     * Rebuilds unconfiguredDevices from the given scan list, or from WifiManager when the list is
     * null. Each entry with a non-empty SSID and a BSSID of at least 2 characters is tried against
     * DeviceModels.models in order and added for the first model that matches; the list is then
     * sorted strongest signal first. Returns false when context or WifiManager is missing or no
     * scan list can be read.
     */
    public boolean refreshUnconfiguredDevices(Context context, ArrayList scanResults)
    {
        LogWrapper.logDebug("AiWizard", "wizard1RefreshUnconfiguredDevices");
        List resultList= scanResults;
        if (context == null)
        {
            return false;
        }
        // The list is cleared only after the context check, so a null context leaves the previous
        // entries in place.
        unconfiguredDevices.clear();
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
        if(wifiManager == null)
        {
            return false;
        }
        String ssid= "";
        String bssid= "";
		WifiInfo wifiInfo= wifiManager.getConnectionInfo();
		if(wifiInfo != null)
		{
			if(wifiInfo.getSSID() != null)
			{
				ssid= wifiInfo.getSSID();
			}
			if(wifiInfo.getBSSID() != null)
			{
				bssid= wifiInfo.getBSSID();
			}
			ssid= ssid.replace("\"", "");
		}
		LogWrapper.logDebug("AiWizard", "wizard1RefreshUnconfiguredDevices currentSSID = " + ssid);
		LogWrapper.logDebug("AiWizard", "wizard1RefreshUnconfiguredDevices currentBSSID = " + bssid);
        // A caller-supplied list is used as it is, even when empty; only null triggers a fresh
        // read, and an exception from that read returns false with unconfiguredDevices already
        // cleared.
        if(scanResults == null)
		{
			try
			{
				resultList = wifiManager.getScanResults();
			}
			catch(Exception ex)
			{
				return false;
			}
		}
        if(resultList == null)
        {
            return false;
        }
        for (ScanResult scanResult : (List<ScanResult>)resultList)
        {
			if (scanResult.SSID != null && scanResult.BSSID != null && scanResult.SSID.length() != 0 && scanResult.BSSID.length() >= 2)
			{
				for (PageState model : DeviceModels.models)
				{
					boolean matched;
					if (model.setupMode.equalsIgnoreCase("SetupRouter"))
					{
						matched= isAsusSsid(scanResult.SSID);
					}
					else 
					{
						// indexOf returning 0 means the SSID starts with the model's ssidPrefix.
						matched= scanResult.SSID.indexOf(model.ssidPrefix) == 0;
					}
					if (!matched)
					{
						continue;
					}
					// A security label that differs from the model is accepted only when
					// WifiStringUtils.macFuzzyMatch returns true for this entry's BSSID together
					// with the phone's current BSSID and SSID; otherwise the entry is skipped for
					// this model.
					if (!securityType(scanResult).equalsIgnoreCase(model.securityType))
					{
						String mac= scanResult.BSSID;
						if (mac == null)
						{
							mac= "";
						}
						if (!WifiStringUtils.macFuzzyMatch(mac, bssid, ssid))
						{
							LogWrapper.logDebug("AiWizard", "wizard1RefreshUnconfiguredDevices skip " + scanResult.SSID + " " + scanResult.capabilities);
							continue;
						}
					}
					LogWrapper.logDebug("AiWizard", "wizard1RefreshUnconfiguredDevices " + scanResult.SSID + " " + scanResult.capabilities);
					ScanResult2 device= new ScanResult2();
					device.ssid= scanResult.SSID;
					device.bssid= scanResult.BSSID;
					device.level= scanResult.level;
					device.frequency= scanResult.frequency;
					device.scanResult= scanResult;
					device.deviceModel= model;
					unconfiguredDevices.add(device);
					// Stops at the first matching model, so each scan entry is added at most once
					// and the order of models decides which model it gets.
					break;
				}
			}
        }
        // Sorting by level puts the strongest signal first; equal levels keep their scan order.
        Collections.sort(unconfiguredDevices, levelComparator);
        return true;
    }
    /**
     * Prepares saved Wi-Fi networks for the reconnect after applying. It disconnects, removes
     * saved copies of the device network, records other enabled networks in disabledSsids, and for
     * repeater and client-mode models enables the saved network named papSsid. It then adds one
     * WPA-PSK configuration per band profile, stores it in band0Config, band1Config or band2Config
     * by unit, and connects only the first band that enables. Returns false when context,
     * WifiManager or the saved list is missing.
     */
    public boolean addNetworkToWifiManager()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisAddNetworkToWifiManager");
        if (context == null)
        {
            result= false;
        }
        else 
        {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null)
            {
                result= false;
            }
            else 
            {
                // Disconnecting first keeps the phone from staying on the device network, whose
                // saved copies are removed next.
                wifiManager.disconnect();
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                if (configuredNetworks == null)
                {
                    result= false;
                }
                else 
                { 
                    for (WifiConfiguration configuration : configuredNetworks)
					{
                        String ssid = configuration.SSID;
                        if(ssid == null)
                        {
                            continue;
                        }
                        // Saved SSIDs carry double quotes, so the device SSID is quoted for the
                        // case-insensitive comparison.
                        if(ssid.equalsIgnoreCase("\"" + defaultRouter.ssid + "\""))
                        {
                            wifiManager.removeNetwork(configuration.networkId);
                        }
                        else 
                        {
                            if (configuration.status == WifiConfiguration.Status.ENABLED)
                            {
                                disabledSsids.add(configuration.SSID);
                            }
                        }
                    }

                    // Saves the removals so they persist before any new network is added.
                    wifiManager.saveConfiguration();
                    int networkEnabled = 0;
                    // After this block networkEnabled is 1, so no band network is enabled below
                    // and every band SSID goes into disabledSsids, whether or not a papSsid
                    // network was found.
                    if (deviceModel.setupMode.contains("SetupRepeater") || deviceModel.setupMode.contains("SetupClientMode"))
                    {
                        Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
                        WifiConfiguration currentConfig = null;
                        while(true)
                        {
                            if(!iterator.hasNext())
                            {
                                break;
                            }
                            WifiConfiguration configuration = iterator.next();
                            String ssid = configuration.SSID;
                            if (ssid == null)
                            {
                                continue;
                            }
                            if (ssid.equalsIgnoreCase("\"" + papSsid + "\""))
                            {
                                currentConfig = configuration;
                                break;
                            }
                        }
						if(currentConfig != null && currentConfig.networkId != -1)
						{
							if(wifiManager.enableNetwork(currentConfig.networkId, true))
							{
								LogWrapper.logDebug("AiWizard", "wifiManager.enableNetwork() = true");
							}
							else
							{
								LogWrapper.logDebug("AiWizard", "wifiManager.enableNetwork() = false");
							}
                        }
						networkEnabled= 1;
                    }
                    int bandIndex= 0;
                    WifiConfiguration bandConfiguration;
                    while(true)
                    {
						if(bandIndex >= wifiBands.size())
                        {
                            result= true;
                            break;
                        }
                        NetworkProfile profile = wifiBands.get(bandIndex);
                        bandConfiguration = new WifiConfiguration();
                        // Text SSIDs and passphrases have to be wrapped in double quotes in a
                        // WifiConfiguration; the band SSID and key come from the profile as they
                        // will be on the device.
                        bandConfiguration.SSID = "\"" + profile.ssid + "\"";
                        bandConfiguration.preSharedKey= "\"" + profile.wpaPsk + "\"";
                        // The protocol and cipher sets accept both WPA and RSN with either CCMP or
                        // TKIP, so the configuration is not tied to one of them.
                        bandConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        bandConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        bandConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        bandConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        bandConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        bandConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        bandConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        bandConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        bandConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        bandConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        bandConfiguration.status = WifiConfiguration.Status.DISABLED;
						// addNetwork returns -1 when the platform refuses the configuration; that
						// value is kept in networkId and later read as "not usable".
						bandConfiguration.networkId = wifiManager.addNetwork(bandConfiguration);
						LogWrapper.logDebug("AiWizard", "qisAddNetworkToWifiManager addNetwork " + bandConfiguration.SSID + " = " + bandConfiguration.networkId);
						// Only units "0", "1" and "2" are stored; a profile with any other unit is
						// added to the platform but not kept in a field.
						if(profile.unit.equals("0"))
						{
							band0Config= bandConfiguration;
						}
						else if(profile.unit.equals("1"))
						{
							band1Config= bandConfiguration;						
						}
						else if(profile.unit.equals("2"))
						{
							band2Config= bandConfiguration;
						}
						// Only the first band whose enableNetwork returns true is connected; every
						// other band, and a band that failed to add or enable, goes into
						// disabledSsids for waitRouterRestart() to enable later.
						if(networkEnabled == 0)
                        {
							if(bandConfiguration.networkId != -1)
                            {
                                if(wifiManager.enableNetwork(bandConfiguration.networkId, true))
                                {
                                    LogWrapper.logDebug("AiWizard", "qisAddNetworkToWifiManager wifiManager.enableNetwork() = true");
                                    networkEnabled= 1;
                                }
                                else 
                                {
                                    LogWrapper.logDebug("AiWizard", "qisAddNetworkToWifiManager wifiManager.enableNetwork() = false");
                                    disabledSsids.add(bandConfiguration.SSID);
                                    networkEnabled = 0;
                                }
                            }
                            else 
                            {
                                disabledSsids.add(bandConfiguration.SSID);
                            }
                        }
                        else 
                        {
                            disabledSsids.add(bandConfiguration.SSID);
                        }
						++bandIndex;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Writes the prepared settings to the device, setting applyState to 1 with applyTime on
     * success or -1 on failure. There are three paths: the upgrade-kit path, the router path (WAN
     * type, login, wireless settings, RT_enableXSetting and a service restart), and the repeater
     * or client-mode path through setRepeaterSettings(). Returns false with applyState left at 0
     * when dutApi is null.
     */
    public boolean applySettings()
    {
        LogWrapper.logDebug("AiWizard", "qisApplySetting");
        applyState= 0;
        applyTime= 0;
        if (dutApi == null)
        {
            return false;
        }
        int deviceApiLevel = -1;
        if (apiLevel.length() > 0)
		{
            deviceApiLevel = Integer.parseInt(apiLevel);
        }
        // Taken only when upgradeKitMode is set, operationMode is "Extend" and apiLevel is at
        // least 1; an empty apiLevel counts as -1 and skips this path.
        if(upgradeKitMode && operationMode.equalsIgnoreCase("Extend") && deviceApiLevel >= 1)
        {
            LogWrapper.logDebug("AiWizard", "qisApplySetting for upgrade kit");
            LogWrapper.logDebug("AiWizard", "qisPapSSID = " + papSsid);
			JSONObject repeaterObj;
			String newJsonString;
			int apiCallResult;
            try
            {
                repeaterObj = JsonUtils.newJsonObject();
                // Errors from these two puts are ignored, so the operation-mode call is still made
                // with whatever the object holds.
                try
                {
                    repeaterObj.put("lan_proto", "dhcp");
                    repeaterObj.put("lan_dnsenable_x", "1");
                }
                catch (Exception ex)
                {

                }
                newJsonString = repeaterObj.toString();
                apiCallResult = dutApi.RT_setOperationMode(1, newJsonString);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setOperationMode = " + apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_setOperationMode = " + errorMessage);
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
				int i= 0;
				NetworkProfile profile;
                while (true)
                {
                    if (i >= wifiBands.size())
                    {
                        break;
                    }
                    profile = this.wifiBands.get(i);
                    repeaterObj = new JSONObject();
                    // Only the first band's object carries the wlc_* keys for papSsid and the
                    // lan_* keys; later bands send only their own wl_* keys.
                    if (i == 0)
                    {
						repeaterObj.put("wlc_band", String.valueOf(i));
                        repeaterObj.put("wlc_ssid", papSsid);
                        repeaterObj.put("wlc_auth_mode", "psk2");
                        repeaterObj.put("wlc_crypto", "aes");
                        repeaterObj.put("wlc_wpa_psk", papPassword);
                        repeaterObj.put("wlc_key", "1");
						repeaterObj.put("lan_proto", "dhcp");
                        repeaterObj.put("lan_dnsenable_x", "1");
                    }
					repeaterObj.put("wl_band", String.valueOf(i));
                    repeaterObj.put("wl_band_name", profile.bandName);
                    repeaterObj.put("wl_ssid", profile.ssid);
                    if (wifi7Level > 0)
                    {
                        repeaterObj.put("wl_auth_mode_x", "psk2sae");
                        repeaterObj.put("wl_crypto", "aes");
                        repeaterObj.put("wl_11be", "1");
                    }
                    else
					{
                        repeaterObj.put("wl_auth_mode_x", "psk2");
                        repeaterObj.put("wl_crypto", "aes");
					}
                    repeaterObj.put("wl_wpa_psk", profile.wpaPsk);
                    repeaterObj.put("wl_key", "1");
                    newJsonString = repeaterObj.toString();
                    apiCallResult = dutApi.RT_setRepeaterConfig(newJsonString);
                    // A rejected band is only logged; the loop continues and the login change
                    // decides whether this path can still fail.
                    if (apiCallResult != 0)
					{
						String errorMessage= DUTUtil.strError(apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_setRepeaterConfig = " + apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_setRepeaterConfig = " + errorMessage);
                    }
                    ++i;
                }
                // Unlike the other paths, no step here is retried after waiting for the device
                // network.
                if (!setLoginAccount())
                {
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
                // The result of RT_enableXSetting is ignored on this path.
                routerEnableXSetting();
                apiCallResult = dutApi.RT_restartService();
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_restartService errorMessage = " + errorMessage);
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
				LogWrapper.logDebug("AiWizard", "RT_restartService");
            }
            catch (Exception ex)
            {
                LogWrapper.logDebug("AiWizard", "qisApplySetting for upgrade kit exception");
                applyState= -1;
                applyTime= System.currentTimeMillis();
                return false;
            }
			if(context != null)
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
				if(connectivityManager != null)
				{
					// bindProcessToNetwork(null) removes the binding made while talking to the
					// device, so later traffic follows the default network; the 4 s pause comes
					// before applyState is set to 1.
					connectivityManager.bindProcessToNetwork(null);
					LogWrapper.logDebug("AiWizard", "bindProcessToNetwork null");
				}
			}
			try
			{
				Thread.sleep(4000L);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			if(applyState == 0)
			{
				applyState= 1;
				applyTime= System.currentTimeMillis();
			}
			return true;
        }
        if (!deviceModel.setupMode.contains("SetupRepeater") && !deviceModel.setupMode.contains("SetupClientMode"))
        {
            // each step is retried once after the device Wi-Fi is connected again
            if(!setWanType())
            {
                // || is evaluated left to right: when waiting for the device network fails, the
                // step is not retried and the apply fails at once.
                if(!waitDeviceWifiConnected() || !setWanType())
                {
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
            }
            if(!setLoginAccount())
            {
                if(!waitDeviceWifiConnected() || !setLoginAccount())
                {
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
            }
            if(!setWifiSettings())
            {
                if(!waitDeviceWifiConnected() || !setWifiSettings())
                {
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
            }
            // For RT_enableXSetting only the wait has to succeed; the retry's result is ignored.
            if(!routerEnableXSetting())
            {
                if(!waitDeviceWifiConnected())
                {
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
                routerEnableXSetting();
            }
            // The service restart is the last device call on the router path; after it the process
            // binding is released without the pause the other paths use.
            if(!routerRestartService())
            {
                if(!waitDeviceWifiConnected() || !routerRestartService())
                {
                    applyState= -1;
                    applyTime= System.currentTimeMillis();
                    return false;
                }
            }
            if(context != null)
            {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                if(connectivityManager != null)
                {
                    connectivityManager.bindProcessToNetwork(null);
                    LogWrapper.logDebug("AiWizard", "bindProcessToNetwork null");
                }
            }
            if(applyState == 0)
            {
                applyState = 1;
                applyTime = System.currentTimeMillis();
            }
            return true;
        }
        // Repeater and client-mode models reach this point; setRepeaterSettings() is retried once
        // after the phone is back on the device network.
        if (!setRepeaterSettings())
        {
            if (!waitDeviceWifiConnected() || !setRepeaterSettings())
            {
                applyState= -1;
                applyTime= System.currentTimeMillis();
                return false;
            }
        }
		if(context != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
			if(connectivityManager != null)
			{
				connectivityManager.bindProcessToNetwork(null);
				LogWrapper.logDebug("AiWizard", "bindProcessToNetwork null");
			}
		}
		try
		{
			Thread.sleep(4000L);
		}
		catch(InterruptedException ex)
		{
			ex.printStackTrace();
		}
		if (applyState == 0)
		{
			applyState= 1;
			applyTime= System.currentTimeMillis();
		}
		return true;
    }
    /**
     * Runs applySettings() on a new thread while holding the lock on dutApi, then clears the
     * process network binding again whatever the outcome, and returns true at once. dutApi must be
     * non-null when the thread starts, because synchronizing on null throws NullPointerException.
     */
    public boolean applySettingsAsync()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                synchronized (dutApi)
                {
                    applySettings();
                    if (context != null)
                    {
                        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                        if (connectivityManager != null)
                        {
                            connectivityManager.bindProcessToNetwork(null);
                            LogWrapper.logDebug("AiWizard", "bindProcessToNetwork null");
                        }
                    }
                }
            }
        }.start();
        return true;
    }
    /**
     * Polls every 4 s for up to 15 rounds, about 60 s, until the phone's Wi-Fi SSID equals
     * defaultRouter.ssid and WifiStringUtils.macFuzzyMatch accepts the BSSID. Each round
     * re-enables currentWifiConfig while not connected. Returns false when context is null, when
     * applyState leaves 0, or when the rounds run out.
     */
    public boolean waitDeviceWifiConnected()
    {
        boolean result;
        if (context == null)
        {
            result= false;
        }
        else 
        {
            int loop = 0;
            boolean isConnected = false;
            do
            {
                if (applyState != 0)
                {
                    return false;
                }
                try
                {
                    Thread.sleep(4000);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                ++loop;
                if (loop > 15)
                {
                    LogWrapper.logDebug("AiWizard", "qisCheckDeviceWifiConnected false loopCount = " + loop);
                    return false;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                if (connectivityManager != null)
                {
                    // Each round binds the process to the first Wi-Fi entry in getAllNetworks(),
                    // so device calls go over Wi-Fi even when another network is the default; the
                    // order of that array comes from the platform.
                    Network[] networks = connectivityManager.getAllNetworks();
                    if (networks != null)
                    {
                        boolean networkConnected = false;
                        boolean isWiFi = false;
                        int networkCount = networks.length;
						int index= 0;
                        NetworkInfo networkInfo;
                        while (true)
                        {
                            if (index >= networkCount)
                            {
                                break;
                            }
                            Network network = networks[index];
                            networkInfo= connectivityManager.getNetworkInfo(network);
                            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                            {
                                networkConnected = networkInfo.isConnected();
                                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                                {
                                    isWiFi = true;
                                }
                                LogWrapper.logDebug("AiWizard", networkInfo.toString());
                                LogWrapper.logDebug("AiWizard", "isConnected = " + networkConnected + ", isWiFi = " + isWiFi);
                                connectivityManager.bindProcessToNetwork(network);
                                LogWrapper.logDebug("AiWizard", "bindProcessToNetwork");
                                break;
                            }
                            else 
                            {
                                ++index;
                            }
                        }
                        if (networkConnected && isWiFi)
                        {
                            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                            // continue jumps to the loop condition, so a missing WifiManager only
                            // ends this round.
                            if (wifiManager == null)
                            {
                                continue;
                            }
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null)
                            {
                                LogWrapper.logDebug("AiWizard", wifiInfo.toString());
                                String ssid = "";
                                if (wifiInfo.getSSID() != null)
                                {
                                    ssid = wifiInfo.getSSID();
                                }
                                String bssid = "";
                                if (wifiInfo.getBSSID() != null)
                                {
                                    bssid = wifiInfo.getBSSID();
                                }
                                ssid = ssid.replace("\"", "");
                                LogWrapper.logDebug("AiWizard", ssid + " " + bssid);
                                if (defaultRouter.ssid.equals(ssid))
                                {
                                    if (WifiStringUtils.macFuzzyMatch(defaultRouter.bssid, bssid, ssid))
                                    {
                                        isConnected = true;
                                    }
                                }
                            }
                        }
						// While not connected, enabling currentWifiConfig with true asks the
						// platform to rejoin the device network for the next round.
						if (!isConnected)
						{
							WifiManager wifiManager= (WifiManager)context.getApplicationContext().getSystemService("wifi");
							if (wifiManager != null && this.currentWifiConfig != null)
							{
								if (currentWifiConfig.networkId != -1)
								{
									if (wifiManager.enableNetwork(currentWifiConfig.networkId, true))
									{
										LogWrapper.logDebug("AiWizard", "qisCheckDeviceWifiConnected enableNetwork true " + currentWifiConfig.networkId);
									}
									else
									{
										LogWrapper.logDebug("AiWizard", "qisCheckDeviceWifiConnected enableNetwork false " + currentWifiConfig.networkId);
									}
								}
							}
						}
					}
				}
			}
			while(!isConnected);
            result= true;
        }
        return result;
    }
    /**
     * Joins the device network and records its gateway. It first stores the phone's current SSID
     * in papSsid, then connectToDeviceWifi() starts the join, and the loop polls every 4 s for up
     * to 15 rounds until the current SSID equals defaultRouter.ssid with a BSSID accepted by
     * macFuzzyMatch. A timeout returns false with connectState still 0; an Android 10+ request
     * that fails sets connectState to -1 yet returns true, so callers read connectState.
     */
    public boolean connectToDevice()
    {
        LogWrapper.logDebug("AiWizard", "qisConnectToDevice");
        connectState= 0;
		connectTime = 0;
        if (context == null)
        {
            return false;
        }
        if (defaultRouter == null)
        {
            return false;
        }
        getPapSsid();
        // When the phone is already on the device network, that SSID is not kept as papSsid.
        if (papSsid.equals(defaultRouter.ssid))
        {
            LogWrapper.logDebug("AiWizard", "Skip pap ssid because current pap ssid is equal to default router ssid");
            papSsid = "";
        }
        connectToDeviceWifi();
        int loopCount = 0;
        boolean connected = false;
        do
        {
            if (connectState != 0)
            {
                return false;
            }
            try
            {
                Thread.sleep(4000);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            ++loopCount;
			// loopCount 16 is reached after 15 sleeps of 4 s, so the limit is about 60 s.
			if(loopCount > 15)
            {
                LogWrapper.logDebug("AiWizard", "qisConnectToDevice false loopCount = " + loopCount);
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            if(connectivityManager == null)
            {
                continue;
            }
            boolean networkConnected= false;
			boolean isWiFi= false;
			int androidSdkVersion = Build.VERSION.SDK_INT;
            LogWrapper.logDebug("AiWizard", "qisConnectToDevice Android SDK Version = " + androidSdkVersion);
            Network callbackNetwork= boundNetwork;
            // On Android 10+ with a granted request, the network from the callback is bound
            // directly. The field is read once into a local so a callback clearing it during the
            // round does not change what this round uses.
            if(androidSdkVersion >= Build.VERSION_CODES.Q && networkCallbackResult == 2 && callbackNetwork != null)
            {
				connectivityManager.bindProcessToNetwork(callbackNetwork);
				LogWrapper.logDebug("AiWizard", "qisConnectToDevice bindProcessToNetwork " + callbackNetwork.toString());
                networkConnected = true;
				isWiFi= true;
            }
			else
			{
				Network[] networks= connectivityManager.getAllNetworks();
				if (networks == null)
				{
					continue;
				}
				LogWrapper.logDebug("AiWizard", "qisConnectToDevice networks.length = " + networks.length);
				for (Network network : networks)
				{
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
					if (networkInfo == null)
					{
						continue;
					}
					LogWrapper.logDebug("AiWizard", "qisConnectToDevice network " + network.toString() + " " + networkInfo.getTypeName());
				}
				// Scans the network array from the end and binds the process to the last Wi-Fi
				// entry, marking the round connected only when that entry reports connected.
				int index= networks.length - 1;
				Network network;
				NetworkInfo networkInfo;
				while(true)
				{
					if(index < 0)
					{
						break;
					}
					network = networks[index];
					networkInfo = connectivityManager.getNetworkInfo(network);
					if (networkInfo == null)
					{
						--index;
						continue;
					}
					LogWrapper.logDebug("AiWizard", "qisConnectToDevice network " + network.toString() + " " + networkInfo.getTypeName());
					if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						networkConnected = networkInfo.isConnected();
						if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
						{
							isWiFi = true;
						}
						LogWrapper.logDebug("AiWizard", "qisConnectToDevice isConnected = " + networkConnected + ", isWiFi = " + isWiFi);
						connectivityManager.bindProcessToNetwork(network);
						LogWrapper.logDebug("AiWizard", "qisConnectToDevice bindProcessToNetwork " + network.toString());
						break;
					}
					--index;
				}
			}
            if (networkConnected && isWiFi)
            {
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                if(wifiManager == null)
                {
                    continue;
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null)
                {
                    LogWrapper.logDebug("AiWizard", wifiInfo.toString());
                    String ssid = "";
                    if (wifiInfo.getSSID() != null)
                    {
                        ssid = wifiInfo.getSSID();
                    }
                    String bssid = "";
                    if (wifiInfo.getBSSID() != null)
                    {
						bssid = wifiInfo.getBSSID();
                    }
                    ssid = ssid.replace("\"", "");
                    LogWrapper.logDebug("AiWizard", ssid + " " + bssid);
                    // The SSID must match exactly, case included, before the BSSID is checked with
                    // macFuzzyMatch.
                    if (defaultRouter.ssid.equals(ssid))
                    {
                        if (WifiStringUtils.macFuzzyMatch(defaultRouter.bssid, bssid, ssid))
                        {
                            connected = true;
                        }
                    }
                }
            }
            if (!connected)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // A negative callback result means the request was reported unavailable (-1)
                    // or lost (-2).
                    if (this.networkCallbackResult < 0)
                    {
                        LogWrapper.logDebug("AiWizard", "qisConnectToDevice false networkCallbackConnectResult = " + networkCallbackResult);
                        connectState= -1;
                        connectTime= System.currentTimeMillis();
                        // Returns true with connectState -1, so the failure shows only in the
                        // state field.
                        return true;
                    }
                }
                else 
                {
					WifiManager wifiManager;
                    wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                    // Below Android 10 each failed round disconnects, waits 2 s and re-enables the
                    // device configuration, which forces a fresh join attempt.
                    if (wifiManager != null && currentWifiConfig != null && currentWifiConfig.networkId != -1)
                    {
                        wifiManager.disconnect();
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (Exception ex)
                        {

                        }
                        LogWrapper.logDebug("AiWizard", "qisConnectToDevice disconnect network");
                        if(wifiManager.enableNetwork(this.currentWifiConfig.networkId, true))
                        {
                            LogWrapper.logDebug("AiWizard", "qisConnectToDevice enableNetwork true " + this.currentWifiConfig.networkId);
                        }
                        else 
                        {
                            LogWrapper.logDebug("AiWizard", "qisConnectToDevice enableNetwork false " + this.currentWifiConfig.networkId);
                        }
                    }
                }
            }
        }
        while (!connected);
        // The gateway is read only after joining, so it belongs to the device network.
        getCurrentGateway();
        if(connectState == 0)
        {
            connectState= 1;
            connectTime= System.currentTimeMillis();
        }
        LogWrapper.logDebug("AiWizard", "qisConnectToDevice qisConnectToDeviceState = " + connectState);
        LogWrapper.logDebug("AiWizard", "qisConnectToDevice qisConnectToDeviceTime = " + connectTime);
        LogWrapper.logDebug("AiWizard", "qisConnectToDevice qisCurrentGateway = " + gatewayAddress);
        return true;
    }
    /**
     * Runs connectToDevice() on a new thread and returns true at once; the outcome is read from
     * connectState, connectTime and gatewayAddress.
     */
    public boolean connectToDeviceAsync()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                QisController.this.connectToDevice();
            }
        }.start();
        return true;
    }
    /**
     * Starts joining the device's open network without waiting for the result. When the phone is
     * already on it, Android 10+ returns at once; below that the saved entry with the current
     * networkId becomes currentWifiConfig. Otherwise it disconnects, removes saved copies of the
     * device network, records enabled ones in disabledSsids and adds an open configuration pinned
     * to the device BSSID; when that cannot be used on Android 10+, it requests the network
     * through a WifiNetworkSpecifier and waits for the callback.
     */
    public boolean connectToDeviceWifi()
    {
        LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi");
        if (context == null)
        {
            return false;
        }
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
        if(wifiManager == null)
        {
            return false;
        }
        boolean isDeviceWifiConnected= false;
        int currentNetworkId= -1;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
        {
            String currentSSID = "";
            if (wifiInfo.getSSID() != null)
            {
                currentSSID = wifiInfo.getSSID();
            }
            String currentBSSID = "";
            if (wifiInfo.getBSSID() != null)
            {
                currentBSSID = wifiInfo.getBSSID();
            }
			currentNetworkId = wifiInfo.getNetworkId();
            currentSSID = currentSSID.replace("\"", "");
            LogWrapper.logDebug("AiWizard", "currentSSID = " + currentSSID);
            LogWrapper.logDebug("AiWizard", "currentBSSID = " + currentBSSID);
            LogWrapper.logDebug("AiWizard", "currentNetworkId = " + currentNetworkId);
            // Connected means the same SSID, case included, and a BSSID that
            // WifiStringUtils.macFuzzyMatch accepts for the device.
            if (defaultRouter.ssid.equals(currentSSID))
            {
                if (WifiStringUtils.macFuzzyMatch(defaultRouter.bssid, currentBSSID, currentSSID))
                {
                    isDeviceWifiConnected = true;
                }
            }
        }
		if(isDeviceWifiConnected)
		{
			int sdkVersion= Build.VERSION.SDK_INT;
			if (sdkVersion >= Build.VERSION_CODES.Q)
			{
				LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi isDeviceWifiConnected true " + sdkVersion);
				return true;
			}
           	// Looks up the saved entry by the current networkId; when none matches,
           	// currentWifiConfig keeps its previous value and, if that is null, the method falls
           	// through to the add path below.
           	List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			if (configuredNetworks != null)
			{
				for (WifiConfiguration configuration : configuredNetworks)
				{
					if(configuration.SSID == null || configuration.networkId != currentNetworkId)
					{
						continue;
					}
					this.currentWifiConfig = configuration;
					break;
				}
           	}
           	if(this.currentWifiConfig != null)
			{
				if(this.wifiDisconnectStep == 1)
				{
					wifiManager.disconnect();
					this.wifiDisconnectStep= 2;
					LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi isDeviceWifiConnected true " + Build.VERSION.SDK_INT);
					return true;
				}
				LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi isDeviceWifiConnected true " + Build.VERSION.SDK_INT);
				return true;
			}
		}
		LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi isDeviceWifiConnected = " + isDeviceWifiConnected);
        // Disconnecting before the saved list is edited keeps the phone from staying on a network
        // that is about to be removed.
        wifiManager.disconnect();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null)
        {
            return false;
        }
        for (WifiConfiguration configuration : configuredNetworks)
        {
            if(configuration.SSID == null)
            {
                continue;
            }
            if (configuration.SSID.equalsIgnoreCase("\"" + defaultRouter.ssid + "\""))
            {
                wifiManager.removeNetwork(configuration.networkId);
                continue;
            }
            if(configuration.status == WifiConfiguration.Status.ENABLED)
            {
                disabledSsids.add(configuration.SSID);
            }
        }
        wifiManager.saveConfiguration();
		WifiConfiguration deviceConfiguration;
        deviceConfiguration = new WifiConfiguration();
        deviceConfiguration.SSID = "\"" + defaultRouter.ssid + "\"";
        // Pinning the BSSID ties the configuration to the scanned device rather than any network
        // with the same name.
        deviceConfiguration.BSSID= defaultRouter.bssid;
        deviceConfiguration.allowedAuthAlgorithms.clear();
        deviceConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        deviceConfiguration.allowedKeyManagement.clear();
        // Open authentication with no key management: the device network is joined without a key.
        deviceConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        deviceConfiguration.status = WifiConfiguration.Status.ENABLED;
        deviceConfiguration.networkId = wifiManager.addNetwork(deviceConfiguration);
        LogWrapper.logDebug("AiWizard", "addNetwork " + deviceConfiguration.SSID + " = " + deviceConfiguration.networkId);
        // addNetwork returns -1 when the platform refuses the configuration, which includes apps
        // targeting Android 10 or higher; a saved entry with the device SSID is then reused when
        // one exists.
        if(deviceConfiguration.networkId == -1)
        {
            List<WifiConfiguration> configuredNetworks2= wifiManager.getConfiguredNetworks();
            if (configuredNetworks2 != null)
            {
                for (WifiConfiguration configuration : configuredNetworks2)
                {
                    if (configuration.SSID == null || !configuration.SSID.equalsIgnoreCase("\"" + defaultRouter.ssid + "\""))
                    {
                        continue;
                    }
                    LogWrapper.logDebug("AiWizard", "addNetwork " + configuration.SSID + " = " + configuration.networkId);
                    deviceConfiguration = configuration;
                    break;
                }
            }
        }
        // The stored configuration may still have networkId -1, which the wait loops read as
        // nothing to enable.
        this.currentWifiConfig= deviceConfiguration;
		if(deviceConfiguration.networkId != -1)
		{
			if(wifiManager.enableNetwork(deviceConfiguration.networkId, true))
			{
				LogWrapper.logDebug("AiWizard", "wifiManager.enableNetwork() = true");
			}
			else
			{
				LogWrapper.logDebug("AiWizard", "wifiManager.enableNetwork() = false");
			}
		}
		else
		{
			int sdkVersion = Build.VERSION.SDK_INT;
			LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi Android SDK Version = " + sdkVersion);
			if(sdkVersion >= Build.VERSION_CODES.Q)
			{
				// The specifier names only the SSID, so the platform matches any network with that
				// name; the request is limited to Wi-Fi transport.
				WifiNetworkSpecifier wifiNetworkSpecifier = WifiSpecifierFactory.newBuilder().setSsid(defaultRouter.ssid).build();
				// Removing the internet capability lets the request match a network without internet
				// access.
				NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(wifiNetworkSpecifier).build();
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
				if(connectivityManager != null)
				{
					// onAvailable sets 2 and stores the network that connectToDevice() binds;
					// onUnavailable sets -1 and onLost sets -2, both clearing the stored network;
					// the other overrides only log.
					ConnectivityManager.NetworkCallback callback= new ConnectivityManager.NetworkCallback()
					{
						@Override
						public void onAvailable(Network network)
						{
							LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback onAvailable " + network.toString());
							super.onAvailable(network);
							networkCallbackResult= 2;
							boundNetwork= network;
							LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback networkCallbackConnectResult = " + networkCallbackResult);
						}
						@Override
						public void onBlockedStatusChanged(Network network, boolean blocked)
						{
							LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback onBlockedStatusChanged");
							super.onBlockedStatusChanged(network, blocked);
						}
						@Override
						public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
						{
							LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback onCapabilitiesChanged");
							super.onCapabilitiesChanged(network, networkCapabilities);
						}
						@Override
						public void onLosing(Network network, int maxMsToLive)
						{
							LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback onLosing");
							super.onLosing(network, maxMsToLive);
						}
                        @Override
                        public void onLost(Network network)
                        {
                            LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback onLost");
                            super.onLost(network);
                            networkCallbackResult= -2;
                            boundNetwork= null;
                            LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback networkCallbackConnectResult = " + networkCallbackResult);
                        }
                        @Override
                        public void onUnavailable()
                        {
                            LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback onUnavailable");
                            super.onUnavailable();
                            networkCallbackResult= -1;
                            boundNetwork= null;
                            LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi networkCallback networkCallbackConnectResult = " + networkCallbackResult);
                        }
                    };
					// The state and callback are set before requestNetwork is called, so a result
					// reported right away is not overwritten with 1 afterwards.
					networkCallbackResult= 1;
					boundNetwork= null;
					networkCallback= callback;
					// The 60000 ms timeout makes the platform call onUnavailable when no matching
					// network appears within 60 s.
					connectivityManager.requestNetwork(networkRequest, callback, 60000);
					LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi connectivityManager.requestNetwork");
					networkCallbackActive= true;
					// wait until the callback reports a result
					for (int i= 0; i < 65; i++)
					{
						// 65 rounds of 1 s outlast the 60 s request timeout, so a result normally
						// arrives before the loop gives up; the method returns true either way,
						// and the outcome stays in networkCallbackResult.
						sleep(1000);
						LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi connectivityManager wait callback i = " + i);
						if(networkCallbackResult != 1)
						{
							break;
						}
					}
					LogWrapper.logDebug("AiWizard", "qisConnectToDeviceWifi connectivityManager networkCallbackConnectResult = " + networkCallbackResult);
					return true;
				}
			}
		}
		return true;
    }
    /**
     * Collects the networks the device can see into papScanResults. Newer devices (any of apiLevel
     * above 0, wifi7Level above 0, heSupported or changePasswordSupported) use RT_startAPList and
     * RT_getAPList in up to 8 rounds; older devices use one getAPList call. Entries are then
     * sorted and reduced to one per SSID. Returns false when a start or read call fails.
     */
    public boolean getApList()
    {
        LogWrapper.logDebug("AiWizard", "qisGetAPList");
        long startTime = System.currentTimeMillis();
		ArrayList resultList= new ArrayList();
        ArrayList ssidList = new ArrayList();
        int deviceApiLevel = -1;
        if (apiLevel.length() > 0)
        {
            deviceApiLevel = Integer.parseInt(apiLevel);
        }
        if (deviceApiLevel > 0 || wifi7Level > 0 || heSupported || changePasswordSupported)
        {
            boolean needToTriggerScan = true;
            int emptyCount = 0;
            boolean is24Scanned = false;
            boolean is5Scanned = false;
            // Each round waits 8 s and then reads. A scan is started before the first round, again
            // after two empty reads in a row, and after any round with data that does not end the
            // loop. The loop ends when both 2G and 5G entries are seen, or from the fifth round on
            // (i = 4) once either band is seen. If every read brings only 2G entries, the loop
            // ends after the fifth read, about 40 s of waiting.
            for (int i = 0; i < 8; i++)
            {
                LogWrapper.logDebug("AiWizard", "qisGetAPList i = " + i);
                if (needToTriggerScan)
                {
                    int apiCallResult = dutApi.RT_startAPList();
                    if (apiCallResult != 0)
                    {
                        String errorMessage = DUTUtil.strError(apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_startAPList = " + apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_startAPList errorMessage = " + errorMessage);
                        return false;
                    }
					LogWrapper.logDebug("AiWizard", "RT_startAPList = " + apiCallResult);
					needToTriggerScan = false;
                }
                try
                {
                    try
                    {
                        Thread.sleep(8000);
                    }
                    catch (Exception ex)
                    {
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    int apiCallResult = dutApi.RT_getAPList(stringBuilder);
                    if (apiCallResult != 0)
                    {
                        String errorMessage = DUTUtil.strError(apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_getAPList = " + apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_getAPList errorMessage = " + errorMessage);
                        return false;
                    }
					LogWrapper.logDebug("AiWizard", "RT_getAPList = " + apiCallResult);
                    // getJSONArray throws when the get_ap_info key is missing; the catch below
                    // logs it and the round continues with the exit checks.
                    JSONArray infos = new JSONObject(stringBuilder.toString()).getJSONArray("get_ap_info");
					if (infos == null || infos.length() == 0)
					{
						if (i >= 4 && (is24Scanned || is5Scanned))
						{
							LogWrapper.logDebug("AiWizard", "qisGetAPList got only one of 2.4 or 5g ap list");
							break;
						}
						emptyCount++;
						if (emptyCount >= 2)
						{
							LogWrapper.logDebug("AiWizard", "qisGetAPList needToTriggerScan " + emptyCount);
							emptyCount = 0;
							needToTriggerScan = true;
						}
						continue;
					}
					LogWrapper.logDebug("AiWizard", "qisGetAPList infos.length=" + infos.length());
					for (int counter = 0; counter < infos.length(); counter++)
					{
						JSONObject json = infos.getJSONObject(counter);
						String papSSID = json.has("SSID") ? json.getString("SSID") : "";
						String papBSSID = json.has("MACAddress") ? json.getString("MACAddress") : "";
						String papSignalStrength = json.has("RSSI") ? json.getString("RSSI") : "0";
						String papBand = json.has("Band") ? json.getString("Band") : "";
						String papChannel = json.has("Channel") ? json.getString("Channel") : "";
						String papAuthentication = json.has("Authentication") ? json.getString("Authentication") : "";
						String papEncryptionType = json.has("Encryption") ? json.getString("Encryption") : "";
						String papWirelessMode = json.has("WirelessMode") ? json.getString("WirelessMode") : "";
						// SSIDs that are empty or only whitespace are skipped.
						if (papSSID.trim().isEmpty())
						{
							LogWrapper.logDebug("AiWizard", "qisGetAPList skip empty pap ssid " + counter);
							continue;
						}
						// Only these four Authentication names are kept; they are the same names
						// setRepeaterSettings() maps to wlc_auth_mode values.
						boolean supportedAuthentication = papAuthentication.equalsIgnoreCase("WPA-Personal")
								|| papAuthentication.equalsIgnoreCase("WPA2-Personal")
								|| papAuthentication.equalsIgnoreCase("WPA3-Personal")
								|| papAuthentication.equalsIgnoreCase("Open System");
						if (!supportedAuthentication)
						{
							LogWrapper.logDebug("AiWizard", "qisGetAPList unsupported pap wifi " + counter);
							continue;
						}
						try
						{
							// SSIDs arrive URL-encoded and are decoded here; decoding also turns
							// '+' into a space, and on any decoding error the raw text is kept.
							papSSID = URLDecoder.decode(papSSID, "utf-8");
						}
						catch (Exception ex)
						{
						}
						ScanResult2 entry = new ScanResult2();
						entry.ssid = papSSID;
						entry.bssid = papBSSID;
						try
						{
							// An RSSI that is not an integer is stored as level 0.
							entry.level = Integer.parseInt(papSignalStrength);
						}
						catch (Exception ex)
						{
							entry.level = 0;
						}
						entry.band = papBand;
						entry.channel = papChannel;
						entry.authentication = papAuthentication;
						entry.encryption = papEncryptionType;
						entry.wirelessMode = papWirelessMode;
						entry.scanResultInfo = null;
						boolean duplicated = false;
						for (int j = 0; j < resultList.size(); j++)
						{
							ScanResult2 existing = (ScanResult2)resultList.get(j);
							// The same SSID, BSSID and band in a later round is not added again; a
							// missing Band key gives "", which still takes part in the comparison.
							if (entry.ssid.equals(existing.ssid) && entry.bssid.equals(existing.bssid) && entry.band.equals(existing.band))
							{
								duplicated = true;
								break;
							}
						}
						if (!duplicated)
						{
							resultList.add(entry);
							// A band counts as seen only when a new entry is added for it; the
							// Band text is compared ignoring case with "2G" and "5G".
							if (papBand.equalsIgnoreCase("2G"))
							{
								is24Scanned = true;
							}
							else if (papBand.equalsIgnoreCase("5G"))
							{
								is5Scanned = true;
							}
						}
					}
                }
                catch (Exception ex)
                {
                    LogWrapper.logDebug("AiWizard", "RT_getAPList json exception");
                    LogWrapper.logDebug("AiWizard", ex.getMessage());
                }
                if (is24Scanned && is5Scanned)
                {
                    LogWrapper.logDebug("AiWizard", "qisGetAPList got both 2.4 and 5g ap list");
                    break;
                }
                if (i >= 4 && (is24Scanned || is5Scanned))
                {
                    LogWrapper.logDebug("AiWizard", "qisGetAPList got only one of 2.4 or 5g ap list");
                    break;
                }
                LogWrapper.logDebug("AiWizard", "qisGetAPList needToTriggerScan " + is24Scanned + " " + is5Scanned);
                // A round that returned data resets the empty counter and asks for a new scan
                // before the next round.
                emptyCount = 0;
                needToTriggerScan = true;
            }
            LogWrapper.logDebug("AiWizard", "qisGetAPList isPap2GScanned " + is24Scanned);
            LogWrapper.logDebug("AiWizard", "qisGetAPList isPap5GScanned " + is5Scanned);
        }
        else
        {
            ArrayList<SCANRESULT_INFO> apInfoList = new ArrayList<>();
            try
            {
				int resultCode= dutApi.getAPList(apInfoList);
                if (resultCode != 0)
                {
                    String errorMessage = DUTUtil.strError(resultCode);
                    LogWrapper.logDebug("AiWizard", "getAPList = " + resultCode);
                    LogWrapper.logDebug("AiWizard", "getAPList errorMessage = " + errorMessage);
                    return false;
                }
                LogWrapper.logDebug("AiWizard", "getAPList = " + resultCode);
            }
            catch (Exception ex)
            {
                LogWrapper.logDebug("AiWizard", "qisGetAPList exception");
                return false;
            }
            for (int i = 0; i < apInfoList.size(); i++)
            {
                SCANRESULT_INFO apInfo = apInfoList.get(i);
				if(!apInfo.ssid.trim().isEmpty())
				{
					try
					{
						apInfo.ssid = URLDecoder.decode(apInfo.ssid, "utf-8");
					}
					catch (Exception ex)
					{
					}
					ScanResult2 entry= new ScanResult2();
					entry.ssid= apInfo.ssid;
					entry.bssid= apInfo.bssid;
					entry.level= apInfo.singal;
					entry.scanResultInfo= apInfo;
					resultList.add(entry);
				}
            }
        }
        // Collections.sort is stable, so sorting by level and then by SSID leaves entries with the
        // same SSID, ignoring case, strongest first. ("Home", -70), ("cafe", -50), ("Home", -40)
        // becomes ("cafe", -50), ("Home", -40), ("Home", -70).
        Collections.sort(resultList, levelComparator);
        Collections.sort(resultList, this.ssidComparator);
        ScanResult2 entry;
        for (int i = 0; i < resultList.size(); i++)
        {
            entry = (ScanResult2)resultList.get(i);
            LogWrapper.logDebug("AiWizard", "qisGetAPList scanResults " + i + " " + entry.bssid + "  " + entry.level + "  " + entry.authentication + "  " + entry.encryption + "  " + entry.ssid);
        }
        LogWrapper.logDebug("AiWizard", "qisGetAPList scanResults.size = " + resultList.size());
        for (int i = 0; i < resultList.size(); i++)
        {
            entry = (ScanResult2)resultList.get(i);
            // The first entry for each exact SSID is the strongest one, so only that is kept;
            // "Home" and "home" are both kept, and ssidList is local, so entries added by an
            // earlier call are not checked.
            if (!ssidList.contains(entry.ssid))
            {
                ssidList.add(entry.ssid);
                this.papScanResults.add(entry);
            }
        }
        for (int i = 0; i < this.papScanResults.size(); i++)
        {
            entry = (ScanResult2)this.papScanResults.get(i);
            LogWrapper.logDebug("AiWizard", "qisGetAPList qisPapScanResults " + i + " " + entry.bssid + "  " + entry.level + "  " + entry.authentication + "  " + entry.encryption + "  " + entry.ssid);
        }
        LogWrapper.logDebug("AiWizard", "qisGetAPList qisPapScanResults.size = " + this.papScanResults.size());
        long takeTime = System.currentTimeMillis() - startTime;
        LogWrapper.logDebug("AiWizard", "qisGetAPList takeTime = " + takeTime + "ms");
        return true;
    }
    public boolean getCurrentGateway()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetCurrentGateway");
        WifiManager wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService("wifi");
        if (wifiManager == null)
        {
            result= false;
        }
        else 
        {
            LogWrapper.logDebug("AiWizard", wifiManager.getConnectionInfo().toString());
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            LogWrapper.logDebug("AiWizard", dhcpInfo.toString());
            int gateway = dhcpInfo.gateway;
            // DhcpInfo.gateway holds the first octet in its lowest byte, so bytes are read from
            // low to high: 0x0101A8C0 gives 192.168.1.1. The & 255 after each shift strips the
            // sign bits an arithmetic shift brings in for octets of 128 and above.
            String dottedGateway = String.format("%d.%d.%d.%d", gateway & 255, (gateway >> 8) & 255, (gateway >> 16) & 255, gateway >> 24 & 255);
            LogWrapper.logDebug("AiWizard", "gateway " + dottedGateway);
            gatewayAddress= dottedGateway;
            result= true;
        }
        return result;
    }
    public boolean getFirmwareInfo()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetFirmwareInfo");
        if (this.deviceModel.setupMode.contains("SetupRepeater") || this.deviceModel.setupMode.contains("SetupClientMode"))
        {
            result= true;
        }
        else
        {
            int apiCallResult;
            StringBuilder stringBuilder = new StringBuilder();
            apiCallResult = dutApi.RT_firmwareInfo(stringBuilder);
            if (apiCallResult != 0)
            {
                String errorMessage = DUTUtil.strError(apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_firmwareInfo = " + apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_firmwareInfo errorMessage = " + errorMessage);
                result= false;
            }
            else
            {
                LogWrapper.logDebug("AiWizard", "RT_firmwareInfo = " + stringBuilder.toString());
                this.routerDebugInfo= "\n" + stringBuilder.toString();
                JSONObject json;
				try
                {
                    json = new JSONObject(stringBuilder.toString());
                    String firmver = "";
                    if (json.has("firmver"))
                    {
                        firmver = json.getString("firmver");
                    }
                    String buildno = "";
                    if (json.has("buildno"))
                    {
                        buildno = json.getString("buildno");
                    }
                    String extendno = "";
                    if (json.has("extendno"))
                    {
                        extendno = json.getString("extendno");
                    }
                    LogWrapper.logDebug("AiWizard", "firmver = " + firmver);
                    LogWrapper.logDebug("AiWizard", "buildno = " + buildno);
                    LogWrapper.logDebug("AiWizard", "extendno = " + extendno);
                    if (firmver.length() > 0 && buildno.length() > 0 && extendno.length() > 0)
                    {
                        this.routerFirmware= firmver + "." + buildno + "_" + extendno;
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
                catch (Exception ex)
                {
                    LogWrapper.logDebug("AiWizard", "qisGetFirmwareInfo exception");
                }
				StringBuilder extNumberBuilder = new StringBuilder();
                apiCallResult = dutApi.RT_firmwareExtNumber(extNumberBuilder);
                if(apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_firmwareExtNumber = " + apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_firmwareExtNumber errorMessage = " + errorMessage);
                    result= false;
                }
                else 
                {
                    LogWrapper.logDebug("AiWizard", "RT_firmwareExtNumber = " + extNumberBuilder.toString());
                    // routerDebugInfo is overwritten by each read, so after success it holds only
                    // the extension number text.
                    this.routerDebugInfo= "\n" + extNumberBuilder.toString();
                    result= true;
                }
            }
        }
        return result;
    }
    /**
     * Reads the device's high-efficiency JSON into highEfficiencyJson under the same checks as
     * setHighEfficiencyFrame(): apiLevel below 17 or heSupported false returns true without a
     * call. A non-zero call result or an exception returns false and leaves the field unchanged.
     */
    public boolean getHighEfficiencyFrame()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetHighEfficiencyFrame");
        int deviceApiLevel = -1;
        if (this.apiLevel.length() > 0)
        {
            deviceApiLevel = Integer.parseInt(this.apiLevel);
        }
        if (deviceApiLevel < 17)
        {
            LogWrapper.logDebug("AiWizard", "qisGetHighEfficiencyFrame api level skip");
            result= true;
        }
        else
        {
            if(!heSupported)
            {
                LogWrapper.logDebug("AiWizard", "qisGetHighEfficiencyFrame rc not support");
                result= true;
            }
            else 
            {
                try
                {
                    StringBuilder stringBuilder = new StringBuilder();
                    int apiCallResult = dutApi.RT_getHighEfficiencyFrame(stringBuilder);
                    if (apiCallResult != 0)
                    {
                        String errorMessage = DUTUtil.strError(apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_getHighEfficiencyFrame = " + apiCallResult);
                        LogWrapper.logDebug("AiWizard", "RT_getHighEfficiencyFrame = " + errorMessage);
                        result= false;
                    }
                    else 
                    {
                        this.highEfficiencyJson= stringBuilder.toString();
                        LogWrapper.logDebug("AiWizard", this.highEfficiencyJson);
                        LogWrapper.logDebug("AiWizard", "qisGetHighEfficiencyFrame OK");
                        result= true;
                    }
                }
                catch(Exception ex)
                {
                    LogWrapper.logDebug("AiWizard", "qisGetHighEfficiencyFrame exception");
                    ex.printStackTrace();
                    result= false;
                }
            }
        }
        return result;
    }
    /**
     * Stores the phone's current Wi-Fi SSID, without quotes, in papSsid, or empty when the
     * platform reports "0x" or "<unknown ssid>"; those two texts are compared ignoring case before
     * the quotes are removed. Needs context set and returns false only when WifiManager is
     * missing.
     */
    public boolean getPapSsid()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetPapSSID");
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
        if(wifiManager == null)
        {
            result= false;
        }
        else 
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            LogWrapper.logDebug("AiWizard", wifiInfo.toString());
            String ssid = "";
            if(wifiInfo.getSSID() != null)
            {
                ssid = wifiInfo.getSSID();
            }
            if(ssid.equalsIgnoreCase("0x") || ssid.equalsIgnoreCase("<unknown ssid>"))
            {
                this.papSsid= "";
                result= true;
            }
            else 
            {
                ssid = ssid.replace("\"", "");
                this.papSsid= ssid;
                result= true;
            }
        }
        return result;
    }
    /**
     * Reads the device support JSON and sets each flag from its key when present, as value above
     * 0. A value that is not a number makes getInt throw, which returns false with the flags read
     * before that key already changed. A non-zero call result returns false with every flag
     * unchanged.
     */
    public boolean getRcSupport()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetRCSupport");
        StringBuilder stringBuilder = new StringBuilder();
		int apiCallResult = dutApi.RT_getRCSupport(stringBuilder);
        if (apiCallResult != 0)
        {
            String errorMessage = DUTUtil.strError(apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_getRCSupport = " + apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_getRCSupport = " + errorMessage);
            result= false;
        }
        else 
        {
            LogWrapper.logDebug("AiWizard", "RT_getRCSupport = " + apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_getRCSupport = " + stringBuilder.toString());
            try
            {
                JSONObject json = new JSONObject(stringBuilder.toString());
                if(json.has("HTTPS_support"))
                {
                    httpsSupported= json.getInt("HTTPS_support") > 0;
                }
                if(json.has("repeater_support"))
                {
                    repeaterSupported= json.getInt("repeater_support") > 0;
                }
                if(json.has("utf8_ssid_support"))
                {
                    utf8SsidSupported= json.getInt("utf8_ssid_support") > 0;
                }
                if(json.has("11AX_support"))
                {
                    heSupported= json.getInt("11AX_support") > 0;
                }
                if(json.has("qis_hide_he_features_support"))
                {
                    heHideSupported= json.getInt("qis_hide_he_features_support") > 0;
                }
                // optInt gives 0 when wifi7_support is missing, so unlike the other flags this one
                // is reset on every successful read.
                wifi7Level= json.optInt("wifi7_support", 0);
                if(json.has("CHPASS_support"))
                {
                    changePasswordSupported= json.getInt("CHPASS_support") > 0;
                }
                LogWrapper.logDebug("AiWizard", "isHttpsSupport = " + httpsSupported);
                LogWrapper.logDebug("AiWizard", "isRepeaterSupport = " + repeaterSupported);
                LogWrapper.logDebug("AiWizard", "utf8_ssid_support = " + utf8SsidSupported);
                LogWrapper.logDebug("AiWizard", "11AX_support = " + heSupported);
                LogWrapper.logDebug("AiWizard", "qis_hide_he_features_support = " + heHideSupported);
                LogWrapper.logDebug("AiWizard", "wifi7_support = " + wifi7Level);
                LogWrapper.logDebug("AiWizard", "CHPASS_support = " + changePasswordSupported);
                result= true;
            }
            catch (JSONException ex)
            {
                LogWrapper.logDebug("AiWizard", "getRCSupport exception");
                result= false;
            }
        }
        return result;
    }
    public boolean getRouterImage(String ipAddress, int port, int mode)
    {
        LogWrapper.logDebug("AiWizard", "qisGetRouterImage");
        StringBuilder stringBuilder = new StringBuilder();
        int apiCallResult = DUTUtil.RT_getImagePath(ipAddress, port, mode, 15, stringBuilder);
        if(apiCallResult != 0)
        {
            LogWrapper.logDebug("AiWizard", "RT_getImagePath = " + apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_getImagePath errorMessage = " + DUTUtil.strError(apiCallResult));
            return false;
        }
		// Cleared before parsing, so an image from an earlier device never stays after a new call.
		this.routerImage= null;
		String imageUrl= "";
		try
		{
            JSONObject json= new JSONObject(stringBuilder.toString());
			String imageModelProduct= "";
			if(json.has("IMAGE_MODEL_PRODUCT"))
			{
				imageModelProduct= json.getString("IMAGE_MODEL_PRODUCT");
			}
			String imageWanUnplug= "";
			if(json.has("IMAGE_WANUNPLUG"))
			{
				imageWanUnplug= json.getString("IMAGE_WANUNPLUG");
			}
			String imageRouterMode= "";
			if(json.has("IMAGE_ROUTER_MODE"))
			{
				imageRouterMode= json.getString("IMAGE_ROUTER_MODE");
			}
			String imageRepeaterMode= "";
			if(json.has("IMAGE_REPEATER_MODE"))
			{
				imageRepeaterMode= json.getString("IMAGE_REPEATER_MODE");
			}
			String imageApMode= "";
			if(json.has("IMAGE_AP_MODE"))
			{
				imageApMode= json.getString("IMAGE_AP_MODE");
			}
			String imageMediaBridgeMode= "";
			if(json.has("IMAGE_MEDIA_BRIDGE_MODE"))
			{
				imageMediaBridgeMode= json.getString("IMAGE_MEDIA_BRIDGE_MODE");
			}
			LogWrapper.logDebug("AiWizard", "IMAGE_MODEL_PRODUCT " + imageModelProduct);
			LogWrapper.logDebug("AiWizard", "IMAGE_WANUNPLUG " + imageWanUnplug);
			LogWrapper.logDebug("AiWizard", "IMAGE_ROUTER_MODE " + imageRouterMode);
			LogWrapper.logDebug("AiWizard", "IMAGE_REPEATER_MODE " + imageRepeaterMode);
			LogWrapper.logDebug("AiWizard", "IMAGE_AP_MODE " + imageApMode);
			LogWrapper.logDebug("AiWizard", "IMAGE_MEDIA_BRIDGE_MODE " + imageMediaBridgeMode);
			if(imageModelProduct.length() > 0)
			{
				imageUrl= "http://" + ipAddress + imageModelProduct;
			}
        }
		catch (Exception ex)
		{
			LogWrapper.logDebug("AiWizard", "qisGetRouterImage exception");
            return false;
		}
        if(imageUrl.length() > 0)
        {
            try (InputStream imageStream= new URL(imageUrl).openStream())
            {
                // decodeStream returns null for data it cannot decode, which leaves routerImage
                // null.
                this.routerImage= BitmapFactory.decodeStream(imageStream);
            }
            catch(Exception ex)
            {
                LogWrapper.logDebug("AiWizard", "qisGetRouterImage download exception");
            }
        }
        return true;
    }
    /**
     * Runs searchNetworkDevices() up to six times until an entry's address text equals ipAddress,
     * then copies that entry's product, firmware, MAC and SSID into the router fields and works
     * out apiLevel. Returns false when no round finds a match. apiLevel comes from the SWCTRL info
     * when its capability bit is set, otherwise from DUTUtil.RT_getAiHomeAPILevel, and stays empty
     * when both give nothing.
     */
    public boolean getRouterInfo(String ipAddress, int port, int mode)
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetRouterInfo");
        DUT_PKT_GET_INFO dutInfo = null;
        int i = 0;
        // There is no pause between rounds apart from the time each discovery call itself takes.
        while (i < 6)
        {
            searchNetworkDevices();
            DUT_PKT_GET_INFO candidate;
            int index= 0;
            while(true)
            {
                if (index >= this.dutInfos.size())
                {
                    break;
                }
                candidate = (DUT_PKT_GET_INFO)this.dutInfos.get(index);
                String dutInfoIp = DUTUtil.inetNtoA(candidate.IPAddress);
                if(dutInfoIp.equalsIgnoreCase(ipAddress))
                {
                    dutInfo= candidate;
                    break;
                }
				++index;
            }
            if(dutInfo != null)
            {
                break;
            }
			++i;
        }
        if(dutInfo == null)
        {
            result= false;
        }
        else 
        {
            String productId = dutInfo.ProductID;
            if (productId == null)
            {
                productId = "";
            }
            String ssid = dutInfo.SSID;
            if (ssid == null)
            {
                ssid = "";
            }
            String firmver = dutInfo.FirmwareVersion;
            if (firmver == null)
            {
                firmver = "";
            }
            String macAddress = dutInfo.MacAddress;
            if (macAddress == null)
            {
                macAddress = "";
            }
            String netmask = dutInfo.NetMask;
            if (netmask == null)
            {
                netmask = "";
            }
            String printerInfo = dutInfo.PrinterInfo;
            if(printerInfo == null)
            {
                printerInfo = "";
            }
            String ipaddr = DUTUtil.inetNtoA(dutInfo.IPAddress);
            boolean extendCapWEBDAVEnabled= false;
            // A capability is present when all its bits are set in ExtendCap; the WebdavInfo and
            // SWCtrlInfo parts are read only when their bit is set.
            if ((dutInfo.ExtendCap & DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV) == DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV)
            {
                extendCapWEBDAVEnabled= true;
            }
            LogWrapper.logDebug("AiWizard", "dutInfo.ExtendCap = " + (int) dutInfo.ExtendCap);
            LogWrapper.logDebug("AiWizard", "DUT_PKT_GET_INFO.EXTEND_CAP_WEBDAV = 1");
            LogWrapper.logDebug("AiWizard", "extendCapWEBDAVEnabled = " + extendCapWEBDAVEnabled);
            String webdavNotDefault = "";
            String webdavEnableDebug = "";
            if (extendCapWEBDAVEnabled)
            {
                webdavNotDefault = String.valueOf(dutInfo.WebdavInfo.isNotDefault);
                webdavEnableDebug = String.valueOf(dutInfo.WebdavInfo.EnableWebDav);
            }
            boolean extendCapSWCTRLEnabled= false;
            if ((dutInfo.ExtendCap & DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL) == DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL)
            {
                extendCapSWCTRLEnabled= true;
            }
            LogWrapper.logDebug("AiWizard", "dutInfo.ExtendCap = " + (int) dutInfo.ExtendCap);
            LogWrapper.logDebug("AiWizard", "DUT_PKT_GET_INFO.EXTEND_CAP_SWCTRL = 64");
            LogWrapper.logDebug("AiWizard", "extendCapSWCTRLEnabled = " + extendCapSWCTRLEnabled);
            String aiHomeApiLevel = "";
            if(extendCapSWCTRLEnabled)
            {
                aiHomeApiLevel = String.valueOf(dutInfo.SWCtrlInfo.AiHOMEAPILevel);
            }
            LogWrapper.logDebug("AiWizard", "AiHOMEAPILevel = " + aiHomeApiLevel);
            // The fallback call is made only when the SWCTRL bit gave no level; a non-zero return
            // leaves apiLevel empty, which later readers treat as -1.
            if(aiHomeApiLevel.length() == 0)
            {
                DUTUtilInteger apiHomeIntegerRef= new DUTUtilInteger(0);
                if(DUTUtil.RT_getAiHomeAPILevel(ipAddress, port, mode, 15, apiHomeIntegerRef) == 0)
                {
                    aiHomeApiLevel = String.valueOf(apiHomeIntegerRef.getIntvalue());
                }
                LogWrapper.logDebug("AiWizard", "AiHOMEAPILevel = " + aiHomeApiLevel);
            }
            LogWrapper.logDebug("AiWizard", "dutInfo.ProductID " + productId);
            LogWrapper.logDebug("AiWizard", "dutInfo.SSID " + ssid);
            LogWrapper.logDebug("AiWizard", "dutInfo.FirmwareVersion " + firmver);
            LogWrapper.logDebug("AiWizard", "dutInfo.MacAddress " + macAddress);
            LogWrapper.logDebug("AiWizard", "dutInfo.NetMask " + netmask);
            LogWrapper.logDebug("AiWizard", "dutInfo.PrinterInfo " + printerInfo);
            LogWrapper.logDebug("AiWizard", "dutInfo.IPAddress " + ipaddr);
            LogWrapper.logDebug("AiWizard", "isNotDefault " + webdavNotDefault);
            LogWrapper.logDebug("AiWizard", "EnableWebDav " + webdavEnableDebug);
            // These fields take the raw entry values, including null, while the empty-string
            // substitutes above are used only for logging and routerDebugInfo.
            this.routerProductId= dutInfo.ProductID;
            this.routerFirmware= dutInfo.FirmwareVersion;
            this.routerMac= dutInfo.MacAddress;
            this.routerSsid= dutInfo.SSID;
            this.routerNotDefault= webdavNotDefault;
            this.apiLevel= aiHomeApiLevel;
            this.routerDebugInfo= String.format("%s, %s, %s, %s, %s", productId, ssid, firmver, macAddress, ipaddr);
            result= true;
        }
        return result;
    }
    /**
     * Reads the detected WAN IP and gateway as numbers and converts them to dotted text with
     * DUTUtil.inetNtoA; the other three outputs are not read. Returns false when the call fails.
     */
    public boolean getWanIpConfig()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetWanIPConfig");
        DUTUtilLong wanIpRef = new DUTUtilLong(0L);
        DUTUtilLong wanGatewayRef = new DUTUtilLong(0L);
        DUTUtilLong thirdRef = new DUTUtilLong(0L);
        DUTUtilLong fourthRef = new DUTUtilLong(0L);
        DUTUtilLong fifthRef = new DUTUtilLong(0L);
        int apiCallResult = dutApi.RT_getDetectWanIPConfig(wanIpRef, wanGatewayRef, thirdRef, fourthRef, fifthRef);
        if (apiCallResult != 0)
        {
            LogWrapper.logDebug("AiWizard", "RT_getDetectWanIPConfig = " + apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_getDetectWanIPConfig errorMessage = " + DUTUtil.strError(apiCallResult));
            result= false;
        }
        else
        {
            this.wanIp= DUTUtil.inetNtoA(wanIpRef.getLongvalue());
            // The mask is always set to this fixed value rather than read from the device.
            this.wanMask= "255.255.255.0";
            this.wanGateway= DUTUtil.inetNtoA(wanGatewayRef.getLongvalue());
            result= true;
        }
        return result;
    }
    /**
     * Stores the link_internet value from the device's JSON in wanLinkStatus, or empty when the
     * key is missing. Returns false when the call fails or the JSON cannot be parsed; signIn()
     * ignores the result.
     */
    public  boolean getWanLinkInternetStatus()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetWanLinkInternetStatus");
        StringBuilder stringBuilder = new StringBuilder();
        int apiCallResult = dutApi.RT_linkInternetStatus(stringBuilder);
        if(apiCallResult != 0)
        {
            LogWrapper.logDebug("AiWizard", "dutUtil.RT_linkInternetStatus = " + apiCallResult);
            String errorMessage = DUTUtil.strError(apiCallResult);
            LogWrapper.logDebug("AiWizard", "errorMessage = " + errorMessage);
            result= false;
        }
        else 
        {
            try
            {
                JSONObject json = new JSONObject(stringBuilder.toString());
                String linkInternet = "";
                if(json.has("link_internet"))
                {
                    linkInternet = json.getString("link_internet");
                }
                this.wanLinkStatus= linkInternet;
                LogWrapper.logDebug("AiWizard", "qisWanLinkInternetStatus = " + linkInternet);
                result= true;
            }
            catch(Exception ex)
            {
                LogWrapper.logDebug("AiWizard", "qisGetWanLinkInternetStatus exception");
                ex.printStackTrace();
                result= false;
            }
        }
        return result;
    }
    /**
     * Optionally starts WAN detection, then polls once a second until the device reports a
     * non-zero status and maps it: 1 IP Conflict, 2 Ethernet No Plug, 3 PPPoE Auth Fail, 4
     * Connected, 5 Disconnected, any other value Unknown. There is no round limit; the loop ends
     * only on a status, a failed call, or signInState leaving 0.
     */
    public boolean getWanStatus(boolean needToStartWanDetect)
    {
        LogWrapper.logDebug("AiWizard", "qisGetWanStatus");
        if (needToStartWanDetect)
        {
            int startWanDetectResult = dutApi.RT_startWanDetect();
            if (startWanDetectResult != 0)
            {
                LogWrapper.logDebug("AiWizard", "RT_startWanDetect = " + startWanDetectResult);
                String errorMessage = DUTUtil.strError(startWanDetectResult);
                LogWrapper.logDebug("AiWizard", "RT_startWanDetect errorMessage = " + errorMessage);
                return false;
            }
        }
        DUTUtilInteger wanStatus = new DUTUtilInteger(0);
        StringBuilder retJsonBuffer;
        // The state check runs before each sleep, so setting signInState ends the poll within
        // about a second.
        do
        {
            if (signInState != 0)
            {
                return false;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch(Exception ex)
            {

            }
            retJsonBuffer = new StringBuilder();
            int apiCallResult = dutApi.RT_getDetectWanStatus(wanStatus, retJsonBuffer);
            if(apiCallResult != 0)
            {
                LogWrapper.logDebug("AiWizard", "RT_getDetectWanStatus = " + apiCallResult);
                String errorMessage = DUTUtil.strError(apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_getDetectWanStatus errorMessage = " + errorMessage);
                return false;
            }
        }
        while (wanStatus.getIntvalue() == 0);
        LogWrapper.logDebug("AiWizard", "wanStatus = " + wanStatus);
        LogWrapper.logDebug("AiWizard", "wanStatus retJsonBuffer = " + retJsonBuffer.toString());
        // A status of 4 gives "Connected"; the mapped text goes to wanStatusDetected and the raw
        // JSON is only logged.
        switch(wanStatus.getIntvalue())
        {
            case 1:
            {
                wanStatusDetected= "IP Conflict";
                break;
            }
            case 2:
            {
                wanStatusDetected= "Ethernet No Plug";
                break;
            }
            case 3:
            {
                wanStatusDetected= "PPPoE Auth Fail";
                break;
            }
            case 4:
            {
                wanStatusDetected= "Connected";
                break;
            }
            case 5:
            {
                wanStatusDetected= "Disconnected";
                break;
            }
            default:
            {
                wanStatusDetected= "Unknown";
                break;
            }
        }
        LogWrapper.logDebug("AiWizard", "qisAutoDetectWanStatus = " + wanStatusDetected);
        return true;
    }
    /**
     * Optionally starts WAN detection, then polls once a second while the reported value is 0 or 6
     * and maps the final value to wanTypeDetected: 1 IP Conflict, 2 Ethernet No Plug, 3 DHCP, 4
     * PPPoE, 5 PPPoE + DHCP, anything else DHCP. Like getWanStatus() it has no round limit and
     * stops when signInState leaves 0 or a call fails.
     */
    public boolean getWanType(boolean needToStartWanDetect)
    {
        LogWrapper.logDebug("AiWizard", "qisGetWanType");
        if (needToStartWanDetect)
        {
            int apiCallResult = dutApi.RT_startWanDetect();
            if (apiCallResult != 0)
            {
                LogWrapper.logDebug("AiWizard", "RT_startWanDetect = " + apiCallResult);
                String errorMessage = DUTUtil.strError(apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_startWanDetect errorMessage = " + errorMessage);
                return false;
            }
        }
        DUTUtilInteger wanTypeValue = new DUTUtilInteger(0);
        StringBuilder retJsonBuffer;
        // Each round makes a new buffer, so the JSON logged after the loop comes from the last
        // read only.
        do
        {
            if(signInState != 0)
            {
                return false;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {
            }
            retJsonBuffer = new StringBuilder();
            int apiCallResult = dutApi.RT_getDetectWanType(wanTypeValue, retJsonBuffer);
            if (apiCallResult != 0)
            {
                LogWrapper.logDebug("AiWizard", "RT_getDetectWanType = " + apiCallResult);
                String errorMessage = DUTUtil.strError(apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_getDetectWanType errorMessage = " + errorMessage);
                return false;
            }
        }
        while (wanTypeValue.getIntvalue() == 0 || wanTypeValue.getIntvalue() == 6);
        LogWrapper.logDebug("AiWizard", "wanType = " + wanTypeValue);
        LogWrapper.logDebug("AiWizard", "wanType retJsonBuffer = " + retJsonBuffer.toString());
        switch(wanTypeValue.getIntvalue())
        {
            case 1:
            {
                wanTypeDetected= "IP Conflict";
                break;
            }
            case 2:
            {
                wanTypeDetected= "Ethernet No Plug";
                break;
            }
            case 3:
            {
                wanTypeDetected= "DHCP";
                break;
            }
            case 4:
            {
                wanTypeDetected= "PPPoE";
                break;
            }
            case 5:
            {
                wanTypeDetected= "PPPoE + DHCP";
                break;
            }
            case 6:
            {
                wanTypeDetected= "Cable Modem";
                break;
            }
            default:
            {
                wanTypeDetected= "DHCP";
                break;
            }
        }
        LogWrapper.logDebug("AiWizard", "qisAutoDetectWanType = " + wanTypeDetected);
        return true;
    }
    /**
     * Stores the device's raw wifi7 state text in wifi7State. Returns true without a call when
     * wifi7Level is 0, and false when the call returns non-zero or throws.
     */
    public boolean getWifi7State()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisGetWifi7State");
        if(wifi7Level == 0)
        {
            LogWrapper.logDebug("AiWizard", "qisGetWifi7State rc not support");
            result= true;
        }
        else 
        {
            try 
            {
                StringBuilder stringBuilder = new StringBuilder();
                int apiCallResult = dutApi.RT_getWifi7EnableState(stringBuilder);
                if (apiCallResult != 0)
                {
                    String errorMessage = DUTUtil.strError(apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_getWifi7EnableState = " + apiCallResult);
                    LogWrapper.logDebug("AiWizard", "RT_getWifi7EnableState = " + errorMessage);
                    return false;
                }
                wifi7State= stringBuilder.toString();
                LogWrapper.logDebug("AiWizard", this.wifi7State);
                LogWrapper.logDebug("AiWizard", "qisGetWifi7State OK");
                result= true;
            }
            catch (Exception ex)
            {
                LogWrapper.logDebug("AiWizard", "qisGetWifi7State exception");
                ex.printStackTrace();
                result= false;
            }
        }
        return result;
    }
    /**
     * Reads the wireless JSON into wirelessConfigJson and rebuilds wifiBands from units "0", "1"
     * and "2", skipping units without a radio key and stopping at the first unit whose radio value
     * is empty. Each profile gets the decoded SSID and key and the other raw values; afterwards
     * every SSID is replaced by a name built from routerProductId. Returns false when the call
     * fails or any JSON step throws.
     */
    public boolean getWifiSettings()
	{
        LogWrapper.logDebug("AiWizard", "qisGetWifiSettings");
        JSONObject json;
        ArrayList unitList;
        long currentTimeMillis;
        try
        {
            StringBuilder stringBuilder = new StringBuilder();
            int apiCallResult = dutApi.RT_getWirelessConfig(stringBuilder);
            if (apiCallResult != 0)
            {
                LogWrapper.logDebug("AiWizard", "RT_getWirelessConfig = " + apiCallResult);
                LogWrapper.logDebug("AiWizard", "RT_getWirelessConfig errorMessage = " + DUTUtil.strError(apiCallResult));
                return false;
            }
            LogWrapper.logDebug("AiWizard", "qisGetWifiSettings");
            wirelessConfigJson= stringBuilder.toString();
            // wifiBands and highestBandIndex are reset before parsing, so a failure later on can
            // leave only the bands read before the error.
            wifiBands.clear();
            this.highestBandIndex= 0;
            json= new JSONObject(wirelessConfigJson);
            unitList= new ArrayList();
            unitList.add("0");
            unitList.add("1");
            unitList.add("2");
            currentTimeMillis= System.currentTimeMillis();
        }
        catch (Exception ex)
        {
            LogWrapper.logDebug("AiWizard", "qisGetWifiSettings exception");
            return false;
        }
        try
        {
            for (int i= 0; i < unitList.size(); i++)
            {
                String unit= (String)unitList.get(i);
                // unit "x.y": x is the band, y the sub band
                int unitValue= (int)(Float.valueOf(unit) * 10.0F);
                // For the units used here, "1" gives unitValue 10, band 1 and subBand 0; a unit
                // such as "1.1" would give 11, band 1 and subBand 1.
                int band= unitValue / 10;
                int subBand= unitValue % 10;
                // A unit without a radio key is skipped and the next unit is still read.
                if (!json.has("wl" + unit + "_radio"))
                {
                    continue;
                }
                String radio= json.has("wl" + unit + "_radio") ? json.getString("wl" + unit + "_radio") : "";
                String ssid= json.has("wl" + unit + "_ssid") ? json.getString("wl" + unit + "_ssid") : "";
                String closed= json.has("wl" + unit + "_closed") ? json.getString("wl" + unit + "_closed") : "";
                String nmode= json.has("wl" + unit + "_nmode_x") ? json.getString("wl" + unit + "_nmode_x") : "";
                String bandwidth= json.has("wl" + unit + "_bw") ? json.getString("wl" + unit + "_bw") : "";
                String authMode= json.has("wl" + unit + "_auth_mode_x") ? json.getString("wl" + unit + "_auth_mode_x") : "";
                String crypto= json.has("wl" + unit + "_crypto") ? json.getString("wl" + unit + "_crypto") : "";
                String wpaPsk= "";
                if (json.has("wl" + unit + "_wpa_psk"))
                {
                    wpaPsk= json.getString("wl" + unit + "_wpa_psk");
                }
                // a radio key with an empty value ends the band scan
                if (radio.length() == 0)
                {
                    break;
                }
                NetworkProfile profile= new NetworkProfile();
                profile.radio= radio;
                profile.ssid= WifiStringUtils.decodeUrl(ssid);
                profile.closed= closed;
                profile.nmode= nmode;
                profile.bandwidth= bandwidth;
                profile.authMode= authMode;
                profile.crypto= crypto;
                profile.wpaPsk= WifiStringUtils.decodeUrl(wpaPsk);
                profile.updateTime= currentTimeMillis;
                // Band 0 is labelled 2.4GHz and every other band 5GHz; profile.enabled is true
                // only when radio is "1".
                profile.frequencyName= band == 0 ? "2.4GHz" : "5GHz";
                profile.bandKey= unit;
                profile.enabled= radio.equalsIgnoreCase("1");
                profile.hasSubBand= subBand != 0;
                profile.unit= unit;
                wifiBands.add(profile);
                LogWrapper.logDebug("AiWizard", "wireless = " + profile.toString());
                // highestBandIndex keeps the largest band seen: units 0, 1
                // and 2 give 2.
                if (this.highestBandIndex > band)
                {
                    band= this.highestBandIndex;
                }
                this.highestBandIndex= band;
            }
            // This loop runs after all bands are read, so highestBandIndex is final when the names
            // are built.
            for (int i= 0; i < wifiBands.size(); i++)
            {
                NetworkProfile profile= wifiBands.get(i);
                // Names read from the device are overwritten. Unit 0 gets the fixed prefix plus
                // routerProductId; other units add "_5G", or "_5G-<unit>" when highestBandIndex is
                // above 1. Example: units 0, 1 and 2 give the plain name, then "_5G-1" and "_5G-2".
                if (profile.unit.equals("0"))
                {
                    profile.ssid= "ASUS-" + routerProductId;
                }
                else if (this.highestBandIndex > 1)
                {
                    profile.frequencyName= profile.frequencyName + "-" + profile.unit;
                    profile.ssid= "ASUS-" + routerProductId + "_5G-" + profile.unit;
                }
                else
                {
                    profile.ssid= "ASUS-" + routerProductId + "_5G";
                }
            }
            return true;
        }
        catch (Exception ex)
        {
        }
        LogWrapper.logDebug("AiWizard", "qisGetWifiSettings exception");
		return false;
	}
    /**
     * Stores the context, the chosen scan entry and that entry's model; returns false and changes
     * nothing when either argument is null. The connect, sign-in and Wi-Fi methods read these
     * fields, so this has to run before them.
     */
    public boolean initialize(Context context, ScanResult2 router)
    {
        if(context == null)
        {
            return false;
        }
        if(router == null)
        {
            return false;
        }
        this.context= context;
        this.defaultRouter= router;
        this.deviceModel= router.deviceModel;
		return true;
    }
    /**
     * Returns the per-run fields to their declared start values and drops dutApi, so
     * startSignInAsync() must run again before device calls. Not reset: the Android 10 request
     * fields, unconfiguredDevices, logLines, the pending text fields, upgradeKitMode, manualSetup
     * and the selected fields, which keep their values into the next run.
     */
    public boolean reset()
	{
        context= null;
        defaultRouter= null;
        deviceModel= null;
        disabledSsids= new ArrayList();
        dutInfos= new ArrayList();
        connectState= 0;
        connectTime= 0;
        currentWifiConfig= null;
        gatewayAddress= "";
        signInState= 0;
        signInTime= 0;
        routerProductId= "";
        routerFirmware= "";
        routerMac= "";
        routerSsid= "";
        routerNotDefault= "";
        apiLevel= "";
        routerDebugInfo= "";
        httpsSupported= false;
        repeaterSupported= false;
        utf8SsidSupported= false;
        heSupported= false;
        heHideSupported= false;
        wifi7Level= 0;
        changePasswordSupported= false;
        operationMode= "";
        wanTypeDetected= "";
        wanStatusDetected= "";
        unusedFlagG= false;
        wanType= "";
        unusedFlagI= false;
        wanIp= "";
        wanMask= "";
        wanGateway= "";
        dhcpHost= "";
        dhcpDns= "";
        pppoeUser= "";
        pppoePassword= "";
        staticIp= "";
        staticMask= "";
        staticGateway= "";
        staticDns1= "";
        staticDns2= "";
        pptpServer= "";
        pptpUser= "";
        pptpPassword= "";
        pptpHostname= "";
        pptpMtu= "";
        pptpDns= "";
        pptpSecurity= 1;
        pptpMppe= 1;
        pptpExtraA= "";
        pptpExtraB= "";
        l2tpServer= "";
        l2tpUser= "";
        l2tpPassword= "";
        l2tpHostname= "";
        l2tpExtraA= "";
        l2tpExtraB= "";
        l2tpSecurity= 1;
        l2tpMppe= 1;
        l2tpExtraC= "";
        l2tpExtraD= "";
        papScanResults= new ArrayList();
        papSsid= "";
        papPassword= "";
        papBssid= "";
        papAuthMode= "";
        papEncryption= "";
        papWireless= "";
        wanLinkStatus= "";
        wirelessConfigJson= "";
        wifiBands= new ArrayList();
        highestBandIndex= 0;
        highEfficiencyJson= "";
        highEfficiencyEnabled= false;
        wifi7State= "";
        loginAccount= "admin";
        loginPassword= "";
        loginNewPassword= "";
        wifiDisconnectStep= 0;
        unusedTimeH0= 0;
        applyState= 0;
        applyTime= 0;
        band0Config= null;
        band1Config= null;
        band2Config= null;
        restartState= 0;
        restartTime= 0;
        dutApi= null;
        routerImage= null;
		return true;
	}
    /**
     * Calls RT_enableXSetting and returns true only when it returns 0; a failure is logged with
     * its error text.
     */
    public boolean routerEnableXSetting()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisRouterEnableXSetting");
        int apiCallResult = dutApi.RT_enableXSetting();
        if (apiCallResult != 0)
        {
            String errorMessage = DUTUtil.strError(apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_enableXSetting errorMessage = " + errorMessage);
            result= false;
        }
        else 
        {
            result= true;
        }
        return result;
    }
    /**
     * Calls RT_restartService and returns true only when it returns 0; a failure is logged with
     * its error text.
     */
    public boolean routerRestartService()
    {
        boolean result;
        LogWrapper.logDebug("AiWizard", "qisRouterRestartService");
        int apiCallResult = dutApi.RT_restartService();
        if (apiCallResult != 0)
        {
            String errorMessage = DUTUtil.strError(apiCallResult);
            LogWrapper.logDebug("AiWizard", "RT_restartService errorMessage = " + errorMessage);
            result= false;
        }
		else
		{
			result= true;
		}
        return result;
    }
	/**
	 * Static model entries, one per supported device family; each carries the setupMode text
	 * (SetupRouter, SetupRepeater or SetupClientMode) that decides which path the wizard takes for
	 * that device.
	 */
	abstract public static class DeviceModels
	{
		public static PageState modelAsus= new PageState("ASUS", "ASUS", 1, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRouter");
        public static PageState modelRpAc51= new PageState("RP-AC51", "ASUS_RPAC51", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc52= new PageState("RP-AC52", "ASUS_RPAC52", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc53= new PageState("RP-AC53", "ASUS_RPAC53", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc55= new PageState("RP-AC55", "ASUS_RPAC55", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc56= new PageState("RP-AC56", "ASUS_RPAC56", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc58= new PageState("RP-AC58", "ASUS_RPAC58", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc66= new PageState("RP-AC66", "ASUS_RPAC66", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc68u= new PageState("RP-AC68U", "ASUS_RPAC68U", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpAc87= new PageState("RP-AC87", "ASUS_RPAC87", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpN12= new PageState("RP-N12", "ASUS_RPN12", 1, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpN14= new PageState("RP-N14", "ASUS_RPN14", 1, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpN53= new PageState("RP-N53", "ASUS_RPN53", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelRpN54= new PageState("RP-N54", "ASUS_RPN54", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelAsusRp= new PageState("ASUS_RP", "ASUS_RP", 3, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 30000, 15, 5, "SetupRepeater");
        public static PageState modelWmpN12= new PageState("WMP-N12", "ASUS WMP-N12", 1, "192.168.1.1", 80, "admin", "admin", "NONE", "", "", 5000, 15, 5, "SetupClientMode");
        /**
         * models is the array refreshUnconfiguredDevices() walks in order, and it holds only the
         * first entry, whose setupMode is SetupRouter; the other entries are matched by scans only
         * once they are added here, and their order would decide which model wins.
         */
        public static PageState[] models= new PageState[]{modelAsus};
	}
}

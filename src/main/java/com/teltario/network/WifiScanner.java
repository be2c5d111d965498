/*
 * Holds process-wide Wi-Fi state in one shared instance: the local interface, address and prefix
 * length, the results of the latest scan keyed by BSSID, and a list of SSID names used as a
 * filter. init must run before the filter methods and scan, since it creates the collections they
 * use and reads the DHCP gateway and netmask that detectNetwork relies on. With Wi-Fi on, scan
 * marks every known entry stale, reads the system's scan results and sorts them strongest first.
 * It then refreshes or creates one ScanEntry per BSSID, rebuilding bssidList in that order.
 * Callers read the results through getBssidList and getEntry.
 */
package com.teltario.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.nettool.NetConstants;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.NetUtils;
import util.ShellUtils;

public class WifiScanner {
	private static WifiScanner INSTANCE = new WifiScanner();

	private Context     context = null;
	private WifiManager wifiManager = null;
	/**
	 * BSSID to ScanEntry. Entries persist across scans; one not seen in the latest scan stays with
	 * enabled false.
	 */
	private Map         entries = null;
	/**
	 * BSSIDs of the latest scan only, strongest signal first.
	 */
	private ArrayList   bssidList = null;

	private String      currentBssid = "";
	private String      interfaceName = "";
	private String      localAddress = "";
	/**
	 * Used as is when no step in detectNetwork finds a prefix.
	 */
	private int         prefixLength = 24;
	private int         frequency = 0;

	public String gatewayAddress = "0.0.0.0";
	private String netmaskAddress = "255.255.255.255";

	/**
	 * SSID names without duplicates, compared case-sensitively; FilterDialog edits it and
	 * isFiltered checks it.
	 */
	private ArrayList filterList = null;

	private WifiScanner() {
		// Singleton; use getInstance().
	}

	public static WifiScanner getInstance() {
		return INSTANCE;
	}

	private String findIpv4Address(NetworkInterface anIntf) {
		String result = "0.0.0.0";
		if (anIntf != null) {
			Enumeration<InetAddress> addrEnum = anIntf.getInetAddresses();
			while (addrEnum.hasMoreElements()) {
				InetAddress addr = addrEnum.nextElement();
				if (!addr.isLoopbackAddress()) {
					if (addr instanceof Inet6Address)
						continue;
					result = addr.getHostAddress();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A linear search keeps names unique: adding Home twice leaves one Home.
	 */
	public void addFilter(String name) {
		boolean found = false;
		for (int i = 0; i < filterList.size(); i++) {
			if (filterList.get(i).equals(name)) {
				found = true;
				break;
			}
		}
		if (!found) {
			filterList.add(name);
		}
	}

	public void clearFilter() {
		filterList.clear();
	}

	public int getPrefixLength() {
		return prefixLength;
	}

	public String getCurrentBssid() {
		return currentBssid;
	}
	
	public int getCurrentFrequency() {
		return frequency;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	/**
	 * Detect the underlying network settings, such as network interface, IP address, CIDR, etc.
	 */
	public void detectNetwork() {
		try {
			// Stops at the first interface with a non-loopback IPv4 address and keeps it; the mask
			// steps below then find its prefix length.
			for (Enumeration<NetworkInterface> enumIntf = NetworkInterface
			   .getNetworkInterfaces(); enumIntf.hasMoreElements();) {

				NetworkInterface intf = enumIntf.nextElement();
				String tmpName = intf.getName();
				String tmpAddr = findIpv4Address(intf);
				if (tmpAddr != "0.0.0.0") {
					interfaceName = tmpName;
					localAddress = tmpAddr;
					break;
				}
			}
		} catch (SocketException ex) {

		}
		
		// A netmask obtained from DHCP in init takes precedence over the shell probes; 0.0.0.0
		// means the lease gave none.
		if (!netmaskAddress.equals("255.255.255.255") && !netmaskAddress.equals("0.0.0.0")) {
			prefixLength = NetUtils.netmaskToPrefix(netmaskAddress);
			return;
		} 
			
		// Probes run in order and the first match wins: the ip command's prefix form, its peer
		// form, then ifconfig's dotted mask. If none matches, or a prefix does not parse,
		// prefixLength keeps its previous value.
		try {
			// Fetch the network mask
			// result = "IP/netmask"
			String result = ShellUtils.runAndMatch("/system/xbin/ip", 
			   String.format("-f inet addr show %s", interfaceName), 
			   String.format("\\s*inet [0-9\\.]+\\/([0-9]+) brd [0-9\\.]+ scope global %s$", interfaceName));
			if (result != null) {
				prefixLength = Integer.parseInt(result);
				return;
			}		
			// result = "IP peer PeerIP/netmask"
			result = ShellUtils.runAndMatch("/system/xbin/ip", 
			   String.format("-f inet addr show %s", interfaceName),
			   String.format("\\s*inet [0-9\\.]+ peer [0-9\\.]+\\/([0-9]+) scope global %s$", interfaceName));
			if (result != null) {
				prefixLength = Integer.parseInt(result);
				return;
			}	
			// result = "IP mask netmask"
			result = ShellUtils.runAndMatch("/system/bin/ifconfig", 
			   " " + interfaceName, 
			   String.format("^%s: ip [0-9\\.]+ mask ([0-9\\.]+) flags.*", interfaceName));
			if (result != null) {
				prefixLength = NetUtils.netmaskToPrefix(result);
			}
		} catch (NumberFormatException er) {
		}
	}

	public ArrayList getFilterList() {
		return filterList;
	}

	public ArrayList getBssidList() {
		return bssidList;
	}

	public ScanEntry getEntry(String bssid) {
		if (entries != null) {
			if (entries.containsKey(bssid)) {
				return (ScanEntry)entries.get(bssid);
			}
		}
		return null;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public void init(Context context_) {
		context = context_;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Calling init again replaces all three collections, dropping earlier entries and filter
		// names.
		entries = new HashMap();
		bssidList = new ArrayList();
		filterList = new ArrayList();
		gatewayAddress = NetUtils.intToAddress(wifiManager.getDhcpInfo().gateway);
		netmaskAddress = NetUtils.intToAddress(wifiManager.getDhcpInfo().netmask);

		// Runs after the DHCP netmask is read so that netmask can take precedence.
		detectNetwork();

	}

	public boolean isFiltered(String name) {
		boolean found = false;
		for (int i = 0; i < filterList.size(); i++) {

			if (filterList.get(i).equals(name)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean isNetworkConnected() {
		if (context == null) {
			return false;
		}
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True for any active network, Wi-Fi or not; the connected state is not checked.
		return activeNetworkInfo != null;
	}

	/**
	 * True while the active network is a connected Wi-Fi network.
	 */
	public boolean isWifiConnected() {
		if (context == null) {
			return false;
		}
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected()
				&& activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isWifiEnabled() {
		if (wifiManager == null) {
			return false;
		}
		return wifiManager.isWifiEnabled();
	}

	public void scan() {
		if (context == null) {
			return;
		}
		if (wifiManager == null) {
			return;
		}

		if (!wifiManager.isWifiEnabled()) {
			AlertDialog.Builder builder
					= new AlertDialog.Builder(context);
			builder.setTitle("Alert");
			builder.setMessage("Please enable your wi-fi first!");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			// Only entries are cleared; bssidList keeps the earlier BSSIDs, for which getEntry now
			// returns null.
			entries.clear();
			return;
		}

		// Every entry starts the scan disabled and unhighlighted; only those in the new results
		// are turned back on below.
		Iterator iter = entries.entrySet().iterator();
		while (iter.hasNext()) {            // for update new strength
			Map.Entry entry = (Map.Entry) iter.next();
			ScanEntry info = (ScanEntry) entry.getValue();
			if (info == null) continue;
			info.enabled = false;
			info.highlighted = false;
		}

		if (wifiManager.getConnectionInfo().getBSSID() != null) {
			currentBssid = wifiManager.getConnectionInfo().getBSSID();
			currentBssid = currentBssid.replace("\"", "");
		}

		bssidList.clear();
		wifiManager.startScan();
		List<ScanResult> scanResult = null;
		try {
			// startScan is asynchronous, so these are the latest results the system holds, which
			// may come from an earlier scan.
			scanResult = wifiManager.getScanResults();
		} catch (Exception ex) {
		}

		if (scanResult == null) {
			return;
		}
		Collections.sort(scanResult,
				new Comparator<ScanResult>() {
					@Override
					public int compare(ScanResult lhs, ScanResult rhs) {
						// Descending by level: -40 dBm sorts before -70 dBm.
						return (lhs.level > rhs.level ? -1 : (lhs.level == rhs.level ? 0 : 1));
					}
				});

		for (ScanResult result : scanResult) {
			String bssid = result.BSSID;
			String channel = "";
			String capabilities = result.capabilities;
			String frequency = String.valueOf(result.frequency);

			if (bssid.equals("")) {
				continue;
			}

			boolean highlighted = bssid.equals(currentBssid);

			// channelByFrequency is keyed by the frequency as a string; an unknown frequency
			// leaves channel empty and the entry outside the 2.4 GHz band.
			if (NetConstants.channelByFrequency.containsKey(frequency)) {
				channel = (String) NetConstants.channelByFrequency.get(frequency);
			}
			// The band comes from the channel label. The current link is marked by "highlighted".
			boolean in24GHzBand = channel.startsWith("2.4G");
			// Any capabilities string containing wpa, in any case, counts as secured:
			// [WPA2-PSK-CCMP] does, [WEP] and [ESS] do not.
			boolean secured = (capabilities.toLowerCase().indexOf("wpa") != -1);

			if(bssid.equals(currentBssid)){
				// frequency is only updated when the connected BSSID is in the results.
				WifiScanner.this.frequency = result.frequency;
			}	
			
			// A known BSSID has its entry updated in place and re-enabled; its color is set only
			// when the entry is created. The progress from calculateSignalLevel with 100 levels
			// lies in 0..99.
			if (entries.containsKey(bssid)) {
				((ScanEntry) entries.get(bssid)).scanResult = result;
				((ScanEntry) entries.get(bssid)).enabled = true;
				((ScanEntry) entries.get(bssid)).highlighted = highlighted;
				((ScanEntry) entries.get(bssid)).in24GHzBand = in24GHzBand;
				((ScanEntry) entries.get(bssid)).secured = secured;
				((ScanEntry) entries.get(bssid)).progress = WifiManager.calculateSignalLevel(result.level, 100);
			} else {
				ScanEntry newEntry = new ScanEntry(result);
				newEntry.highlighted = highlighted;
				newEntry.in24GHzBand = in24GHzBand;
				newEntry.secured = secured;
				newEntry.progress = WifiManager.calculateSignalLevel(result.level, 100);
				if ( bssid.equals(currentBssid) ) {
					// Only a new entry for the connected BSSID is colored red.
					newEntry.color = Color.argb( 0xFF, 0xFF, 0x00, 0x00 );
				} 
				entries.put(bssid, newEntry);
			}
			bssidList.add(bssid);
		}
	}
}

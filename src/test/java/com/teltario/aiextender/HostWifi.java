package com.teltario.aiextender;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import app.extender.QisController;

import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUT_PKT_GET_INFO;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The phone's part, as a phone would have it: Wi-Fi on and connected, its address 10.77.0.1/24 (the run's own
 * network namespace), the DHCP gateway 127.0.0.1 where the device stand-in answers, and a few scan results.
 */
public final class HostWifi {
    public static final String SSID = "HomeNetwork";
    public static final String BSSID = "02:00:00:00:10:01";

    private HostWifi() {
    }

    public static void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setMacAddress("02:00:00:00:20:01");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setLinkSpeed(144);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 77, 0, 1}));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address(10, 77, 0, 1);
        dhcp.netmask = address(255, 255, 255, 0);
        dhcp.gateway = address(127, 0, 0, 1);
        dhcp.dns1 = address(127, 0, 0, 1);
        dhcp.serverAddress = address(127, 0, 0, 1);
        dhcp.leaseDuration = 86400;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(SSID, BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance(SSID + "_5G", "02:00:00:00:10:02", "[WPA2-PSK-CCMP][ESS]", -60, 5180),
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:30:01", "[ESS]", -80, 2412)));
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        for (Network each : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(each).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(connectivity).addNetwork(each, network);
            }
        }
    }

    /**
     * Puts the extender (the device stand-in) in range: while it is not set up, its open factory network joins the
     * scan results, named in the pattern of the wizard's model table (the vendor prefix, '_', the factory SSID).
     */
    public static void extenderInRange() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ArrayList<ScanResult> seen = new ArrayList<>(wifi.getScanResults());
        ArrayList<DUT_PKT_GET_INFO> extenders = new ArrayList<>();
        DUTUtil.deviceDiscover(1000, extenders);
        for (DUT_PKT_GET_INFO extender : extenders) {
            if (extender.WebdavInfo.isNotDefault == 0) {
                seen.add(ShadowScanResult.newInstance(QisController.DeviceModels.modelAsus.ssidPrefix + "_" + extender.SSID,
                        extender.MacAddress, "[ESS]", -45, 2412));
            }
        }
        shadowOf(wifi).setScanResults(seen);
    }

    /**
     * The phone joining a network when an app enables a saved one with attemptConnect: it joins
     * if the network is in range (in the scan results), and the connection then names that network
     * (the BSSID the saved network pins, else the one seen in the scan). The DHCP lease keeps its
     * gateway, 127.0.0.1. Installed for every run by robolectric.properties.
     */
    @Implements(WifiManager.class)
    public static class Phone extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            boolean enabled = super.enableNetwork(netId, attemptConnect);
            for (WifiConfiguration config : getConfiguredNetworks()) {
                if (attemptConnect && config.networkId == netId && config.SSID != null) {
                    String ssid = config.SSID.replace("\"", "");
                    for (ScanResult seen : getScanResults()) {
                        if (ssid.equals(seen.SSID)) {
                            WifiInfo info = getConnectionInfo();
                            shadowOf(info).setSSID(ssid);
                            shadowOf(info).setBSSID(config.BSSID != null ? config.BSSID : seen.BSSID);
                            shadowOf(info).setNetworkId(netId);
                            setConnectionInfo(info);
                            return enabled;
                        }
                    }
                }
            }
            return enabled;
        }
    }

    /** An IPv4 address as Android keeps it: the first octet in the lowest byte. */
    public static int address(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }
}

/*
 * Mutable record for one Wi-Fi device; the defaults stand until a caller assigns a field.
 */
package app.nettool;

import java.util.ArrayList;

public class WifiDeviceInfo {
    public int signalLevel = 0;
    public String ssid = "";
    public String bssid = null;
    public String macAddress = "00:00:00:00:00:00";
    public String vendor = "Unknown";
    public int channel = 0;
    public ArrayList services = new ArrayList();
}

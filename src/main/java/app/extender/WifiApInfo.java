/*
 * Plain holder for one access point's SSID, BSSID, signal level, frequency and optional
 * ScanResult, starting empty or zero.
 */
package app.extender;

import android.net.wifi.ScanResult;

public class WifiApInfo {
  public WifiApInfo() {
    this.ssid = "";
    this.bssid = "";
    this.signalLevel = 0;
    this.frequency = 0;
    this.scanResult = null;
  }
  public String ssid;
  public String bssid;
  public int signalLevel;
  public int frequency;
  public ScanResult scanResult;
}

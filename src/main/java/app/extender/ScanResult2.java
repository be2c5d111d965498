package app.extender;

import android.net.wifi.ScanResult;

import com.valvibex.DUTUtil.SCANRESULT_INFO;

/**
 * One access point seen by the wizard: a device to set up (from the phone's scan, with the model
 * it matched) or a parent network (from the device's AP list). level is the signal in dBm.
 */
public class ScanResult2 {
  public String ssid = "";
  public String bssid = "";
  public int level = 0;
  public int frequency = 0;
  public ScanResult scanResult = null;
  public PageState deviceModel = null;
  public String band = "";
  public String channel = "";
  public String authentication = "";
  public String encryption = "";
  public String wirelessMode = "";
  public SCANRESULT_INFO scanResultInfo = null;
}

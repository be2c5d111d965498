package app.extender;

/**
 * One Wi-Fi band of a device: its own access point (RouterDevice.wirelessEntries) or the uplink it
 * joins (RouterDevice.repeaterWlcEntries). band is the band index "0", "1" or "2"; ssid and wpaPsk
 * are plain (decoded) text.
 */
public class ClientInfo {
  public String band = "";
  public String bandName = "";
  public String radio = "";
  public String ssid = "";
  public String authMode = "";
  public String crypto = "";
  public String wpaPsk = "";
  public String closed = "";
  public String nmode = "";
  public String bandwidth = "";
  public long updateTime = 0;
  public String title = "";
  public String unit = "";
  public boolean enabled = false;
  public boolean isSecondary = false;
}

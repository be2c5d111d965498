package app.extender;

/**
 * One Wi-Fi band the wizard sets up (QisController.wifiBands). unit is the band index "0", "1" or
 * "2"; frequencyName is the title shown for the band; wpaPsk is the band's password.
 */
public class NetworkProfile {
  public String ssid = "";
  public String wpaPsk = "";
  public String unit = "";
  public String bandName = "";
  public String frequencyName = "";
  public String radio = "";
  public String closed = "";
  public String nmode = "";
  public String bandwidth = "";
  public String authMode = "";
  public String crypto = "";
  public long updateTime = 0;
  public String bandKey = "";
  public boolean enabled = false;
  public boolean hasSubBand = false;

  @Override
  public String toString() {
    return "unit=" + unit + ", bandName=" + bandName + ", frequencyName=" + frequencyName + ", radio=" + radio
        + ", ssid=" + ssid + ", closed=" + closed + ", nmode=" + nmode + ", bandwidth=" + bandwidth
        + ", authMode=" + authMode + ", crypto=" + crypto + ", enabled=" + enabled + ", hasSubBand=" + hasSubBand;
  }
}

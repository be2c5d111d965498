package app.extender;

/**
 * One device model the wizard can set up (QisController.DeviceModels). A scan entry matches it by
 * SSID prefix and security type; setupMode is "SetupRouter", "SetupRepeater" or "SetupClientMode".
 */
public class PageState {
  public String ssidPrefix;
  /** 1 for 2.4 GHz, 2 for 5 GHz; 3 for a dual-band model. */
  public int bands;
  public String securityType;
  public String setupMode;

  public PageState(String modelName, String ssidPrefix, int bands, String defaultIp, int defaultPort,
      String defaultUser, String defaultPassword, String securityType, String extraA, String extraB,
      int timeoutMs, int retryCount, int retryDelay, String setupMode) {
    this.ssidPrefix = ssidPrefix;
    this.bands = bands;
    this.securityType = securityType;
    this.setupMode = setupMode;
  }

  public boolean isDualBand() {
    return (bands & 2) != 0;
  }
}

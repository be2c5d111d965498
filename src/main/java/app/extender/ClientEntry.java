package app.extender;

/**
 * One LAN client from RouterDevice.getClientList. band is 1 for 2.4 GHz and 2 for 5 GHz; ipValue
 * is the address from DUTUtil.inetAtoN, first octet in the low byte.
 */
public class ClientEntry {
  public boolean isWireless = false;
  public int band = 0;
  public int rssi = 0;
  public String name = "";
  public String ip = "";
  public String mac = "";
  public int type = 0;
  public long ipValue = 0;
  public String status = "";
}

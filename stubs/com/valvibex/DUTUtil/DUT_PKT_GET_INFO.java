/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * One discovery reply. IPAddress holds the IPv4 address with the first octet in the lowest byte.
 * The nested infos are always set; ExtendCap tells which of them the device filled in.
 */
public class DUT_PKT_GET_INFO extends PKT_GET_INFO {
	public static final int EXTEND_CAP_WEBDAV = 1;
	public static final int EXTEND_CAP_AAE_BASIC = 16;
	public static final int EXTEND_CAP_SWCTRL = 64;

	public String SSID = "";
	public String FirmwareVersion = "";
	public String NetMask = "";
	public String PrinterInfo = "";
	public long IPAddress;
	public int ExtendCap;
	public WEBDAV_INFO WebdavInfo = new WEBDAV_INFO();
	public TUNNEL_INFO TunnelInfo = new TUNNEL_INFO();
	public SWCTRL_INFO SWCtrlInfo = new SWCTRL_INFO();

	/** isNotDefault is 1 once the device has been set up, 0 while it is as it left the factory. */
	public static class WEBDAV_INFO {
		public int isNotDefault;
		public int EnableWebDav;
	}

	public static class TUNNEL_INFO {
		public int EnableAAE;
		public String AAEDeviceID = "";
	}

	public static class SWCTRL_INFO {
		public int AiHOMEAPILevel;
	}
}

/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * The parent network a repeater joins (setupRepeater, setupClientMode). auth: 0 open, 1 shared,
 * 2 WPA-Personal, 3 WPA/WPA2-Personal, 4 WPA2-Personal, 5 WPA3-Personal, 6 WPA2/WPA3-Personal.
 * encrypt: 0 none, 1 WEP, 2 TKIP, 3 AES, 4 TKIP+AES. An empty bssid joins any access point of
 * that name.
 */
public class PAP_INFO {
	public String ssid = "";
	public String bssid = "";
	public int auth;
	public int encrypt;
	public String wpakey = "";
	public int use_wepkey_index = 1;
	public String[] wepkeys = {"", "", "", ""};
}

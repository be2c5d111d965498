/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * One of the device's own Wi-Fi networks (setupRepeater). auth and encrypt take the codes listed
 * in PAP_INFO.
 */
public class AP_INFO {
	public String ssid = "";
	public int auth;
	public int encrypt;
	public String wpakey = "";
	public int use_wepkey_index = 1;
	public String[] wepkeys = {"", "", "", ""};
}

/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * One network the device sees (getAPList). ssid is URL-encoded; singal is the signal in dBm.
 */
public class SCANRESULT_INFO {
	public String ssid = "";
	public String bssid = "";
	public int singal;
}

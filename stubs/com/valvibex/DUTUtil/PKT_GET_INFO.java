/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * The identity a device gives when asked directly (RT_getInfo).
 */
public class PKT_GET_INFO {
	public String ProductID = "";
	public String MacAddress = "";
}

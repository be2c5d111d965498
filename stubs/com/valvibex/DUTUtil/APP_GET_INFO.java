/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * Reply holder of RT_getInfo; DutPktGetInfo is never null.
 */
public class APP_GET_INFO {
	public PKT_GET_INFO DutPktGetInfo = new PKT_GET_INFO();
}

/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * An int out-parameter: the caller passes one in and reads what the library stored with
 * getIntvalue().
 */
public class DUTUtilInteger {
	private int value;

	public DUTUtilInteger(int value) {
		this.value = value;
	}

	public int getIntvalue() {
		return this.value;
	}

	void setIntvalue(int value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(this.value);
	}
}

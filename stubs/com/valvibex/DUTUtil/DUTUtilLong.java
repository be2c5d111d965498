/*
 * Stand-in for the vendor library com.valvibex.DUTUtil and the extender it talks to (the real
 * library and the device cannot be had); see SimulatedExtender for the device.
 */
package com.valvibex.DUTUtil;

/**
 * A long out-parameter: the caller passes one in and reads what the library stored with
 * getLongvalue(). IPv4 addresses are stored with the first octet in the lowest byte.
 */
public class DUTUtilLong {
	private long value;

	public DUTUtilLong(long value) {
		this.value = value;
	}

	public long getLongvalue() {
		return this.value;
	}

	void setLongvalue(long value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(this.value);
	}
}

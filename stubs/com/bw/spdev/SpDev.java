package com.bw.spdev;

/** Stand-in for the POS device SDK (not the real SDK): the device handle, which has nothing to open on a PC. */
public class SpDev {
	private static final SpDev instance = new SpDev();

	public static SpDev getInstance() {
		return instance;
	}

	public int SpDevCreate() {
		return 0;
	}

	public int SpDevRelease() {
		return 0;
	}
}

package com.bw.spdev;

/**
 * Stand-in for the POS device SDK (not the real SDK): the magnetic stripe reader. A caller hands a
 * swipe in as bytes [type][len][data]... (swipe); CheckDev reports it once, else fails with last
 * error -701. An empty swipe is reported but cannot be read (-1).
 */
public class MagCard {
	public static byte[] swipe = null;

	public int InitDev() {
		return 0;
	}

	public int CheckDev() {
		if (swipe != null)
			return 0;
		SysCmd.lastErrNo = -701;
		return -1;
	}

	public int GetAllStripInfo(byte[] out) {
		return take(out);
	}

	public int CancelDev() {
		return 0;
	}

	static int take(byte[] out) {
		if (swipe == null)
			return -1;
		int n = Math.min(swipe.length, out.length);
		System.arraycopy(swipe, 0, out, 0, n);
		swipe = null;
		return n > 0 ? n : -1;
	}
}

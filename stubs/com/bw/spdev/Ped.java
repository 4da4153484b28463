package com.bw.spdev;

import java.security.SecureRandom;

/**
 * Stand-in for the POS device SDK (not the real SDK): the PIN pad. GetRandom gives real random
 * bytes; the encrypted stripe reads the swipe handed to MagCard.
 */
public class Ped {
	private static final SecureRandom random = new SecureRandom();

	public int GetRandom(int n, byte[] out) {
		byte[] r = new byte[n];
		random.nextBytes(r);
		System.arraycopy(r, 0, out, 0, n);
		return 0;
	}

	public int PedReadEncryMagDataIni(int mode, int timeout) {
		return 0;
	}

	public int PedEncryMagDetect() {
		return new MagCard().CheckDev();
	}

	public int PedReadEncryMagData(byte[] out) {
		return MagCard.take(out);
	}

	public int PedCancelReadEncryMag() {
		return 0;
	}
}

package com.bw.spdev;

/**
 * Stand-in for the POS device SDK (not the real SDK): the contact reader. It hands each command to
 * the card a caller has inserted (card; null: none).
 */
public class IccReader {
	public static Card card = null;

	public int Detect() {
		return card != null ? 0 : -1;
	}

	public int Reset() {
		return card != null ? 0 : -1;
	}

	public int GetResponseEnable(byte enable) {
		return 0;
	}

	public int Eject() {
		return 0;
	}

	public int ApduTransmit(byte[] cmd, int cmdLen, byte[] rsp, byte[] sw) {
		return transmit(card, cmd, cmdLen, rsp, sw);
	}

	/** Gives the card the first cmdLen bytes; copies its data (truncated to rsp) and SW out; -1 when no card answers. */
	static int transmit(Card card, byte[] cmd, int cmdLen, byte[] rsp, byte[] sw) {
		byte[] r = card == null ? null : card.transmit(java.util.Arrays.copyOf(cmd, cmdLen));
		if (r == null || r.length < 2)
			return -1;
		int n = Math.min(r.length - 2, rsp.length);
		System.arraycopy(r, 0, rsp, 0, n);
		sw[0] = r[r.length - 2];
		sw[1] = r[r.length - 1];
		return n;
	}
}

package com.bw.spdev;

/**
 * Stand-in for the POS device SDK (not the real SDK): the contactless reader. It hands each
 * command to the card a caller has presented (card; null: none, and Detect fails with last error
 * -3001).
 */
public class PiccReader {
	public static Card card = null;

	public int Open() {
		return 0;
	}

	public int Detect(byte mode) {
		if (card != null)
			return 0;
		SysCmd.lastErrNo = -3001;
		return -1;
	}

	public int Close() {
		return 0;
	}

	public int ApduTransmit(byte[] cmd, int cmdLen, byte[] rsp, byte[] sw) {
		return IccReader.transmit(card, cmd, cmdLen, rsp, sw);
	}
}

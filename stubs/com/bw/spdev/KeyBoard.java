package com.bw.spdev;

import android.app.Activity;

/**
 * Stand-in for the POS device SDK (not the real SDK): the PIN entry. EnterPwd answers 60000 with
 * the PIN block a caller set (pinBlock: length byte then the block), else 60002 (no PIN).
 */
public class KeyBoard {
	public static byte[] pinBlock = null;

	public int EnterPwd(Activity context, byte[] out, Object listener) {
		if (pinBlock == null)
			return 60002;
		System.arraycopy(pinBlock, 0, out, 0, pinBlock.length);
		return 60000;
	}
}

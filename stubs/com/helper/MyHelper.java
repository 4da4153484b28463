package com.helper;

/**
 * Replacement of the outside helper library com.helper (not the original): C-like byte array
 * helpers as the kernel calls them.
 */
public class MyHelper {
	/** When true the kernel replaces card responses by fixed samples; it stays false. */
	public static boolean _Debug = false;

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	public static void memset(byte[] dst, byte val, int len) {
		java.util.Arrays.fill(dst, 0, len, val);
	}

	public static void memset(byte[] dst, int off, byte val, int len) {
		java.util.Arrays.fill(dst, off, off + len, val);
	}

	public static int memcmp(byte[] a, byte[] b, int len) {
		return memcmp(a, 0, b, 0, len);
	}

	/** C memcmp with unsigned bytes; an index out of range throws. */
	public static int memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			int d = (a[aOff + i] & 0xff) - (b[bOff + i] & 0xff);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** Packs two ASCII hex digits per byte: "001200" gives 00 12 00. */
	public static void vTwoOne(byte[] in, int nChars, byte[] out) {
		for (int i = 0; i < nChars; i += 2) {
			int lo = i + 1 < nChars ? Character.digit(in[i + 1], 16) : 0;
			out[i / 2] = (byte) ((Character.digit(in[i], 16) << 4) | (lo & 0x0f));
		}
	}

	/** Writes 2*nBytes upper-case hex characters. */
	public static void vOneTwo(byte[] in, int nBytes, byte[] out) {
		final byte[] hex = "0123456789ABCDEF".getBytes();
		for (int i = 0; i < nBytes; i++) {
			out[2 * i] = hex[(in[i] >> 4) & 0x0f];
			out[2 * i + 1] = hex[in[i] & 0x0f];
		}
	}

	/** An n12 amount (6 BCD bytes, minor units) as text "units.cents"; returns the character count. */
	public static int ConvBcdAmount(byte[] bcd, byte[] out) {
		long v = StrToLongByLen(bcd, 6);
		byte[] s = String.format("%d.%02d", v / 100, v % 100).getBytes();
		System.arraycopy(s, 0, out, 0, s.length);
		return s.length;
	}

	/** 4 bytes big-endian. */
	public static void LongToStr(long v, byte[] out) {
		for (int i = 0; i < 4; i++)
			out[i] = (byte) (v >> (8 * (3 - i)));
	}

	public static long StrToLong(byte[] b) {
		return StrToLong(b, 0);
	}

	public static long StrToLong(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}

	/** v as len BCD bytes (n12 for 6 bytes), right aligned. */
	public static void LongToStrByLen(long v, byte[] out, int len) {
		for (int i = len - 1; i >= 0; i--) {
			out[i] = (byte) (((v / 10 % 10) << 4) | (v % 10));
			v /= 100;
		}
	}

	public static long StrToLongByLen(byte[] b, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = v * 100 + ((b[i] >> 4) & 0x0f) * 10 + (b[i] & 0x0f);
		return v;
	}

	public static int getStringLen(byte[] b, int max) {
		for (int i = 0; i < max; i++)
			if (b[i] == 0)
				return i;
		return max;
	}

	public static int StrLen(byte[] b) {
		return getStringLen(b, b.length);
	}

	public static void sleep_ms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static int PrivateGetIntRand() {
		return new java.util.Random().nextInt(Integer.MAX_VALUE);
	}
}

package com.bw.spdev;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the POS device SDK (not the real SDK): the system calls. One error number is shared
 * by all instances; the clock is the PC's clock, shifted by SysSetSpTime; the current device is
 * what a caller set in currentDev (0: no interruption); the LED state is kept in leds.
 */
public class SysCmd {
	private static final SysCmd instance = new SysCmd();
	static int lastErrNo = 0;
	private static long clockShift = 0;
	public static int currentDev = 0;
	public static volatile int leds = 0;

	public static SysCmd getInstance() {
		return instance;
	}

	public int GetLastErrNo() {
		return lastErrNo;
	}

	public int SysGetCurrentDev() {
		return currentDev;
	}

	public int SysGetSpTime(byte[] t) {
		LocalDateTime now = LocalDateTime.now().plusSeconds(clockShift);
		int[] v = {now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(),
				now.getHour(), now.getMinute(), now.getSecond()};
		if (t == null || t.length < v.length)
			return -1;
		for (int i = 0; i < v.length; i++)
			t[i] = (byte) ((v[i] / 10 << 4) | (v[i] % 10));
		return v.length;
	}

	public int SysSetSpTime(byte[] t) {
		int[] v = new int[6];
		if (t == null || t.length < v.length)
			return -1;
		for (int i = 0; i < v.length; i++)
			v[i] = (t[i] >> 4 & 0x0f) * 10 + (t[i] & 0x0f);
		try {
			LocalDateTime set = LocalDateTime.of(2000 + v[0], v[1], v[2], v[3], v[4], v[5]);
			clockShift = ChronoUnit.SECONDS.between(LocalDateTime.now().withNano(0), set);
		} catch (RuntimeException e) {
			return -1;
		}
		return 0;
	}

	public int SysLedOn(int led) {
		leds |= led;
		return 0;
	}

	public int SysLedOff(int led) {
		leds &= ~led;
		return 0;
	}
}

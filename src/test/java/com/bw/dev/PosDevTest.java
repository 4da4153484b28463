/*
 * Drives PosDev detection, PosIcc and PosPicc commands and PosLed timing against fakes set in
 * IccReader.card, PiccReader.card and MagCard.swipe, with card() recording every command.
 * Detection and LED output need PosDev.DevInit first; tearDown clears the fakes and releases the
 * device, so no state carries into the next test.
 */
package com.bw.dev;

import static org.junit.Assert.*;

import com.bw.spdev.Card;
import com.bw.spdev.IccReader;
import com.bw.spdev.MagCard;
import com.bw.spdev.PiccReader;
import com.bw.spdev.SysCmd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosDevTest {
	private final List<byte[]> sent = new ArrayList<>();

	/** A card that records each command and answers it with the given responses in turn. */
	private Card card(byte[]... answers) {
		// The n-th command gets answers[n-1] and every later one repeats the last; with two
		// answers, the third command reads index min(3, 2) - 1 = 1.
		return apdu -> {
			sent.add(apdu);
			return answers[Math.min(sent.size(), answers.length) - 1];
		};
	}

	private static byte[] swipe(int... tracks) {
		// Each track becomes its number, its length, then its ASCII text, so swipe(0, 2) gives 0,
		// 6, "T0DATA", 2, 6, "T2DATA": 16 bytes.
		byte[] b = new byte[0];
		for (int t : tracks) {
			byte[] data = ("T" + t + "DATA").getBytes();
			int n = b.length;
			b = Arrays.copyOf(b, n + 2 + data.length);
			b[n] = (byte) t;
			b[n + 1] = (byte) data.length;
			System.arraycopy(data, 0, b, n + 2, data.length);
		}
		return b;
	}

	@After
	public void tearDown() {
		IccReader.card = null;
		PiccReader.card = null;
		MagCard.swipe = null;
		PosDev.DevRelease();
	}

	@Test
	public void detectsEachKindOfCardAndNothing() {
		PosDev.DevInit();
		// With nothing present, detection returns 84 and leaves -3001 as the last error.
		assertEquals(84, PosDev.DevDetect(PosDev.DEVICC | PosDev.DEVMAG | PosDev.DEVENCMAG | PosDev.DEVPICC));
		assertEquals(-3001, PosDev.sys.GetLastErrNo());
		IccReader.card = card(new byte[] {(byte) 0x90, 0});
		assertEquals(80, PosDev.DevDetect(PosDev.DEVICC));
		IccReader.card = null;
		MagCard.swipe = swipe(0, 2);
		// With no contact card set, the swipe is reported as 81 although DEVICC is also asked for.
		assertEquals(81, PosDev.DevDetect(PosDev.DEVICC | PosDev.DEVMAG));
		MagCard.swipe = new byte[0];	// a swipe whose read fails is no swipe
		assertEquals(170, PosDev.DevDetect(PosDev.DEVMAG));
		MagCard.swipe = swipe(0, 2);
		assertEquals(81, PosDev.DevDetect(PosDev.DEVENCMAG));
		MagCard.swipe = new byte[0];
		assertEquals(170, PosDev.DevDetect(PosDev.DEVENCMAG));
		PiccReader.card = card(new byte[] {(byte) 0x90, 0});
		assertEquals(82, PosDev.DevDetect(PosDev.DEVPICC));
		PosDev.DevRelease();
		assertNull(PosDev.sys);
	}

	@Test
	public void contactCommandsMapStatusWords() {
		byte[] rsp = new byte[10], sw = new byte[2];
		// The first answer, 6C 05, makes IccReadRecord resend the same READ RECORD with Le 5 taken
		// from the status word; P2 0x0C is SFI 1 shifted left three bits plus 4.
		IccReader.card = card(new byte[] {0x6C, 0x05}, new byte[] {1, 2, 3, 4, 5, (byte) 0x90, 0});
		assertEquals(5, PosIcc.IccReadRecord(1, (byte) 1, rsp, sw));
		assertArrayEquals(new byte[] {0, (byte) 0xB2, 1, 0x0C}, sent.get(0));
		assertArrayEquals(new byte[] {0, (byte) 0xB2, 1, 0x0C, 5}, sent.get(1));
		sent.clear();
		IccReader.card = card(new byte[] {0x6A, (byte) 0x83});
		assertEquals(-30, PosIcc.IccReadRecord(9, (byte) 1, rsp, sw));
		IccReader.card = card(new byte[] {0x69, (byte) 0x85});
		assertEquals(-5, PosIcc.IccGetProcOptions(new byte[0], 0, rsp, sw));
		IccReader.card = null;
		assertEquals(-2, PosIcc.IccGetData((byte) 0x36, rsp, sw));
		IccReader.card = card(new byte[] {0x6A, (byte) 0x81});
		assertEquals(-3, PosIcc.IccSelectApp(1, "1PAY.SYS.DDF01".getBytes(), 14, rsp, sw));
		assertEquals(-9, PosIcc.IccProcScript(new byte[] {(byte) 0x84, 0x24, 0, 0, (byte) 0xFB, 1}, 6, rsp, sw));
	}

	@Test
	public void contactlessCommandsSendTheLongFormAndTruncate() {
		// rsp holds only 4 bytes, so only the first four of the six data bytes are kept and 4 is
		// returned.
		byte[] rsp = new byte[4], sw = new byte[2];
		PiccReader.card = card(new byte[] {1, 2, 3, 4, 5, 6, (byte) 0x90, 0});
		byte[] pdol = new byte[200];
		assertEquals(4, PosPicc.PiccGetProcOptions(pdol, 200, rsp, sw));
		byte[] cmd = sent.get(0);
		assertEquals(5 + 3 + 200, cmd.length);
		// Lc is 3 + 200 = 203: tag 83, the long-form length 81 C8 that 200 needs because it
		// exceeds 127, then the data.
		assertEquals((byte) 203, cmd[4]);
		assertArrayEquals(new byte[] {(byte) 0x83, (byte) 0x81, (byte) 200}, Arrays.copyOfRange(cmd, 5, 8));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, rsp);
		PiccReader.card = card(new byte[] {0x6A, (byte) 0x88});
		assertEquals(-34, PosPicc.PiccGetData((byte) 0x51, rsp, sw));
		assertEquals(-9, PosPicc.PiccProcScript(new byte[] {(byte) 0x84, 0x24, 0}, 3, rsp, sw));
	}

	@Test
	public void ledLightsThenGoesOff() throws Exception {
		// Before DevInit, the call lights nothing.
		PosLed.PosLedOn(2, 1000);
		assertEquals(0, SysCmd.leds);
		PosDev.DevInit();
		long t = System.nanoTime();
		PosLed.PosLedOn(2, 300);
		boolean lit = false;
		for (int i = 0; i < 1000 && !lit; i++) {
			lit = (SysCmd.leds & 2) != 0;
			Thread.sleep(1);
		}
		assertTrue(lit);
		// Waits up to about 10 s for LED 2 to go off by itself, with no further call.
		for (int i = 0; i < 1000 && (SysCmd.leds & 2) != 0; i++)
			Thread.sleep(10);
		assertEquals(0, SysCmd.leds & 2);
		assertTrue(System.nanoTime() - t >= 300000000L);	// lit for the 300 ms asked
		// switching to another LED turns the lit one off; a release does not keep the new one lit
		PosLed.PosLedOn(1, 100000000);
		for (int i = 0; i < 1000 && SysCmd.leds == 0; i++)
			Thread.sleep(1);
		PosLed.PosLedOn(2, 300);
		for (int i = 0; i < 1000 && (SysCmd.leds & 2) == 0; i++)
			Thread.sleep(1);
		// After the release, every LED must go dark within the poll limit, including LED 2, which
		// was just lit.
		PosDev.DevRelease();
		for (int i = 0; i < 1000 && SysCmd.leds != 0; i++)
			Thread.sleep(10);
		assertEquals(0, SysCmd.leds);
	}
}

/*
 * Drives a contactless purchase step by step through EmvCore and EmvCore.QPboc against TestCard
 * images from card(), asserting each step's return code and the tags it stores. Most cases go
 * through start, then EmvSelectApp, QPbocReadRecordData and QPbocTrans, and then the CVM, fDDA or
 * online steps. A re-tap after a lost record, PAN-only reading, the card transaction log and
 * UpCard card information are covered as well. tearDown resets the static card slot, PIN block and
 * current device that all cases share.
 */
package com.bw.emvcore;

import static com.bw.emvcore.TestCard.hex;
import static com.bw.emvcore.TestCard.tlv;
import static org.junit.Assert.*;

import com.bw.spdev.KeyBoard;
import com.bw.spdev.PiccReader;
import com.bw.spdev.SysCmd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A contactless qPBOC purchase as an application drives it through EmvCore and EmvCore.QPboc. */
@RunWith(RobolectricTestRunner.class)
public class QPbocTest {
	/**
	 * The AID is 8 bytes, matching the Lc 08 in card()'s SELECT rule.
	 */
	static final String AID = "A000000333010101", PPSE = hex("2PAY.SYS.DDF01"), PAN = "6228000100001117";

	/**
	 * A qPBOC card: aip is the AIP (byte 0 bit 0x20 asks for fDDA), cid the 9F10 byte 5 (80 AAC, 90 TC,
	 * A0 ARQC), ctq the CTQ byte 0 (0x80 online PIN, 0x20 online when ODA fails). AFL: SFI 1 records 1-2.
	 */
	static TestCard card(String aip, String cid, String ctq) {
		// 9F5D 000000010000 is the available offline amount in BCD, which
		// QPbocGetAvailableOffSpdAmt reports as 10000.
		return new TestCard()
				.on("00A404000E" + PPSE, tlv("6F", tlv("84", PPSE), tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID), tlv("87", "01"))))) + "9000")
				.on("00A4040008" + AID, tlv("6F", tlv("84", AID), tlv("A5", tlv("50", hex("PBOC")), tlv("87", "01"),
						tlv("9F38", "9F66049F02069F37045F2A02"), tlv("BF0C", tlv("9F4D", "0B02")))) + "9000")
				.on("80A8", tlv("77", tlv("82", aip), tlv("94", "08010200"), tlv("9F36", "0003"), tlv("57", PAN + "D30122010000000F"),
						tlv("9F10", "07010103" + cid + "0000010A01000002000011223344"), tlv("9F26", "1122334455667788"),
						tlv("5F34", "01"), tlv("9F6C", ctq + "00"), tlv("9F5D", "000000010000")) + "9000")
				.on("00B2010C", tlv("70", tlv("5A", PAN), tlv("5F24", "301231")) + "9000")
				.on("00B2020C", tlv("70", tlv("9F08", "0030")) + "9000");
	}

	@After
	public void tearDown() {
		PiccReader.card = null;
		KeyBoard.pinBlock = null;
		SysCmd.currentDev = 0;
	}

	/** EmvEnvInit, a card presented, PPSE list built for the amount. */
	static EmvCore start(TestCard c, String amount) {
		EmvCore emv = new EmvCore();
		emv.EmvEnvInit();
		PiccReader.card = c;
		assertEquals(82, emv.EmvDevDetect(4));
		emv.EmvSetTransChannel(4);
		assertEquals(0, emv.EmvPreProc(amount));
		assertEquals(0, emv.EmvCreateAppList(0));
		return emv;
	}

	static String hexOf(byte[] b) {
		return com.helper.BCDHelper.bcdToString(b, 0, 2 * b.length);
	}

	@Test
	public void offlineTc() {
		// The amount is "100" and cid 90, with CTQ bit 0x20 set.
		EmvCore emv = start(card("0000", "90", "20"), "100");
		assertEquals(0, emv.EmvSelectApp(0, 0));
		EmvCore.QPboc q = new EmvCore.QPboc();
		assertEquals(0, q.QPbocReadRecordData());
		assertEquals(PAN, hexOf(emv.EmvGetTlvData((short) 0x5A)));
		assertEquals(-70008, q.QPbocTerminalProcess());
		assertEquals(-70008, emv.EmvPiccTermProc());
		assertEquals(1, q.QPbocTrans());
		assertEquals(0, q.QPbocDoCvm());
		assertEquals(10000, q.QPbocGetAvailableOffSpdAmt());
		// this AIP does not claim fDDA (OdaTest.fdda passes it), so it fails and the card's CTQ 0x20
		// sends the transaction online.
		assertEquals(-70007, q.QPbocFdda());
		assertEquals(-70010, q.QPbocIfOffToOnline());
	}

	@Test
	public void onlineArqcWithOnlinePin() {
		TestCard c = card("0000", "A0", "80");
		EmvCore emv = start(c, "6000");
		assertEquals(0, emv.EmvSelectApp(0, 0));
		// Lc 12 is 18 bytes: tag 83, length 10, then the 16 PDOL bytes (4+6+4+2). The TTQ 36C00080
		// comes first.
		assertTrue(c.commands.get(2), c.commands.get(2).startsWith("80A8000012831036C00080")); // TTQ: online, CVM
		EmvCore.QPboc q = new EmvCore.QPboc();
		assertEquals(0, q.QPbocReadRecordData());
		assertEquals(2, q.QPbocTrans());
		assertEquals(-70005, q.QPbocDoCvm());
		// The first byte 8 is followed by 8 PIN block bytes; the nine bytes are then expected at
		// the start of g_onlinepin.
		KeyBoard.pinBlock = new byte[] {8, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
		assertEquals(0, q.QPbocOnlinePin(null));
		assertArrayEquals(KeyBoard.pinBlock, Arrays.copyOf(TermPara.g_onlinepin, 9));
		// the next card's online purchase asks for no PIN: the last one's PIN block is not sent
		start(card("0000", "A0", "00"), "2500");
		// The whole g_onlinepin buffer must be zero after the next start.
		assertArrayEquals(new byte[TermPara.g_onlinepin.length], TermPara.g_onlinepin);
	}

	@Test
	public void decline() {
		// cid 80 leads QPbocTrans to return 0 and QPbocIfOffToOnline to return -11.
		EmvCore emv = start(card("0000", "80", "00"), "100");
		assertEquals(0, emv.EmvSelectApp(0, 0));
		EmvCore.QPboc q = new EmvCore.QPboc();
		assertEquals(0, q.QPbocReadRecordData());
		assertEquals(0, q.QPbocTrans());
		assertEquals(-11, q.QPbocIfOffToOnline());
	}

	@Test
	public void amountAtTheContactlessLimitAsksForAnotherInterface() {
		EmvCore emv = new EmvCore();
		emv.EmvEnvInit();
		emv.EmvSetTransChannel(4);
		// No card is presented; EmvPreProc alone rejects 100000 on channel 4 with -70001.
		assertEquals(-70001, emv.EmvPreProc("100000"));
	}

	@Test
	public void icCardInsertedStopsContactlessSteps() {
		EmvCore emv = start(card("0000", "90", "00"), "100");
		// A current device of 80 stands for an inserted contact card, and the later contactless
		// steps return that 80.
		SysCmd.currentDev = 80;
		assertEquals(80, emv.EmvSelectApp(0, 0));
		assertEquals(80, new EmvCore.QPboc().QPbocTrans());
	}

	@Test
	public void retapAfterTheLastRecordWasLost() {
		// A counter in an array, so the lambda can change it: the first READ RECORD 3 gets null, a
		// reply with no bytes, and later reads get the record.
		int[] n = {0};
		TestCard c = card("0000", "90", "00").on("00B2030C", a -> n[0]++ == 0 ? null : tlv("70", tlv("5F28", "0156")) + "9000");
		// This calls transmit directly to fetch the current GPO answer, then serves it again with
		// the AFL widened to records 1 to 3. The call also adds to c.commands.
		c.on("80A8", hexOf(c.transmit(new byte[] {(byte) 0x80, (byte) 0xA8})).replace("940408010200", "940408010300"));	// AFL: records 1-3
		EmvCore emv = start(c, "100");
		assertEquals(0, emv.EmvSelectApp(0, 0));
		EmvCore.QPboc q = new EmvCore.QPboc();
		// The lost record 3 makes reading fail with -33, and the card is then detected, listed and
		// selected again without a new GPO.
		assertEquals(-33, q.QPbocReadRecordData());
		assertEquals(82, emv.EmvDevDetect(4));
		assertEquals(0, emv.EmvCreateAppList(0));
		assertEquals(0, emv.PiccSelectAppNoGPO(0));
		assertEquals(0, emv.PiccDoGPOAfterFlashCard());
		// After the GPO on re-tap the PAN is still absent until QPbocFlashCardReadPan reads it.
		assertNull(emv.EmvGetTlvData((short) 0x5A));
		assertEquals(0, q.QPbocFlashCardReadPan());
		assertEquals(PAN, hexOf(emv.EmvGetTlvData((short) 0x5A)));
		assertEquals(0, q.QPbocFlashCardReadLastRecord());
		assertEquals("0156", hexOf(emv.EmvGetTlvData((short) 0x5F28)));
		assertEquals(1, q.QPbocTrans());
	}

	@Test
	public void readsPanOnly() {
		TestCard c = card("0000", "90", "00");
		EmvCore emv = start(c, "100");
		assertEquals(0, emv.EmvSelectApp(0, 0));
		assertEquals(0, new EmvCore.QPboc().QPbocReadPanByReadRecord());
		assertEquals(PAN, hexOf(emv.EmvGetTlvData((short) 0x5A)));
		// Commands are recorded with Le 00, so this checks that record 2 was never read.
		assertFalse(c.commands.contains("00B2020C00"));
	}

	@Test
	public void cardLog() {
		// The 9F4F format adds up to 3+3+6+2+8+1+2 = 25 bytes, and the record to 3+3+6+2+8+1+2 =
		// 25. 00B2015C reads record 1 of SFI 11.
		PiccReader.card = card("0000", "90", "00").on("80CA9F4F", tlv("9F4F", "9A039F21039F02065F2A029F4E089C019F3602") + "9000")
				.on("00B2015C", "240315" + "101112" + "000000001234" + "0156" + hex("SHOP ONE") + "00" + "0007" + "9000");
		EmvCore emv = new EmvCore();
		emv.EmvEnvInit();
		assertEquals(82, emv.EmvDevDetect(4));
		emv.EmvSetTransChannel(4);
		assertEquals(0, emv.EmvCreateAppList(1));
		assertEquals(0, emv.EmvSelectAppForLog(0, 1, 0));
		String log = new EmvCore.QPboc().QPbocReadCardLog(1);
		// The stored date 240315 and time 101112 come out as 2024-03-15 and 10:11:12.
		assertTrue(log, log.contains("2024-03-15") && log.contains("10:11:12") && log.contains("SHOP ONE") && log.contains("0007"));
		assertNull(new EmvCore.QPboc().QPbocReadCardLog(3)); // the card keeps 2 records
	}

	@Test
	public void upCardInfo() {
		new EmvCore().EmvEnvInit();
		String track2 = PAN + "D3012201000000000000FFFF";
		PiccReader.card = new TestCard().on("00A404000FA000000333" + hex("CUP-MOBILE"), "9000")
				.on("00B08200", "00112233445566778899" + "9000").on("00B08300", "03" + "9000")
				.on("80F80200082024031510111280", hex(String.format("%-20s", "LI SI")) + PAN + "FFFF" + track2
						+ "00".repeat(54) + "3012" + "0000" + "0102030405060708" + "9000");
		byte[] date = {0x20, 0x24, 0x03, 0x15, 0x10, 0x11, 0x12};
		UpCard.UpCardInfo info = UpCard.GetUpCardInfo(date);
		assertEquals("00112233445566778899", hexOf(info.CardChipSn));
		assertEquals(3, info.DefaultRecordNum);
		assertEquals("LI SI", new String(info.CardName).trim());
		assertEquals(track2, hexOf(info.Track2_Info));
		assertEquals("3012", hexOf(info.ExpDate));
		assertEquals("0102030405060708", hexOf(info.SessionKeyInfo));
		PiccReader.card = null;
		// With no card present GetUpCardInfo returns null.
		assertNull(UpCard.GetUpCardInfo(date));
		// The date array passed in is changed by these calls: its first byte ends up as 0x50.
		assertEquals(0x50, date[0]);
	}
}

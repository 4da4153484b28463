/*
 * Checks the terminal environment an application manages through EmvCore. EmvEnvInit writes
 * default files to external storage and reads them back, and restart() simulates a later run:
 * EmvEnvRelease, a new EmvCore, EmvEnvInit. Most tests set values, restart, and check that the
 * values were persisted. setUp initialises before each test. tearDown clears the static card and
 * swipe, sets the reader clock back to now after sysTime changes, and releases the environment.
 */
package com.bw.emvcore;

import static com.bw.emvcore.TestCard.hex;
import static com.bw.emvcore.TestCard.tlv;
import static org.junit.Assert.*;

import android.os.Environment;

import com.bw.dev.PosDev;
import com.bw.spdev.IccReader;
import com.bw.spdev.MagCard;
import com.bw.spdev.SysCmd;
import com.helper.BCDHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

/** The terminal's environment, settings and lists, as an application drives them through EmvCore. */
@RunWith(RobolectricTestRunner.class)
public class EmvEnvTest {
	/**
	 * Not final: restart() replaces it.
	 */
	private EmvCore emv = new EmvCore();

	@Before
	public void setUp() {
		emv.EmvEnvInit();
	}

	@After
	public void tearDown() {
		IccReader.card = null;
		MagCard.swipe = null;
		// The clock takes BCD yyMMddHHmmss. Resetting it keeps a test's date, such as 600101, out
		// of later tests.
		new SysCmd().SysSetSpTime(BCDHelper.StrToBCD(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"))));
		emv.EmvEnvRelease();
	}

	/** A later run of the application: a new facade, the files read back. */
	private void restart() {
		emv.EmvEnvRelease();
		emv = new EmvCore();
		emv.EmvEnvInit();
	}

	private static long size(String name) {
		// File.length gives 0 for a missing file, so a file that was not created fails the size
		// checks.
		return new File(Environment.getExternalStorageDirectory(), name).length();
	}

	private static String h(byte[] b) {
		return b == null ? null : BCDHelper.bcdToString(b, 0, 2 * b.length);
	}

	@Test
	public void envInitCreatesDefaultsThenReadsThemBack() {
		assertEquals(55, size("BwTermInfo.dat"));
		assertEquals(302, size("BwEmvTermP.dat"));
		// 32 application slots of 642 bytes each.
		assertEquals(32 * 642, size("BwemvAppList.dat"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BwemvCAPK.dat").exists());
		// restart() runs after each pass, so the second pass checks the values read back from the
		// files rather than the ones in memory.
		for (int run = 0; run < 2; run++, restart()) {
			assertEquals("12345678", emv.EmvGetTerminalID());
			assertEquals("123456789012345", emv.EmvGetMerchantID());
			assertEquals("E0E9C8", h(emv.EmvGetTermPara().Capability));
			assertEquals(1, emv.EmvGetLanguage());
			assertEquals(1, emv.EmvGetBatchCapture());
			assertEquals(0, emv.EmvGetForceOnline());
			assertEquals(0, emv.EmvGetTermInfo().bLimitCheckAmtAll);
			assertEquals(10000, emv.EmvGetFloorLimit());
			assertEquals("0F9F02065F2A029A039C0195059F3704", h(emv.EmvGetDefaultTdolValue()));
		}
		// The loop's last restart() left an environment open. Releasing it must clear the static
		// PosDev handles.
		emv.EmvEnvRelease();
		assertNull(PosDev.sys);
		assertNull(PosDev.pos);
	}

	@Test
	public void terminalParametersSetGetAndPersist() {
		TermPara.EMV_PARAM p = emv.EmvGetTermPara();
		p.TerminalType = 0x14;
		p.ReferCurrCon = 0x800186A0L;	// high bits set in the first and third bytes
		emv.EmvSetTermPara(p);
		TermPara.TERM_INFO t = new TermPara.TERM_INFO();
		t.bSurportTAC = 1;
		t.bHolderConfirm = 1;
		emv.EmvSetTermInfo(t);
		assertEquals(0, emv.EmvSetTacDenial("0010000000"));
		assertEquals(0, emv.EmvSetTacOnline("D84004F800"));
		assertEquals(0, emv.EmvSetTacDefault("D84000A800"));
		// Nine characters are refused, while the default ID has eight.
		assertEquals(-1, emv.EmvSetTerminalID("123456789"));
		assertEquals(0, emv.EmvSetTerminalID("T1"));
		assertEquals(0, emv.EmvSetMerchantID("M1"));
		emv.EmvSetFloorLimit(123456);
		emv.EmvSetThreshold(3000);
		emv.EmvSetTargetPer(20);
		emv.EmvSetMaxTargetPer(80);
		emv.EmvSetDefaultTdol(0);
		emv.EmvSetDefaultDdolValue("069F37049F0206");
		emv.EmvSetForceOnline(1);
		emv.EmvSetBatchCapture(0);
		emv.EmvSetLanguage(0);
		// 8 is refused and 7 kept.
		assertEquals(-1, emv.EmvSetTermTransType(8));
		assertEquals(0, emv.EmvSetTermTransType(7));
		emv.EmvSetAppSelFlag(1);
		emv.EmvSetForcePrint(1);
		emv.EmvSetServerIp("127.0.0.1");
		emv.EmvSetServerPort("9000");
		assertEquals(1, emv.EmvGetForcePrint());
		assertEquals("127.0.0.1", emv.EmvGetServerIp());
		assertEquals("9000", emv.EmvGetServerPort());
		for (int run = 0; run < 2; run++, restart()) {
			// The getters return longer buffers, so only the first 5 bytes are compared.
			assertEquals("0010000000", h(emv.EmvGetTacDenial()).substring(0, 10));
			assertEquals("D84004F800", h(emv.EmvGetTacOnline()).substring(0, 10));
			assertEquals("D84000A800", h(emv.EmvGetTacDefault()).substring(0, 10));
			assertEquals("T1", emv.EmvGetTerminalID());
			assertEquals("M1", emv.EmvGetMerchantID());
			assertEquals(0x14, emv.EmvGetTermPara().TerminalType);
			assertEquals(0x800186A0L, emv.EmvGetTermPara().ReferCurrCon);
			assertEquals(123456, emv.EmvGetFloorLimit());
			assertEquals(3000, emv.EmvGetThreshold());
			assertEquals(20, emv.EmvGetTargetPer());
			assertEquals(80, emv.EmvGetMaxTargetPer());
			assertEquals(0, emv.EmvGetDefaultTdol());
			// With TDOL off, no default TDOL value survives the restart.
			assertEquals(0, emv.EmvGetDefaultTdolValue().length);
			assertEquals("069F37049F0206", h(emv.EmvGetDefaultDdolValue()));
			assertEquals(1, emv.EmvGetForceOnline());
			assertEquals(0, emv.EmvGetBatchCapture());
			assertEquals(0, emv.EmvGetLanguage());
			assertEquals(7, emv.EmvGetTermTransType());
			assertEquals(1, emv.EmvGetAppSelFlag());
			assertEquals(1, emv.EmvGetTermInfo().bHolderConfirm);
			// t was a fresh TERM_INFO with just two flags set, so the whole info was replaced and
			// PSE selection is off.
			assertEquals(0, emv.EmvGetTermInfo().bSurportPSESel);
		}
		emv.EmvSetTermInfo(new TermPara.TERM_INFO());
		// bSurportTAC is 0 in a fresh TERM_INFO. TAC reads then give null and TAC writes give -1.
		assertNull(emv.EmvGetTacDenial());
		assertEquals(-1, emv.EmvSetTacOnline("FFFFFFFFFF"));
	}

	@Test
	public void terminalApplicationListFeedsTheCandidateList() {
		assertEquals(0, emv.EmvDelAllTermSptApp());
		// With no application in the list the floor limit reads -1. After adding one, it is that
		// application's limit (500).
		assertEquals(-1, emv.EmvGetFloorLimit());
		AppList.EMV_APPLIST app = new AppList.EMV_APPLIST();
		System.arraycopy(BCDHelper.StrToBCD("A0000003330101"), 0, app.AID, 0, 7);
		app.AidLen = 7;
		app.FloorLimit = 500;
		assertEquals(0, emv.EmvAddTermSptApp(app));
		restart();
		assertEquals(500, emv.EmvGetFloorLimit());
		String pse = hex("1PAY.SYS.DDF01");
		// The PSE lists two applications, and only the one matching the terminal's 7-byte partial
		// AID becomes a candidate, carrying that entry's floor limit.
		IccReader.card = new TestCard()
				.on("00A40400" + "0E" + pse, tlv("6F", tlv("84", pse), tlv("A5", tlv("88", "01"))) + "9000")
				.on("00B2010C", tlv("70", tlv("61", tlv("4F", "A000000333010101"), tlv("50", hex("PBOC"))),
						tlv("61", tlv("4F", "A0000000041010"), tlv("50", hex("MC")))) + "9000")
				.on("00B2020C", "6A83");
		emv.EmvSetTransChannel(1);
		assertEquals(0, emv.EmvCreateAppList(0));
		AppList.EMV_APPLIST[] ready = emv.EmvGetReadyAppList();
		assertEquals(1, ready.length);
		assertEquals("A000000333010101", h(ready[0].AID).substring(0, 16));
		assertEquals(500, ready[0].FloorLimit);
	}

	private static CapkPara.EMV_CAPK capk(String rid, int id, int arith) {
		CapkPara.EMV_CAPK k = new CapkPara.EMV_CAPK();
		k.RID = BCDHelper.StrToBCD(rid);
		k.KeyID = (byte) id;
		k.ArithInd = (byte) arith;
		// 248 does not fit in a signed byte, so the field holds -8 and is read with & 0xff
		// elsewhere.
		k.ModulLen = (byte) 248;
		// Filling the modulus with id lets keys() check its last byte, Modul[247], and so confirm
		// the modulus was kept whole.
		java.util.Arrays.fill(k.Modul, (byte) id);
		k.ExponentLen = 1;
		k.Exponent[0] = 3;
		return k;
	}

	private static String keys(CapkPara.EMV_CAPK[] list) {
		StringBuilder s = new StringBuilder();
		for (CapkPara.EMV_CAPK k : list)
			if (k.ModulLen != 0)
				s.append(h(k.RID)).append(h(new byte[] {k.KeyID, k.Modul[247]})).append(' ');
		return s.toString();
	}

	private static String revocs() {
		StringBuilder s = new StringBuilder();
		for (CapkPara.EMV_REVOCLIST r : CapkPara.AppRevocList)
			if (r != null)
				s.append(h(r.ucRid)).append(h(new byte[] {r.ucIndex})).append(h(r.ucCertSn)).append(' ');
		return s.toString();
	}

	@Test
	public void caKeysAndRevocationListKeptAcrossInit() {
		byte[] cup = BCDHelper.StrToBCD("A000000333");
		emv.EmvAddCapk(capk("A000000333", 0x80, 1));
		emv.EmvAddCapk(capk("A000000003", 0x92, 1));
		// Algorithm 4 keys go to SmCAPKList, the others to CAPKList.
		emv.EmvAddCapk(capk("A000000333", 0x01, 4));
		CapkPara.EMV_REVOCLIST r = new CapkPara.EMV_REVOCLIST();
		r.ucRid = cup;
		r.ucIndex = (byte) 0x80;
		r.ucCertSn = new byte[] {1, 2, 3};
		emv.EmvAddCapkRevoc(r);
		// r is reused with another index, and both entries are expected back after the restart.
		r.ucIndex = 0x04;
		emv.EmvAddCapkRevoc(r);
		restart();
		assertEquals("A0000003338080 A0000000039292 ", keys(CapkPara.CAPKList));
		assertEquals("A0000003330101 ", keys(CapkPara.SmCAPKList));
		assertEquals("A00000033380010203 A00000033304010203 ", revocs());
		emv.EmvDelCapk((byte) 0x80, cup);
		emv.EmvDelCapkRevoc((byte) 0x80, cup);
		restart();
		assertEquals("A0000000039292 ", keys(CapkPara.CAPKList));
		assertEquals("A00000033304010203 ", revocs());
		emv.EmvDelAllCapk();
		assertEquals("", keys(CapkPara.CAPKList));
		restart();
		// The deletion also reached the file.
		assertEquals("", keys(CapkPara.CAPKList));
	}

	@Test
	public void exceptionFileAddDeleteCount() {
		byte[] a = BCDHelper.StrToBCD("6222000000000001FFFF" + "0108");
		byte[] b = BCDHelper.StrToBCD("6222000000000002FFFF" + "0108");
		emv.EmvAddExceptionFile(a);
		emv.EmvAddExceptionFile(b);
		// Adding a again leaves the count at 2. Deleting an entry that is already gone also leaves
		// the count unchanged.
		emv.EmvAddExceptionFile(a);
		assertEquals(2, emv.EmvGetExceptionFileCount());
		emv.EmvDelExceptionFile(a);
		assertEquals(1, emv.EmvGetExceptionFileCount());
		emv.EmvDelExceptionFile(a);
		assertEquals(1, emv.EmvGetExceptionFileCount());
		emv.EmvDelAllExceptionFile();
		assertEquals(0, emv.EmvGetExceptionFileCount());
	}

	@Test
	public void sysTimeStampsTheTransactionAndDatesCompareUnsigned() {
		assertEquals(0, emv.EmvSetSysTime("600101120000"));
		assertEquals("6001011200", h(emv.EmvGetSysTime()).substring(0, 10));
		// A new init stamps the transaction date 9A from the clock just set.
		emv.EmvEnvInit();
		assertEquals("600101", h(emv.EmvGetTlvData((short) 0x9A)));
		HashMap<String, String> saved = new HashMap<>();
		saved.put("0x82", "7C00");
		saved.put("9F36", "0012");
		byte[] rec = BCDHelper.StrToBCD(tlv("70", tlv("5A", "6222000000000001"), tlv("5F24", "851231")));
		// The record's items load, and so do the saved items, whose keys may carry 0x or not (0x82
		// and 9F36).
		assertEquals(0, emv.loadRecordToTlv(rec, rec.length, saved));
		assertEquals("6222000000000001", h(emv.EmvGetTlvData((short) 0x5A)));
		assertEquals("7C00", h(emv.EmvGetTlvData((short) 0x82)));
		assertEquals("0012", h(emv.EmvGetTlvData((short) 0x9F36)));
		// Expiry 85 is stored as byte 0x85, negative when signed. Compared unsigned it is after
		// 60, so the expired bit (40 in TVR byte 2) stays clear.
		assertEquals(0, emv.EmvProcRestric());
		assertEquals(0, emv.EmvGetTlvData((short) 0x95)[1] & 0x40);
		saved.put("9F36", "0013");
		// 5F24 claims 3 bytes but only 2 follow, so -9 is returned and the saved 9F36 0013 is not
		// applied.
		assertEquals(-9, emv.loadRecordToTlv(BCDHelper.StrToBCD("5F24035912"), 5, saved));
		assertEquals("0012", h(emv.EmvGetTlvData((short) 0x9F36)));
		// 591231 is before 600101, so the expired bit is set.
		assertEquals(0, emv.loadRecordToTlv(BCDHelper.StrToBCD(tlv("5F24", "591231")), 6, saved));
		emv.EmvProcRestric();
		assertEquals(0x40, emv.EmvGetTlvData((short) 0x95)[1] & 0x40);
	}

	@Test
	public void checkSumFollowsTheOptions() {
		String sum = emv.EmvGetCheckSum();
		assertTrue(sum.matches("[0-9A-F]{16}"));
		emv.EmvSetForceOnline(1);
		// The checksum changes with an option and returns to its old value when the option is
		// reverted.
		assertNotEquals(sum, emv.EmvGetCheckSum());
		emv.EmvSetForceOnline(0);
		assertEquals(sum, emv.EmvGetCheckSum());
	}

	@Test
	public void ecParametersReachTheTransactionData() {
		Ec.EMV_TMECPARAM p = new Ec.EMV_TMECPARAM();
		p.ucECTSIFlg = 1;
		p.ucECTSIVal = 1;
		p.ucECTTLFlg = 1;
		p.ulECTTLVal = 50000;
		emv.EmvSetEcPara(p);
		// The balance limit replaces ulECTTLVal, as the read-back of 100000 shows.
		emv.EmvSetEcBalanceLimit(100000);
		assertEquals(100000, emv.EmvGetEcBalanceLimit());
		p = emv.EmvGetEcPara();
		assertEquals("1 1 1 100000", p.ucECTSIFlg + " " + p.ucECTSIVal + " " + p.ucECTTLFlg + " " + p.ulECTTLVal);
		emv.EmvPreProc("1000");
		// 1000 in binary is 3E8.
		assertEquals("000003E8", h(emv.EmvGetTlvData((short) 0x81)));
		assertEquals("01", h(emv.EmvGetTlvData((short) 0x9F7A)));
		assertEquals("000000100000", h(emv.EmvGetTlvData((short) 0x9F7B)));
	}

	private static byte[] swipe(int... tracks) {
		// Each track is written as its number, one length byte, then its bytes.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int t : tracks) {
			byte[] d = ("T" + t + "DATA").getBytes();
			b.write(t);
			b.write(d.length);
			b.write(d, 0, d.length);
		}
		return b.toByteArray();
	}

	@Test
	public void swipeReadsStripeTracks() {
		MagCard.swipe = swipe(0, 1, 2, 3);
		assertEquals(81, emv.EmvDevDetect(PosDev.DEVMAG));
		for (int t = 0; t < 4; t++)
			assertEquals("T" + t + "DATA", new String(emv.EmvReadMagData(t)));
		// Only tracks 0 to 3 exist.
		assertNull(emv.EmvReadMagData(4));
		MagCard.swipe = swipe(0, 2);
		assertEquals(81, emv.EmvDevDetect(PosDev.DEVICC | PosDev.DEVMAG));
		// Track 1 was not in this swipe.
		assertNull(emv.EmvReadMagData(1));
		assertEquals("T2DATA", new String(emv.EmvReadMagData(2)));
		emv.EmvDevRelease();
		// After EmvDevRelease the same swipe no longer reads (84). A new swipe reads again.
		assertEquals(84, emv.EmvDevDetect(PosDev.DEVMAG));
		MagCard.swipe = swipe(2);
		assertEquals(81, emv.EmvDevDetect(PosDev.DEVMAG));
		assertNull(emv.EmvReadMagData(0));
	}

	@Test
	public void twoByteTagsUseTheirTableEntry() {
		// A two-byte tag finds its own table entry: fixed-length numeric, so 6 bytes are stored
		// and read back.
		assertEquals(Elements.FIX_LEN | Elements.ATTR_N, Tlv_Fci.EmvGetTagFmt((short) 0x9F02));
		assertEquals(0, Tlv_Fci.EMVSetTLVData((short) 0x9F02, BCDHelper.StrToBCD("000000001000"), 6));
		assertEquals("000000001000", h(emv.EmvGetTlvData((short) 0x9F02)));
	}
}

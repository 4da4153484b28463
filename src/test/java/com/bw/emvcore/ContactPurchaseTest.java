/*
 * Runs contact purchases through EmvCore's public steps, one test per outcome, against a scripted
 * TestCard placed in the static IccReader.card. card() builds a PBOC card whose answers are
 * registered per command with on(). purchase() calls the steps in the order an application does,
 * up to EmvTransProc. online() adds the host round trip and EmvOnlineTrans. Each test then checks
 * the TLV store through tag(), and checks the commands the card received through last() or
 * card.commands. Because IccReader.card is static, tearDown clears it after every test.
 */
package com.bw.emvcore;

import static com.bw.emvcore.TestCard.hex;
import static com.bw.emvcore.TestCard.tlv;
import static com.helper.BCDHelper.StrToBCD;
import static com.helper.BCDHelper.bcdToString;
import static org.junit.Assert.*;

import com.bw.host.AcquirerHost;
import com.bw.spdev.IccReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A contact purchase driven through EmvCore's public steps, one test per outcome. */
@RunWith(RobolectricTestRunner.class)
public class ContactPurchaseTest {
	/**
	 * AID and AID2 differ only in their last byte. PAN goes into every record and into the
	 * exception-file entry of panOnTheExceptionFile.
	 */
	static final String AID = "A000000333010101", AID2 = "A000000333010102", PAN = "6228480000000017";
	/**
	 * PSE selects the 14-byte (0E) name 1PAY.SYS.DDF01 by name. REC reads record 1 of SFI 2, since
	 * P2 14 = 2 << 3 | 4. IAC_FLOOR, used as the IAC-online, only sends a purchase online when the
	 * TVR has its bit, as in the split-sale test's 8000008000.
	 */
	static final String PSE = "00A404000E" + hex("1PAY.SYS.DDF01"), REC = "00B20114", IAC_FLOOR = "0000008000";
	final EmvCore emv = new EmvCore();
	TestCard card;
	/**
	 * Holds EmvCreateAppList's result from the last purchase(). The tests see 1 when the
	 * cardholder chooses and 0 otherwise.
	 */
	int created;

	/**
	 * A PBOC debit card: a PSE listing aids (priority 1 for the last), AIP 1C00 (cardholder verification,
	 * risk management, issuer authentication; no offline data authentication), one record (SFI 2) with
	 * the expiry date exp, the CVM list "plain PIN, else signature", IAC-denial "exception file, expired"
	 * and the IAC-online iacOnline; GENERATE AC answers with the cryptogram asked for.
	 */
	static TestCard card(String exp, String iacOnline, String... aids) {
		TestCard c = new TestCard();
		String dir = "";
		for (int i = 0; i < aids.length; i++) {
			// Each aid becomes one 61 directory entry whose priority counts down to 01 for the
			// last. With two aids the first gets 02 and the second gets 01.
			dir += tlv("61", tlv("4F", aids[i]), tlv("50", hex("APP " + (i + 1))), tlv("87", "0" + (aids.length - i)));
			c.on("00A4040008" + aids[i], fci(aids[i]));
		}
		// Record 1 of SFI 1 (P2 0C) holds the directory, and record 2 answers 6A83, which ends it.
		// The GPO answer is AIP 1C00 with AFL 10010100, that is SFI 2, records 1 to 1. GET DATA
		// gives PIN tries 03 and balance 12345. GENERATE AC for TC, ARQC or AAC (P1 40, 80, 00)
		// echoes that cryptogram type. The short "84" entry answers the 8424 issuer script
		// commands.
		return c.on(PSE, tlv("6F", tlv("84", hex("1PAY.SYS.DDF01")), tlv("A5", tlv("88", "01"))) + "9000")
				.on("00B2010C", tlv("70", dir) + "9000").on("00B2020C", "6A83")
				.on("00A4040007A0000003330101", fci(AID)).on("80A8", tlv("80", "1C00", "10010100") + "9000")
				.on(REC, record(exp, iacOnline)).on("80CA9F17", "9F170103 9000").on("80CA9F79", "9F7906000000012345 9000")
				.on("80AE40", ac("40")).on("80AE80", ac("80")).on("80AE00", ac("00")).on("0082", "9000").on("84", "9000");
	}

	static String fci(String aid, String... more) {
		// more lands inside A5 after the label, for example a PDOL in electronicCashBalance.
		// BF0C's 9F4D 0B0A points the card log at SFI 11, which is why cardLogAndFingerprint reads
		// P2 5C (11 << 3 | 4).
		return tlv("6F", tlv("84", aid), tlv("A5", tlv("50", hex("PBOC DEBIT")), String.join("", more), tlv("BF0C", tlv("9F4D", "0B0A")))) + "9000";
	}

	static String record(String exp, String iacOnline, String... more) {
		// CDOL1 asks for 6+6+2+5+2+3+1+4 = 29 bytes, the 1D in offlineApproval's GENERATE AC.
		// CDOL2 asks for 2+5+4 = 11 bytes, the 0B of the second one. The CVM list has amounts X
		// and Y of 0, then rule 4103 followed by 1E03.
		return tlv("70", tlv("5A", PAN), tlv("5F24", exp), tlv("5F34", "01"), tlv("9F07", "FF00"), tlv("5F28", "0156"),
				tlv("8C", "9F02069F03069F1A0295055F2A029A039C019F3704"), tlv("8D", "8A0295059F3704"),
				tlv("8E", "0000000000000000", "4103", "1E03"), tlv("9F0D", "0000000000"), tlv("9F0E", "1040000000"),
				tlv("9F0F", iacOnline), String.join("", more)) + "9000";
	}

	static String ac(String cid) {
		// Format 1 answer: CID, ATC 0001, an 8-byte cryptogram, then the issuer application data.
		return tlv("80", cid, "0001", "1122334455667788", "07010103A00000") + "9000";
	}

	@After
	public void tearDown() {
		IccReader.card = null;
	}

	String tag(int t) {
		byte[] v = emv.EmvGetTlvData((short) t);
		return v == null ? null : bcdToString(v, 0, 2 * v.length);
	}

	String last() {
		// Needs card set and at least one command sent, otherwise get(-1) throws.
		return card.commands.get(card.commands.size() - 1);
	}

	/** A purchase as an application runs it, up to EmvTransProc; a step that does not give 0 ends it. */
	int purchase(String amount, int app) throws Exception {
		IccReader.card = card;
		// purchase calls EmvEnvInit itself, yet settings made before it (as in the
		// automatic-selection test) still hold, because terminal info is read back from its file
		// (see EmvEnvTest).
		emv.EmvEnvInit();
		assertEquals(80, emv.EmvDevDetect(1));
		emv.EmvSetTransChannel(1);
		assertEquals(0, emv.EmvPreProc(amount));
		int r = 0;
		// The || chain short-circuits, so the first step that does not give 0 is the one returned.
		// The list result is checked only for being negative, since 0 and 1 both go on. purchase()
		// never calls EmvInputAmt; the amount reaches the kernel only through EmvPreProc.
		if ((created = emv.EmvCreateAppList(0)) < 0 || (r = emv.EmvSelectApp(app, 0)) != 0 || (r = emv.EmvGetProcOpt()) != 0
				|| (r = emv.EmvReadRecordData()) != 0 || (r = emv.EmvCheckException()) != 0
				|| (r = emv.EmvCardAuth()) != 0 || (r = emv.EmvProcRestric()) != 0)
			return created < 0 ? created : r;
		emv.EmvRiskManagement();
		// The card's PIN try counter 03 comes back as 4.
		assertEquals(4, emv.EmvCheckPinCnt());
		byte[] cvm = new byte[4];
		// The list holds each applicable rule's method code without its two top bits: rule 41
		// gives 1 and 1E gives 1E, hence 2 entries with 1 first.
		assertEquals(2, emv.EmvGetCvmList(cvm));
		assertEquals(1, cvm[0]);
		// Must come before EmvDoHolderVerify, which consumes the result.
		emv.EmvSetPlainVerifyResult(0);
		assertEquals(0, emv.EmvDoHolderVerify());
		emv.EmvTermActAnalyse();
		// The tests read 0 as offline approval, -31 as going online and -11 as declined.
		return emv.EmvTransProc();
	}

	/**
	 * Goes online as an application does: Msg.cEMVOnlineProc against the acquirer host stand-in (approves up
	 * to 10.00), then its results into EmvOnlineTrans. That host sends no issuer authentication data (91)
	 * nor scripts: iad and scripts stand in for what the issuer adds.
	 */
	int online(String iad, String scripts) throws Exception {
		// Port 0 lets the host take a free port, which is then read with host.port(). The limit is
		// 1000 in minor units, so purchase("1000") is approved and purchase("5000") is refused.
		AcquirerHost host = AcquirerHost.start(0, 1000, null);
		try {
			emv.EmvSetServerIp("127.0.0.1");
			emv.EmvSetServerPort("" + host.port());
			byte[] rsp = new byte[2], code = new byte[6], ia = StrToBCD(iad), s = StrToBCD(scripts);
			int[] codeLen = new int[1];
			// Only the response code and authorisation code are used. The host's issuer data and
			// script buffers are thrown away and replaced by ia and s.
			int result = Msg.cEMVOnlineProc(rsp, code, codeLen, new byte[16], new int[1], new byte[256], new int[1]);
			return emv.EmvOnlineTrans(result, rsp, code, codeLen[0], ia, ia.length, s, s.length);
		} finally {
			// Stopping the host in finally frees its port even when an assertion or exception ends
			// the test early.
			host.stop();
		}
	}

	@Test
	public void offlineApproval() throws Exception {
		card = card("301231", IAC_FLOOR, AID);
		assertEquals(0, purchase("1000", 0));
		// The 29 bytes start with amount 000000001000, other amount 0 and country 0156, followed
		// by the TVR.
		assertTrue(last().startsWith("80AE40001D000000001000000000000000015680"));
		assertEquals("40", tag(0x9F27));
		assertEquals(hex("Y1"), tag(0x8A));
		assertEquals("410302", tag(0x9F34));
		assertEquals("6800", tag(0x9B));
		assertEquals(0, emv.EmvIfAdviceNeed());
	}

	@Test
	public void cvmAmountConditions() throws Exception {
		// X 20.00, Y 100.00: online PIN if manual cash (04), signature if cash back (05), online PIN over X (07),
		// plain PIN under Y (08), signature over Y (09), else no CVM
		String rec = record("301231", IAC_FLOOR, tlv("9F42", "0156"))
				.replace(tlv("8E", "0000000000000000", "4103", "1E03"), tlv("8E", "000007D000002710", "4204", "5E05", "4207", "4108", "5E09", "1F00"));
		// The new CVM list is longer, so the 70 length that record() wrote is stale. The body is
		// therefore cut from 5A up to before 9000 and wrapped again.
		IccReader.card = card = card("301231", IAC_FLOOR, AID).on(REC, tlv("70", rec.substring(rec.indexOf(tlv("5A", PAN)), rec.length() - 4)) + "9000");
		emv.EmvEnvInit();
		assertEquals(80, emv.EmvDevDetect(1));
		emv.EmvSetTransChannel(1);
		emv.EmvPreProc("8000");
		// Trace for 80.00 with X 20.00 and Y 100.00: 04 and 05 do not apply to a purchase, 07
		// gives 2 because the amount is over X, 08 gives 1 because it is under Y, 09 is skipped,
		// and 1F00 always applies. That yields {2, 1, 1F}.
		assertEquals(0, emv.EmvInputAmt("8000", null));
		emv.EmvCreateAppList(0);
		assertEquals(0, emv.EmvSelectApp(0, 0));
		assertEquals(0, emv.EmvGetProcOpt());
		assertEquals(0, emv.EmvReadRecordData());
		byte[] cvm = new byte[8];
		assertEquals(3, emv.EmvGetCvmList(cvm));
		assertArrayEquals(new byte[] {2, 1, 0x1F}, Arrays.copyOf(cvm, 3));
	}

	@Test
	public void declineWhenTheCardAnswersAac() throws Exception {
		// The card answers in format 2 (77) with CID 00 even though a TC was asked for, and the
		// purchase ends declined (-11).
		card = card("301231", IAC_FLOOR, AID).on("80AE40", tlv("77", tlv("9F27", "00"), tlv("9F36", "0001"), tlv("9F26", "1122334455667788")) + "9000");
		assertEquals(-11, purchase("1000", 0));
		assertEquals("00", tag(0x9F27));
	}

	@Test
	public void onlineApprovalWithIssuerScripts() throws Exception {
		// The TVR sent in the first GENERATE AC starts with 80, so an IAC-online of 8000000000
		// sends the purchase online.
		card = card("301231", "8000000000", AID);
		assertEquals(-31, purchase("1000", 0));
		assertTrue(last().startsWith("80AE8000"));
		// iad is an 8-byte cryptogram followed by ARC "00" (3030). Template 71 carries script id 1
		// and 72 carries id 2.
		assertEquals(0, online("11223344556677883030", tlv("71", tlv("9F18", "00000001"), tlv("86", "8424000008AABBCCDDEEFF0011"))
				+ tlv("72", tlv("9F18", "00000002"), tlv("86", "8424000008AABBCCDDEEFF0022"))));
		int n = card.commands.size();
		// The order expected is: EXTERNAL AUTHENTICATE with the 10 iad bytes, the 71 script (with
		// Le 00 appended), the second GENERATE AC whose CDOL2 data starts with ARC 3030, and then
		// the 72 script.
		assertEquals("008200000A11223344556677883030", card.commands.get(n - 4));
		assertEquals("8424000008AABBCCDDEEFF001100", card.commands.get(n - 3));
		assertTrue(card.commands.get(n - 2).startsWith("80AE40000B30308000000000"));
		assertEquals("8424000008AABBCCDDEEFF002200", card.commands.get(n - 1));
		byte[] scriptResult = emv.EmvGetScriptResult();
		// Each script gives 5 bytes, 20 followed by its 4-byte id, so two scripts give 10 bytes.
		assertEquals("20000000012000000002", bcdToString(scriptResult, 0, 2 * scriptResult.length));
		assertEquals(1, emv.EmvIfAdviceNeed());
		assertTrue(new String(emv.EmvGetTlvData((short) 0x89)).matches("\\d{6}"));
		assertEquals("000000123456", tag(0x9F01));
		assertEquals("7C00", tag(0x9B));
	}

	@Test
	public void onlineDecline() throws Exception {
		card = card("301231", "8000000000", AID);
		// 50.00 is over the host's 10.00 limit, so the host answers 51. The second GENERATE AC
		// asks for an AAC carrying that code as ARC 3531.
		assertEquals(-31, purchase("5000", 0));
		assertEquals(-11, online("", ""));
		assertTrue(last().startsWith("80AE00000B3531"));
		assertEquals("00", tag(0x9F27));
	}

	@Test
	public void cardholderChoosesAmongTwoApplications() throws Exception {
		card = card("301231", IAC_FLOOR, AID, AID2);
		// The second directory entry has priority 01, so it is listed first and becomes name 0.
		// Index 1 is APP 1, which is AID.
		assertEquals(0, purchase("1000", 1));
		assertEquals(1, created);
		assertEquals(2, emv.EmvGetAppListNum());
		assertEquals("APP 2", emv.EmvGetAppName(0));
		assertEquals("APP 1", emv.EmvGetAppName(1));
		assertEquals(AID, tag(0x4F));
	}

	@Test
	public void cardWithoutPseIsFoundThroughTheAidList() throws Exception {
		// With the PSE refused, the terminal's AID list is used and the selection is automatic
		// (created 0). The partial AID is also selected with P2 02 for a next occurrence.
		card = card("301231", IAC_FLOOR, AID).on(PSE, "6A82");
		assertEquals(0, purchase("1000", 0));
		assertEquals(0, created);
		assertTrue(card.commands.contains("00A4040207A0000003330101"));
		assertEquals(AID, tag(0x84));
	}

	@Test
	public void partialAidInTheLastSlotOfTheTerminalList() throws Exception {
		IccReader.card = card("301231", IAC_FLOOR, AID);
		emv.EmvEnvInit();
		emv.EmvDelAllTermSptApp();
		AppList.EMV_APPLIST app = new AppList.EMV_APPLIST();
		app.AidLen = 7;
		// 32 entries, the last being the only one on the card.
		for (int i = 0; i < 32; i++) {
			System.arraycopy(StrToBCD(i < 31 ? String.format("A00000999901%02X", i) : "A0000003330101"), 0, app.AID, 0, 7);
			assertEquals(0, emv.EmvAddTermSptApp(app));
		}
		emv.EmvSetTransChannel(1);
		assertEquals(0, emv.EmvCreateAppList(0));
		assertEquals("APP 1", emv.EmvGetAppName(0));	// the PSE's label: found in the PSE, not through the AID list
	}

	@Test
	public void automaticSelectionTakesTheApplicationThatNeedsNoConfirmation() throws Exception {
		// AID2's priority 81 has its top bit set while AID's 02 does not. With confirmation turned
		// off, AID is taken without asking.
		card = card("301231", IAC_FLOOR, AID, AID2).on("00B2010C", tlv("70", tlv("61", tlv("4F", AID), tlv("50", hex("APP 1")), tlv("87", "02")),
				tlv("61", tlv("4F", AID2), tlv("50", hex("APP 2")), tlv("87", "81"))) + "9000");
		emv.EmvEnvInit();
		TermPara.TERM_INFO info = emv.EmvGetTermInfo();
		info.bHolderConfirm = 0;
		emv.EmvSetTermInfo(info);
		assertEquals(0, purchase("1000", 0));
		assertEquals(0, created);
		assertEquals(AID, tag(0x4F));
	}

	@Test
	public void encipheredPinTryLimitExceeded() throws Exception {
		// Rule 44 replaces 41, so the list offers method 4 first, then the signature.
		IccReader.card = card = card("301231", IAC_FLOOR, AID).on(REC, record("301231", IAC_FLOOR).replace("4103", "4403"));
		emv.EmvEnvInit();
		emv.EmvSetTransChannel(1);
		emv.EmvPreProc("1000");
		emv.EmvCreateAppList(0);
		assertEquals(0, emv.EmvSelectApp(0, 0));
		assertEquals(0, emv.EmvGetProcOpt());
		assertEquals(0, emv.EmvReadRecordData());
		TermPara.k_TermParam.Capability[1] |= 0x10;	// enciphered offline PIN
		assertEquals(2, emv.EmvGetCvmList(new byte[4]));
		// -22 stands for the case in the test's name. Verification fails over to the signature
		// (-99) and leaves its bit in the TVR.
		emv.EmvSetEncryPinResult(-22);
		assertEquals(-99, emv.EmvDoHolderVerify());	// on to the signature
		assertEquals("0000200000", tag(0x95));
	}

	@Test
	public void expiredCardIsRefusedInProcessingRestrictions() throws Exception {
		// An expiry date already past. The TVR's 40 in the second byte matches the IAC-denial
		// 1040000000, so an AAC is asked for (P1 00).
		card = card("200131", IAC_FLOOR, AID);
		assertEquals(-11, purchase("1000", 0));
		assertEquals("8040000000", tag(0x95));
		assertTrue(last().startsWith("80AE0000"));
	}

	@Test
	public void panOnTheExceptionFile() throws Exception {
		card = card("301231", IAC_FLOOR, AID);
		emv.EmvEnvInit();
		emv.EmvAddExceptionFile(StrToBCD(PAN + "0000" + "0108"));
		// EmvCheckException ends the purchase with -70004. The TVR's 10 in the first byte then
		// matches the IAC-denial, so a later EmvProcRestric declines.
		assertEquals(-70004, purchase("1000", 0));
		assertEquals("1000000000", tag(0x95));
		assertEquals(-11, emv.EmvProcRestric());
		assertTrue(last().startsWith("80AE0000"));
	}

	@Test
	public void electronicCashBalance() throws Exception {
		// The PDOL asks for 9F7A (1 byte), amount (6) and currency (2). The GPO data is therefore
		// 83 09 01 000000000500 0156, in an 0B-byte command.
		card = card("301231", IAC_FLOOR, AID).on("00A4040008" + AID, fci(AID, tlv("9F38", "9F7A019F02065F2A02")))
				.on(REC, record("301231", IAC_FLOOR, tlv("9F74", hex("ECC001")))).on("80CA9F6D", "9F6D06000000100000 9000")
				.on("80AE40", tlv("80", "40", "0001", "1122334455667788", "0701010390000000", "06010000012245") + "9000");
		assertEquals(0, purchase("500", 0));
		assertTrue(card.commands.contains("80A800000B8309010000000005000156"));
		// The balance after the purchase is read from the end of the cryptogram's issuer data
		// (…012245), while EmvReadEcBalance asks the card with GET DATA 9F79 (12345).
		assertEquals(12245, emv.EmvGetEcBalance());
		assertEquals(12345, emv.EmvReadEcBalance());
	}

	@Test
	public void cardLogAndFingerprint() throws Exception {
		// The log format lists 3+3+6+6+2+2+20+1+2 = 45 bytes per entry. Record 1 follows that
		// layout, and record 2's 6A83 ends the log, so EmvReadCardLog(2) is null.
		IccReader.card = card = card("301231", IAC_FLOOR, AID)
				.on("80CA9F4F", tlv("9F4F", "9A039F21039F02069F03069F1A025F2A029F4E149C019F3602") + "9000")
				.on("00B2015C", "261201 153045 000000001234 000000000000 0156 0156" + hex("MERCHANT            ") + "00 0012 9000")
				.on("00B2025C", "6A83").on("00200090", "9000");
		emv.EmvEnvInit();
		emv.EmvSetTransChannel(1);
		assertEquals(0, emv.EmvCreateAppList(1));
		assertEquals(0, emv.EmvSelectApp(0, 1));
		String log = emv.EmvReadCardLog(1);
		assertTrue(log, log.startsWith("交易日期:2026-12-01\n交易时间:15:30:45\n授权金额:12.34\n其他金额:0.00\n")
				&& log.contains("商户名称:MERCHANT") && log.contains("交易类型:商品\n应用交易计数器:0012\n"));
		assertNull(emv.EmvReadCardLog(2));
		assertEquals(0, emv.EmvVerifyFinger(StrToBCD("0102"), 2, new byte[16], new byte[2]));
		// VERIFY with P2 90, Lc 02, then the two finger bytes.
		assertEquals("00200090020102", last());
	}

	@Test
	public void repeatOfTheSameCardAddsTheSplitSaleToTheFloorLimitCheck() throws Exception {
		card = card("301231", IAC_FLOOR, AID);
		assertEquals(0, purchase("6000", 0));
		assertEquals(0, purchase("6000", 0));
		TermPara.TERM_INFO info = emv.EmvGetTermInfo();
		info.bLimitCheckAmtAll = 1;
		emv.EmvSetTermInfo(info);
		// Both 60.00 purchases passed offline, so 30.00 alone is under the floor limit. With
		// bLimitCheckAmtAll set, the earlier purchases of the same card count, the floor-limit bit
		// is set and the purchase goes online.
		assertEquals(-31, purchase("3000", 0));
		assertEquals("8000008000", tag(0x95));
	}

	@Test
	public void issuerScriptsAmongEachOther() throws Exception {
		// a 72 script ending in byte 71 comes first: the 71 script still runs before the second GENERATE AC
		card = card("301231", "8000000000", AID);
		assertEquals(-31, purchase("1000", 0));
		// The 72 script's data ends in byte 71, yet it still runs after the second GENERATE AC,
		// while the real 71 template runs before it.
		assertEquals(0, online("", tlv("72", tlv("86", "8424000008AABBCCDDEEFF0071")) + tlv("71", tlv("86", "8424000008AABBCCDDEEFF0011"))));
		int n = card.commands.size();
		assertEquals("8424000008AABBCCDDEEFF001100", card.commands.get(n - 3));
		assertEquals("8424000008AABBCCDDEEFF007100", card.commands.get(n - 1));
		// a template followed by a stray command: not performed, and the processing ends
		assertEquals(-31, purchase("1000", 0));
		assertEquals(0, online("", tlv("71", tlv("9F18", "00000001"), tlv("86", "8424000008AABBCCDDEEFF0011")) + tlv("86", "00")));
		// The 71 script's result starts with 00, not the 20 of the performed scripts in
		// onlineApprovalWithIssuerScripts, and its id 00000001 follows.
		assertEquals("0000000001", bcdToString(emv.EmvGetScriptResult(), 0, 10));
	}

	@Test
	public void smallerCashBackAndReferenceAmountsAfterLargerOnes() {
		emv.EmvEnvInit();
		TermPara.TERM_INFO info = emv.EmvGetTermInfo();
		info.bTransType = 0x0A;	// cash-back
		emv.EmvSetTermInfo(info);
		// The large amounts come first, so the check below shows that the smaller ones replace
		// them completely.
		assertEquals(0, emv.EmvInputAmt("70000", "70000"));
		assertEquals(0, emv.EmvInputAmt("100", "200"));
		// 9F04 is the other amount in binary: 200 = C8.
		assertEquals("000000C8", tag(0x9F04));
		assertEquals("0000012C", tag(0x9F3A));	// 300 at the default factor 1000
	}

	@Test
	public void fciWhoseLabelRunsPastItsEndIsPassedOver() throws Exception {
		String aid = AID.substring(0, 14);
		// The label tag 50 claims 5 bytes but none follow.
		card = card("301231", IAC_FLOOR, AID).on(PSE, "6A82").on("00A4040007" + aid, tlv("6F", tlv("84", aid), tlv("A5", "5005")) + "9000");
		// A daemon thread with a 60-second wait turns a hang into a test failure instead of a
		// blocked JVM. Selection must end with -6, no application.
		ExecutorService x = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
		assertEquals(-6, (int) x.submit(() -> purchase("1000", 0)).get(60, TimeUnit.SECONDS));	// no application, no hang
	}
}

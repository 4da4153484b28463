package com.bw.emvcore;

import static org.junit.Assert.assertEquals;

import com.bw.spdev.IccReader;
import com.helper.BCDHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: one contact purchase of 10.00 through EmvCore, as a POS application runs it, on
 * a sample PBOC debit card in the stand-in reader (ContactPurchaseTest's card image), stored in the batch
 * afterwards. Each step's result and the outcome are printed. Run: mvn -q -B test -Dtest=ContactPurchaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPurchaseExample {
	private final EmvCore emv = new EmvCore();

	/**
	 * Prints the step's name and result, then returns the result so that a caller can keep it or
	 * assert on it.
	 */
	private static int step(String name, int result) {
		System.out.printf("%-24s %d%n", name, result);
		return result;
	}

	/**
	 * Returns "-" when the element is absent, and the value in hex otherwise.
	 */
	private String tag(int t) {
		byte[] v = emv.EmvGetTlvData((short) t);
		return v == null ? "-" : BCDHelper.bcdToString(v, 0, 2 * v.length);
	}

	@After
	public void tearDown() {
		// IccReader.card is static, so it is reset here to keep this card from reaching later
		// tests.
		IccReader.card = null;
	}

	@Test
	public void contactPurchase() throws Exception {
		// The card expires on 301231, and its IAC-online is the floor-limit bit. At 10.00, under
		// the default 100.00 floor limit, the purchase stays offline and the assertion below
		// expects 0.
		IccReader.card = ContactPurchaseTest.card("301231", ContactPurchaseTest.IAC_FLOOR, ContactPurchaseTest.AID);
		emv.EmvEnvInit();
		step("EmvDevDetect(1)", emv.EmvDevDetect(1));	// 80: IC card inserted
		emv.EmvSetTransChannel(1);
		step("EmvPreProc(1000)", emv.EmvPreProc("1000"));
		step("EmvInputAmt(1000)", emv.EmvInputAmt("1000", null));	// the amount the merchant entered
		step("EmvCreateAppList", emv.EmvCreateAppList(0));	// 1: the cardholder chooses
		System.out.println("applications             " + emv.EmvGetAppListNum() + ", first: " + emv.EmvGetAppName(0));
		step("EmvSelectApp(0)", emv.EmvSelectApp(0, 0));
		step("EmvGetProcOpt", emv.EmvGetProcOpt());
		step("EmvReadRecordData", emv.EmvReadRecordData());
		step("EmvCheckException", emv.EmvCheckException());
		step("EmvCardAuth", emv.EmvCardAuth());
		step("EmvProcRestric", emv.EmvProcRestric());
		emv.EmvRiskManagement();
		step("EmvCheckPinCnt", emv.EmvCheckPinCnt());	// PIN tries left + 1
		byte[] cvm = new byte[8];
		int n = step("EmvGetCvmList", emv.EmvGetCvmList(cvm));
		System.out.println("methods                  " + BCDHelper.bcdToString(cvm, 0, 2 * n));
		emv.EmvSetPlainVerifyResult(0);	// the cardholder's offline PIN was verified
		step("EmvDoHolderVerify", emv.EmvDoHolderVerify());
		step("EmvTermActAnalyse", emv.EmvTermActAnalyse());	// 1 offline, 2 online, 0 decline
		int r = step("EmvTransProc", emv.EmvTransProc());
		System.out.println("outcome                  " + (r == 0 ? "approved offline (TC)" : r == -31 ? "go online (ARQC)" : "declined"));
		System.out.println("TVR " + tag(0x95) + ", TSI " + tag(0x9B) + ", CID " + tag(0x9F27) + ", AC " + tag(0x9F26)
				+ ", CVM results " + tag(0x9F34) + ", advice " + emv.EmvIfAdviceNeed());
		// The record is stored only after an offline approval; a failed assertion here stops the
		// test before the batch is written.
		assertEquals(0, r);
		assertEquals(0, step("Msg.AddBatchRecord", Msg.AddBatchRecord(Msg.Msg_BatchTrans)));	// kept for the settlement (batch capture)
	}
}

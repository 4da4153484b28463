/*
 * Drives Msg's exchanges against an AcquirerHost on a free loopback port, where host.received
 * counts each message type it gets. Every test starts a fresh host through startHost, which writes
 * the host's parameter-update file and points EmvCore at the new port. online() enters the amount
 * before cEMVOnlineProc, since the request is built from the stored transaction data. Afterwards
 * the tests check the answers in the shared buffers, the terminal totals and the batch file.
 */
package com.bw.emvcore;

import static org.junit.Assert.*;

import android.os.Environment;

import com.bw.errcode.ErrCode;
import com.bw.host.AcquirerHost;
import com.helper.BCDHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Msg's exchanges with the acquirer host stand-in (limit 1000.00) on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MsgHostTest {
	private final EmvCore emv = new EmvCore();
	private AcquirerHost host;
	/**
	 * Buffers that cEMVOnlineProc fills. The tests read rsp and code after each call.
	 */
	private final byte[] rsp = new byte[2], code = new byte[6], iad = new byte[16], script = new byte[256];
	private final int[] codeLen = new int[1], iadLen = new int[1], scriptLen = new int[1];

	@Before
	public void setUp() throws Exception {
		emv.EmvEnvInit();
		startHost("");
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	private void startHost(String updateFile) throws Exception {
		// Only one host runs at a time, so restarting within a test frees the old port.
		if (host != null)
			host.stop();
		File f = File.createTempFile("update", ".txt");
		Files.write(f.toPath(), updateFile.getBytes());
		// The limit of 100000 is in minor units: 1000.00.
		host = AcquirerHost.start(0, 100000, f.getPath());
		emv.EmvSetServerIp("127.0.0.1");
		emv.EmvSetServerPort("" + host.port());
	}

	private int online(String amount) {
		assertEquals(0, emv.EmvInputAmt(amount, null));
		return Msg.cEMVOnlineProc(rsp, code, codeLen, iad, iadLen, script, scriptLen);
	}

	@Test
	public void onlineApprovedUpToTheLimitElseDeclined() {
		// An amount equal to the limit is approved.
		assertEquals(Msg.ONLINE_APPROVE, online("100000"));	// batch capture (default): authorisation request
		assertEquals("00", new String(rsp));
		String first = new String(code);
		assertTrue(first.matches("\\d{6}"));
		assertEquals(1, host.received[Msg.Msg_AuthRQ]);

		emv.EmvSetBatchCapture(0);	// online capture: financial request
		assertEquals(Msg.ONLINE_APPROVE, online("500"));
		assertTrue(new String(code).matches("\\d{6}"));
		// Each approval gets a new code, which is also kept in TermInfo.AuthorCode.
		assertNotEquals(first, new String(code));
		assertArrayEquals(code, TermPara.TermInfo.AuthorCode);

		// One unit over the limit is declined with 51 and the code zeroed. The count of 2 covers
		// both financial requests, and a decline sends no reversal.
		assertEquals(Msg.ONLINE_DENIAL, online("100001"));
		assertEquals("51", new String(rsp));
		assertArrayEquals(new byte[6], code);
		assertEquals("51", new String(TermPara.TermInfo.AuthRespCode));
		assertEquals(2, host.received[Msg.Msg_FinaRQ]);
		assertEquals(0, host.received[Msg.Msg_Reversal]);
	}

	@Test
	public void reversalConfirmationAndOnlineAdvice() {
		emv.EmvInputAmt("500", null);
		Tlv_Fci.s_EMVSaveTLVData(0x9F26, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8, 0);	// the card's cryptogram
		assertEquals(0, Msg.SendReversal());
		assertEquals(0, Msg.SendConfirm());
		emv.EmvSetBatchCapture(0);
		Msg.cEMVAdviceProc();
		assertEquals(1, host.received[Msg.Msg_Reversal]);
		assertEquals(1, host.received[Msg.Msg_Confirm]);
		assertEquals(1, host.received[Msg.Msg_OnlineAdvice]);
		TermPara.TERM_INFO info = emv.EmvGetTermInfo();
		info.bSurportAdvices = 0;	// advices off: none is sent, transaction after transaction
		emv.EmvSetTermInfo(info);
		Msg.cEMVAdviceProc();
		Msg.cEMVAdviceProc();
		assertEquals(1, host.received[Msg.Msg_OnlineAdvice]);
	}

	/** The values of the items tag of the first frame stored in the batch file. */
	private static List<String> items(File batch, int tag) throws Exception {
		byte[] f = Files.readAllBytes(batch.toPath());
		List<String> v = new ArrayList<>();
		// Bytes 2 and 3 hold the frame length, big-endian, and items start at offset 5 as a 2-byte
		// tag, a 2-byte length and the value. The loop stops at the frame's end, 4 + length, so
		// later frames are not read.
		for (int i = 5, len; i + 4 <= 4 + ((f[2] & 0xff) << 8 | f[3] & 0xff); i += 4 + len) {
			len = (f[i + 2] & 0xff) << 8 | f[i + 3] & 0xff;
			if (((f[i] & 0xff) << 8 | f[i + 1] & 0xff) == tag)
				v.add(new String(f, i + 4, len));
		}
		return v;
	}

	@Test
	public void batchRecordsAndAdviceAreUploadedThenReconciled() throws Exception {
		File batch = new File(Environment.getExternalStorageDirectory(), "Bwbatchdata.dat");
		emv.EmvInputAmt("1500", null);
		Tlv_Fci.s_EMVSaveTLVData(0x9F26, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8, 0);
		// Adding a record to the batch does not contact the host.
		assertEquals(0, Msg.AddBatchRecord(Msg.Msg_BatchTrans));
		assertEquals(List.of("12345678"), items(batch, Msg.MV_TermID));
		assertEquals(0, Msg.AddBatchRecord(Msg.Msg_BatchTrans));
		Msg.cEMVAdviceProc();	// batch capture: stored as a batch advice
		assertEquals(2, TermPara.TermInfo.BatchTransNum);
		// Two records of 1500 give a total of 3000, read as an unsigned big-endian number.
		assertEquals(3000, new java.math.BigInteger(1, TermPara.TermInfo.AmtTrans).intValue());
		assertEquals(0, host.received[Msg.Msg_BatchTrans]);

		// Settlement uploads both records and the stored advice, then reconciles. It deletes the
		// file and zeroes the counts and totals.
		assertEquals(0, Msg.ProcessBatch());
		assertEquals(2, host.received[Msg.Msg_BatchTrans]);
		assertEquals(1, host.received[Msg.Msg_BatchAdvice]);
		assertEquals(1, host.received[Msg.Msg_Reconci]);
		assertFalse(batch.exists());
		assertEquals(0, TermPara.TermInfo.BatchTransNum);
		assertArrayEquals(new byte[6], TermPara.TermInfo.AmtNet);
		assertArrayEquals(new byte[6], TermPara.TermInfo.AmtTrans);
		assertEquals(0, Msg.ProcessBatch());	// nothing left to send
		assertEquals(2, host.received[Msg.Msg_BatchTrans]);
	}

	/** A 281-byte host CAPK record of key index id with a 128-byte modulus; good: the right checksum. */
	private static String capk(int id, boolean good) throws Exception {
		// Layout: RID (5 bytes), index, two fields of 1, modulus length at byte 8, modulus from
		// byte 9, exponent length at 257 and exponent at 258. The SHA-1 at 261 covers the RID and
		// index, the modulus and the exponent. The modulus bytes 0xC5 + i wrap past FF.
		byte[] r = new byte[281], m = new byte[128];
		byte[] head = {(byte) 0xA0, 0, 0, 0, 3, (byte) id, 1, 1, (byte) 128};
		System.arraycopy(head, 0, r, 0, 9);
		for (int i = 0; i < 128; i++)
			m[i] = (byte) (0xC5 + i);
		System.arraycopy(m, 0, r, 9, 128);
		r[257] = 1;
		r[258] = 3;
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(r, 0, 6);
		sha.update(m);
		sha.update(new byte[] {3});
		System.arraycopy(sha.digest(), 0, r, 261, 20);
		// A bad record flips one bit of its checksum.
		r[261] ^= good ? 0 : 1;
		// 562 hex digits encode the 281 bytes.
		return BCDHelper.bcdToString(r, 0, 562);
	}

	private static int findCapk(int id) {
		for (int i = 0; i < CapkPara.CAPKList.length; i++)
			if (CapkPara.CAPKList[i].KeyID == id && (CapkPara.CAPKList[i].ModulLen & 0xff) == 128)
				return i;
		return -1;
	}

	@Test
	public void parameterUpdateFromTheHostIsKeptAndABadKeyIsRefused() throws Exception {
		startHost("# host parameters\ncapk add " + capk(0x57, true) + "\nexcept add 6228480000000000001F0113\n"
				+ "revoke add A000000003570000AB\n");
		byte[] info = new byte[2];
		assertEquals(0, Msg.UpdatePara(info));
		// A new init reads the stored lists back.
		emv.EmvEnvInit();
		int i = findCapk(0x57);
		assertTrue(i >= 0);
		assertArrayEquals(new byte[] {(byte) 0xA0, 0, 0, 0, 3}, CapkPara.CAPKList[i].RID);
		assertEquals(1, emv.EmvGetExceptionFileCount());
		assertNotNull(CapkPara.RevocList[0]);
		assertEquals(0x57, CapkPara.RevocList[0].ucIndex);

		startHost("capk add " + capk(0x58, false) + "\nexcept add 6228480000000000002F0113\n");
		// The bad key is refused with its index reported in info, and the exception entry after it
		// is not added, so the count stays 1.
		assertEquals(ErrCode.ERR_APP_ADDCAPKERRNEEDUSERCONFIRM, Msg.UpdatePara(info));
		assertArrayEquals(new byte[] {1, 0x58}, info);
		assertEquals(-1, findCapk(0x58));
		assertEquals(1, emv.EmvGetExceptionFileCount());
	}

	@Test
	public void hostDownGivesAConnectError() throws Exception {
		host.stop();
		emv.EmvSetServerPort("1");	// not an ephemeral port, which a connect could take as its own source port
		long t0 = System.currentTimeMillis();
		assertEquals(Msg.SOCKET_ERR_TCPCONNECT, Msg.SendReversal());
		assertEquals(Msg.ONLINE_FAILED, online("500"));
		// The connect error must come quickly, within 5 seconds.
		assertTrue(System.currentTimeMillis() - t0 < 5000);
	}

	@Test
	public void batchOfMoreThan127RecordsIsUploadedWhole() {
		emv.EmvInputAmt("100", null);
		for (int i = 0; i < 129; i++)
			assertEquals(0, Msg.AddBatchRecord(Msg.Msg_BatchTrans));
		assertEquals(0, Msg.ProcessBatch());
		assertEquals(129, host.received[Msg.Msg_BatchTrans]);
	}

	@Test
	public void parameterUpdateOfMoreThan127Records() throws Exception {
		StringBuilder f = new StringBuilder();
		// 128 different exception entries, all expected to be added.
		for (int i = 0; i < 128; i++)
			f.append(String.format("except add 6228480000%06dFFFF0113%n", i));
		startHost(f.toString());
		assertEquals(0, Msg.UpdatePara(new byte[2]));
		assertEquals(128, emv.EmvGetExceptionFileCount());
	}
}

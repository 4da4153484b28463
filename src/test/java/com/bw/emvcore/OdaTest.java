/*
 * Checks EmvCore's offline data authentication against card images signed by a test key chain: a
 * CA, issuer and card key, freshly generated RSA, or the fixed SM2 keys when sm is set. sign, sdad
 * and records build the issuer certificate, signed static data, ICC certificate and dynamic
 * signatures, and TestCard serves them as READ RECORD and command answers. Each case calls begin,
 * then records, then adds any extra rules, then contact or the contactless steps, and checks TVR
 * byte 1 bits and stored elements. sign, sdad, addCapk and records all read sm, so it must be set
 * before begin.
 */
package com.bw.emvcore;

import static com.bw.emvcore.TestCard.hex;
import static com.bw.emvcore.TestCard.tlv;
import static org.junit.Assert.assertEquals;

import com.bw.spdev.IccReader;
import com.bw.spdev.PiccReader;
import com.helper.BCDHelper;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/** Offline data authentication (CapkPara) with a test CA, issuer and card, RSA and SM2. */
@RunWith(RobolectricTestRunner.class)
public class OdaTest {
	static final String AID = "A0000003330101", PAN = "6228000100001117", E = "010001";
	/**
	 * Generated once per class load. The sizes shrink down the chain so each certificate fits its
	 * signer's modulus with no BB padding: the issuer body is 1+9+2+1+1+92 = 106 = 128-22 bytes,
	 * and the ICC body is 1+8+7+2+1+1+70 = 90 = 112-22 bytes.
	 */
	static final KeyPair CA = rsa(1024), ISS = rsa(896), ICC = rsa(768);
	// SM2 keys d, x|y (openssl genpkey -algorithm SM2)
	static final String[] SM_CA = {"E7A9DDBA13582CF82EFE0AF37D58A3AAA04E5C766DDC3A8C72C561FBC2E2F17B",
			"5B683603965C14C422EF3068549AE9EAE24DFF2416E0CAF4AA1048F9B1424337A6F0F7A9C8574717A760EF697F72EF335A5A4C93FD98C6770C2ACFC6CC40C008"},
		SM_ISS = {"30FE7B543FFDA1845BCC3711B8492DD860801B555D7C7941142028E8FF8444DF",
			"1E7834CEF554230D89AB045452DB81D0FD55520FC6BE2D559AC3868680AA985D9CC04A90E9B056F16EBD38F921028ED4F9666C6FA14EC29AD02805992532D8F0"},
		SM_ICC = {"95A459BB72A85CB07238C092FD2595359DC63A0E1E7BFDD402BBF734740CCB8F",
			"A1CD72FB9DC1BD096C2F128FA58FDAE9CD2A261DEEF1F556BC69B189C43EE8C388EC34874839A547D6D3010E2583E2690B3FB1BBC585D3BCE3BFF07B498E9F2B"};
	/**
	 * One EmvCore serves every case; begin calls EmvEnvInit on it before each run.
	 */
	final EmvCore core = new EmvCore();
	TestCard card;
	boolean sm;

	/** A new transaction with a new card; the CA key of RID A000000333 when withCapk. */
	void begin(boolean withCapk) {
		core.EmvEnvInit();
		card = new TestCard();
		if (withCapk)
			addCapk();
	}

	@After
	public void reset() {
		// The reader card slots are static, so clearing them keeps one test's card from answering
		// the next.
		IccReader.card = null;
		PiccReader.card = null;
	}

	static KeyPair rsa(int bits) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(bits);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String mod(KeyPair k) {
		BigInteger n = ((RSAPublicKey) k.getPublic()).getModulus();
		// The width is bitLength/4 hex digits, so a 1024-bit modulus gives 256 digits, zero-padded
		// on the left.
		return String.format("%0" + n.bitLength() / 4 + "X", n);
	}

	static String sha1(String hex) {
		try {
			// 40 hex digits are the 20 bytes of the SHA-1 digest.
			return BCDHelper.bcdToString(MessageDigest.getInstance("SHA-1").digest(BCDHelper.StrToBCD(hex)), 0, 40);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** SM2 signature r|s by the key d over the bytes of data, signer ID 1234567812345678 (Bouncy Castle, not the sm wrappers). */
	static String sm2(String d, String data) {
		try {
			SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
			s.init(true, new ECPrivateKeyParameters(new BigInteger(d, 16), new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
			byte[] m = BCDHelper.StrToBCD(data);
			s.update(m, 0, m.length);
			// Plain encoding gives 64 bytes, r then s, so 128 hex digits.
			return BCDHelper.bcdToString(s.generateSignature(), 0, 128);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** EMV recovered-data format signed by k: 6A body (padded with BB) SHA-1(body ext) BC; SM2: body and signature over body ext. */
	String sign(KeyPair k, String[] smKey, String body, String ext) {
		if (sm)
			return body + sm2(smKey[0], body + ext);
		RSAPrivateKey p = (RSAPrivateKey) k.getPrivate();
		// Padding is the modulus bytes minus 22 (6A, a 20-byte hash and BC) minus the body bytes.
		// A body longer than that gives a negative count, and String.repeat throws.
		body += "BB".repeat(p.getModulus().bitLength() / 8 - 22 - body.length() / 2);
		BigInteger r = new BigInteger("6A" + body + sha1(body + ext) + "BC", 16).modPow(p.getPrivateExponent(), p.getModulus());
		// The raw RSA result can have leading zero bytes, so it is zero-padded to the full modulus
		// width.
		return String.format("%0" + p.getModulus().bitLength() / 4 + "X", r);
	}

	/** Signed dynamic data of the ICC dynamic data dyn over the terminal data. */
	String sdad(String dyn, String tdata) {
		// For example, dyn "021234" gives the RSA body "05" "01" "03" "021234", signed over tdata
		// as ext.
		return sign(ICC, SM_ICC, (sm ? "1504" : "0501") + String.format("%02X", dyn.length() / 2) + dyn, tdata);
	}

	void addCapk() {
		CapkPara.EMV_CAPK k = new CapkPara.EMV_CAPK();
		System.arraycopy(BCDHelper.StrToBCD("A000000333"), 0, k.RID, 0, 5);
		// Index 80 is the CA key index that record 2 names in tag 8F.
		k.KeyID = (byte) 0x80;
		// The arithmetic indicator is 4 for SM2 and 1 for RSA; for SM2 the modulus field holds the
		// 64-byte x|y point.
		k.ArithInd = (byte) (sm ? 4 : 1);
		byte[] m = BCDHelper.StrToBCD(sm ? SM_CA[1] : mod(CA));
		k.ModulLen = (byte) m.length;
		System.arraycopy(m, 0, k.Modul, 0, m.length);
		k.ExponentLen = 3;
		k.Exponent = BCDHelper.StrToBCD(E);
		core.EmvAddCapk(k);
	}

	/** Card records: 1 signed (PAN, expiry, CDOLs), 2 issuer certificate, 3 signed static data, 4 ICC certificate. */
	void records(String aip) {
		// sd, the authenticated static data, is record 1's content without its 70 template,
		// followed by the AIP, as tag 9F4A 82 asks for.
		String rec1 = tlv("5A", PAN) + tlv("5F24", "491231") + tlv("8C", "9F3704") + tlv("8D", "9F3704"), sd = rec1 + aip;
		String ipk = sm ? SM_ISS[1] : mod(ISS), icpk = sm ? SM_ICC[1] : mod(ICC);
		// For RSA, the first 92 bytes of the issuer modulus go in the certificate; the other 20
		// bytes and the exponent are hashed as ext and served as tags 92 and 9F32. The trailing
		// 000001 of the certificate data is the serial number that the revocation case lists.
		String iss = sign(CA, SM_CA, (sm ? "12" : "02") + "622800FF1249000001" + (sm ? "040400" : "0101") + String.format("%02X", ipk.length() / 2)
				+ (sm ? ipk : "03" + ipk.substring(0, 184)), sm ? "" : ipk.substring(184) + E);
		card.on("00B2010C", tlv("70", rec1) + "9000")
			.on("00B2020C", tlv("70", tlv("8F", "80") + tlv("9F0F", "0000000000") + tlv("90", iss) + (sm ? "" : tlv("92", ipk.substring(184)) + tlv("9F32", E)) + tlv("9F4A", "82")) + "9000")
			.on("00B2030C", tlv("70", tlv("93", sign(ISS, SM_ISS, sm ? "1304DAC1" : "0301DAC1", sd))) + "9000")
			.on("00B2040C", tlv("70", tlv("9F46", sign(ISS, SM_ISS, (sm ? "14" : "04") + PAN + "FFFF1249000001" + (sm ? "040400" : "0101")
					+ String.format("%02X", icpk.length() / 2) + (sm ? icpk : "03" + icpk.substring(0, 140)), sm ? sd : icpk.substring(140) + E + sd))
					+ (sm ? "" : tlv("9F47", E) + tlv("9F48", icpk.substring(140)))) + "9000");
	}

	/** The contact card with this AIP (and PDOL) read up to EmvCardAuth; its result. */
	int contact(String aip, String pdol) {
		// Any other SELECT gets 6A82 because TestCard answers by the longest prefix. The GPO
		// answer is format 1: the AIP followed by AFL 08010401, which reads SFI 1 records 1 to 4,
		// with record 1 used for offline authentication.
		card.on("00A40400", "6A82").on("00A4040007" + AID, tlv("6F", tlv("84", AID), tlv("A5", tlv("50", hex("PBOC")) + pdol)) + "9000")
			.on("80A8", tlv("80", aip + "08010401") + "9000");
		IccReader.card = card;
		assertEquals(80, core.EmvDevDetect(1));
		core.EmvSetTransChannel(1);
		core.EmvPreProc("100");
		core.EmvCreateAppList(0);
		assertEquals(0, core.EmvSelectApp(0, 0));
		assertEquals(0, core.EmvGetProcOpt());
		assertEquals(0, core.EmvReadRecordData());
		// contact returns 0 even when authentication fails; the failure shows only in the TVR.
		return core.EmvCardAuth();
	}

	static String ele(int id) {
		return BCDHelper.bcdToString(Elements.k_EmvData[id].Data, 0, 2 * Elements.k_EmvData[id].DataLen);
	}

	static int tvr0() {
		// In TVR byte 1, bit 0x40 is SDA failed, 0x08 is DDA failed and 0x04 is CDA failed.
		return Elements.k_EmvData[Elements.TVR].Data[0] & 0xFF;
	}

	@Test
	public void sda() {
		begin(true);
		records("4000");
		assertEquals(0, contact("4000", ""));
		assertEquals(0x00, tvr0() & 0x40);
		assertEquals("DAC1", ele(Elements.DAUTH_CODE));
		// altered static data, revoked issuer certificate, no CA key: SDA failed
		for (int i = 0; i < 3; i++) {
			begin(i != 2);
			records("4000");
			if (i == 0)
				card.on("00B2010C", tlv("70", tlv("5A", PAN) + tlv("5F24", "491130") + tlv("8C", "9F3704") + tlv("8D", "9F3704")) + "9000");
			if (i == 1) {
				CapkPara.EMV_REVOCLIST r = new CapkPara.EMV_REVOCLIST();
				r.ucRid = BCDHelper.StrToBCD("A000000333");
				r.ucIndex = (byte) 0x80;
				r.ucCertSn = BCDHelper.StrToBCD("000001");
				core.EmvAddCapkRevoc(r);
			}
			assertEquals(0, contact("4000", ""));
			assertEquals("case " + i, 0x40, tvr0() & 0x40);
		}
	}

	@Test
	public void dda() {
		// good signs the 4 bytes at offset 5 of the INTERNAL AUTHENTICATE command, bad signs
		// zeros, and 6985 is a bare status word, which makes EmvCardAuth return -4.
		for (String rsp : new String[] {"good", "bad", "6985"}) {
			begin(true);
			records("2000");
			card.on("00880000", apdu -> rsp.equals("6985") ? rsp
					: tlv("80", sdad("021234", rsp.equals("good") ? BCDHelper.bcdToString(apdu, 5, 8) : "00000000")) + "9000");
			int ret = contact("2000", "");
			assertEquals(rsp, rsp.equals("6985") ? -4 : 0, ret);
			assertEquals(rsp, rsp.equals("good") ? 0 : 0x08, tvr0() & 0x08);
			if (rsp.equals("good"))
				assertEquals("1234", ele(Elements.IC_DYNUM));
		}
	}

	/** GENERATE AC answered with CID cid and signed data (CDA over the CDOL1 data 9F37 and the template) holding signedCid. */
	void genAc(String cid, String signedCid) {
		card.on("80AE", apdu -> {
			// The CDA hash covers the CDOL1 data (only 9F37, four bytes from offset 5) followed by
			// the template items before 9F4B. The ICC dynamic data is then the number length and
			// value, the CID, the 8-byte AC and that hash.
			String un = BCDHelper.bcdToString(apdu, 5, 8), t = tlv("9F27", cid) + tlv("9F36", "0001");
			return tlv("77", t + tlv("9F4B", sdad("021234" + signedCid + "1122334455667788" + sha1(un + t), un))) + "9000";
		});
	}

	@Test
	public void cda() {
		begin(true);
		records("0100");
		genAc("40", "40");
		assertEquals(0, contact("0100", ""));
		assertEquals(0, core.EmvTransProc());
		assertEquals("1122334455667788", ele(Elements.AC));
		assertEquals(0, tvr0() & 0x04);
		// the CID in the signed data is not 9F27's
		begin(true);
		records("0100");
		genAc("80", "40");
		assertEquals(0, contact("0100", ""));
		assertEquals(-30, EmvCore.GenAC(1, 2, 1));
		assertEquals(0x04, tvr0() & 0x04);
	}

	@Test
	public void fdda() {
		begin(true);
		records("2000");
		String ppse = hex("2PAY.SYS.DDF01");
		card.on("00A404000E" + ppse, tlv("6F", tlv("84", ppse), tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID), tlv("87", "01"))))) + "9000")
			.on("00A4040007" + AID, tlv("6F", tlv("84", AID), tlv("A5", tlv("50", hex("PBOC")), tlv("9F38", "9F66049F02069F37045F2A02"))) + "9000")
			.on("80A8", apdu -> tlv("77", tlv("82", "2000"), tlv("94", "08010401"), tlv("9F36", "0001"), tlv("57", PAN + "D4912201"),
					tlv("9F10", "07010103900000"), tlv("9F26", "1122334455667788"), tlv("5F34", "01"),
					tlv("9F4B", sdad("021234", BCDHelper.bcdToString(apdu, 17, 8)))) + "9000");
		PiccReader.card = card;
		// 82 is the device code these tests expect for a contactless card, and 80 for a contact
		// card.
		assertEquals(82, core.EmvDevDetect(4));
		core.EmvSetTransChannel(4);
		core.EmvPreProc("100");
		core.EmvInputAmt("100", "0");
		assertEquals(0, core.EmvCreateAppList(0));
		assertEquals(0, core.EmvSelectApp(0, 0));
		EmvCore.QPboc q = new EmvCore.QPboc();
		assertEquals(0, q.QPbocReadRecordData());
		assertEquals(1, q.QPbocTrans());	// offline approval (TC), then fDDA
		assertEquals(0, q.QPbocFdda());
		assertEquals("1234", ele(Elements.IC_DYNUM));
	}

	@Test
	public void sm2() {
		// Set before begin, because addCapk and records read it.
		sm = true;
		for (String aip : new String[] {"4000", "2000"})
			for (boolean tampered : new boolean[] {false, true}) {
				begin(true);
				records(aip);
				// The INTERNAL AUTHENTICATE rule is unused by the SDA runs, and the GENERATE AC
				// answer carries no 9F4B.
				card.on("00880000", apdu -> tlv("80", sdad("021234", BCDHelper.bcdToString(apdu, 5, 8))) + "9000")
					.on("80AE", tlv("77", tlv("9F27", "40") + tlv("9F36", "0001") + tlv("9F26", "1122334455667788")) + "9000");
				if (tampered) {	// one byte of the issuer public key in the issuer certificate 90 changed
					byte[] r = card.transmit(BCDHelper.StrToBCD("00B2020C"));
					r[40] ^= 1;
					card.on("00B2020C", BCDHelper.bcdToString(r, 0, 2 * r.length));
				}
				// The PDOL asks for DF69, one byte; the next assertion expects g_bDABySM to be 1
				// after that.
				assertEquals(0, contact(aip, tlv("9F38", "DF6901")));
				assertEquals(1, TermPara.g_bDABySM);
				// The 0x48 mask checks both bits: the SDA bit for AIP 4000 and the DDA bit for
				// 2000.
				assertEquals(aip, tampered ? (aip.equals("4000") ? 0x40 : 0x08) : 0, tvr0() & 0x48);
				if (tampered)
					continue;
				assertEquals(aip.equals("4000") ? "DAC1" : "1234", ele(aip.equals("4000") ? Elements.DAUTH_CODE : Elements.IC_DYNUM));
				assertEquals(0, core.EmvTransProc());	// approved offline (IAC-online 9F0F zero)
			}
	}
}

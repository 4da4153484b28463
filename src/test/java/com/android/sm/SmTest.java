/*
 * Runs the SM3, SM2 and SM4 routines through their Java wrappers against fixed expected outputs;
 * the shared key constants tie signing to verifying and encryption to decryption.
 */
package com.android.sm;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The replacement of the native library "sm" (stubs/native/sm.c) through the Java wrappers; run in
 * Robolectric's class loader like MainLaunchTest, as a JNI library loads into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class SmTest {
	// an SM2 key pair made with: openssl genpkey -algorithm SM2
	static final String D = "67FA64A487449796EF982388C8D50CDB53E5243464CB092B222737DD10E9DAA5";
	/**
	 * PX and PY are the public point of D; signThenVerify and sm2EncryptDecrypt fail if they stop
	 * matching.
	 */
	static final String PX = "8F7BCF38A56E03573C72F284BADFEDCD72713345CB65289C085BB32BD4FE4AEC";
	static final String PY = "2EA673CCFEC6F03F2BF758DD195A08304FA395D1D0B5CBADCCC1D7D7A4415A9A";
	static final String ID = "ALICE123@YAHOO.COM";
	final SM sm = new SM();

	@Test
	public void sm3StandardVector() {
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", sm.Sm3Hash("abc"));
	}

	@Test
	public void sm2DigestOfMainsInputs() {
		// The arguments are public x, public y, signer ID and message, here with a public key of
		// its own rather than PX and PY.
		assertEquals("D5883CFA5E15613AA313BD14852618539592F20646B2CE0C92EA0C72DB80501D",
				sm.Sm2_Digest("EA97331D8DC621C79EC11A1F5567D2A32123B4B51C824209D46D1735D71C8B2D",
						"318A28D82BFAE8B23F13859E8092A5F66786D513B91BF8892E06C95CAB4825DD", ID, "message digest"));
	}

	@Test
	public void signThenVerify() {
		// Signed with D under ID; the digest must be rebuilt with the same ID and message to
		// verify as 1, while another message yields 0.
		String sig = new SM2().sm2SignMessageWithID(ID, "message digest", D);
		assertEquals(1, sm.Sm2_Verify(PX, PY, sm.Sm2_Digest(PX, PY, ID, "message digest"), sig));
		assertEquals(0, sm.Sm2_Verify(PX, PY, sm.Sm2_Digest(PX, PY, ID, "another message"), sig));
	}

	@Test
	public void sm2EncryptDecrypt() {
		EcPoint pub = new EcPoint();
		pub.Px = PX;
		pub.Py = PY;
		String k = "59276E27D506861A16680F3AD9C02DCCEF3CC1FA3CDBE4CE6D54B80DEAC1BC21";
		String c = new SM2().sm2Encrypt("656E6372797074696F6E207374616E64617264", pub, k);
		assertEquals("656E6372797074696F6E207374616E64617264", new SM2().sm2Decrypt(c, D));
	}

	@Test
	public void sm4StandardVector() {
		String v = "0123456789ABCDEFFEDCBA9876543210";
		SM4 sm4 = new SM4();
		// The fourth argument selects encryption (0) or decryption (1), and v serves as both the
		// data and the key.
		String c = sm4.sm4EnDecrypt(v, v, "", 0, 0, 0);
		assertEquals("681EDF34D206965E86B3E94F536E4246", c);
		assertEquals(v, sm4.sm4EnDecrypt(c, v, "", 1, 0, 0));
	}
}

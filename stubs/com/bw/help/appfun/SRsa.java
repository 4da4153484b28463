package com.bw.help.appfun;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement of the outside helper library com.bw.help.appfun (not the original): single-block DES
 * and SHA-1.
 */
public class SRsa {
	/** DES of one 8-byte block, ECB; mode 1 encrypts, any other decrypts. */
	public void Des(byte[] in, byte[] out, byte[] key, int mode) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
			System.arraycopy(c.doFinal(in, 0, 8), 0, out, 0, 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA-1 of in[0..len) into out[0..19]; in and out may be the same array. */
	public void Hash(byte[] in, int len, byte[] out) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(in, 0, len);
			System.arraycopy(md.digest(), 0, out, 0, 20);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

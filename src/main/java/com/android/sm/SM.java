package com.android.sm;

/**
 * ClassName: SM
 * Function: 安全算法，编解码
 */
public class SM {
    /**
     * access modifier: public
     * function: Sm3Hash
     * note: SM3摘要算法
     */
    public String Sm3Hash(String indata) {
        // The SM3 context must be initialised before update and read out by final, in that order.
        SM3 hash = new SM3();
        hash.sm3Init();
        // Length 0 is passed as given; the native side decides how the string length is taken.
        hash.sm3Update(indata, 0);
        return hash.sm3Final();
    }

    /**
     * access modifier: public
     * function: Sm2_Verify
     * note: SM2验签方法
     */
    public int Sm2_Verify(String Px, String Py, String sm2Hash, String sigbuf) {
        SM2 sm2 = new SM2();
        // Argument order differs from this wrapper: the digest and signature come first, then the
        // key coordinates.
        return sm2.sm2Verify(sm2Hash, sigbuf, Px, Py);
    }

    public String Sm2_Digest(String Px, String Py, String Id, String msg) {
        SM2 sm2 = new SM2();
        // Init, update, final must run in order on the same SM2 instance, since the digest state
        // lives in that object.
        sm2.sm2PreComputeDigestInfoInit(Id, Px, Py);
        sm2.sm2PreComputeDigestInfoUpdate(msg, 0);
        return sm2.sm2PreComputeDigestInfoFinal();
    }

    public SM() {
    }

    static {
        // Loading the same library from several classes is harmless; the JVM loads it once per
        // class loader.
        System.loadLibrary("sm");
    }
}

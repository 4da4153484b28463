package com.android.sm;

/**
 * ClassName: SM4
 * Function: SM4算法
 */
public class SM4 {

    /*
     * default constructor
     */
    public SM4() {
    }

    /**
     * access modifier:native
     * function:SM4 process
     * @param sm4Buf：SM4缓冲区
     * @param sm4Key：SM4密钥
     * @param sm4Iv：SM4初始向量
     * @param nDecrypt：0加密，1解密
     * @param padding
     * @param sm4BufSize 缓冲区大小
     */
    public native String sm4EnDecrypt(
            String       sm4Buf,
            String       sm4Key,
            String       sm4Iv,
            int      nDecrypt,
            int      padding,
            int      sm4BufSize);


    /**
     * access modifier:native
     * function:JNI test
     */
    public native String stringFromJNI();


    /**
     * access modifier:native
     * function:JNI test
     */
    public native String unimplementedStringFromJNI();

    /**
     * static block
     * function: loadLibrary
     * note: 调用jni库
     */
    static {
        // The SM4 native method depends on this load; without it, the first call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("sm");
    }
}

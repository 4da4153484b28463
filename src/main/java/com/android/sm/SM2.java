package com.android.sm;

/**
 * ClassName: SM2
 * Function: SM2算法
 */
public class SM2 {

    /**
     * default constructor
     */
    public SM2() {
    }

    /**
     * access modifier: native
     * function: sm2KeyExchange
     * note: SM2密钥协商
     */
    public native String sm2KeyExchange(
            String srcID,   //本方ID号
            String desID,   //末端ID号
            EcPoint srcOPublicKey, //本方临时公钥
            EcPoint desOPublicKey, //末端临时公钥
            String srcOPrivateKey, //本方临时私钥
            String srcSPrivateKey, //本方静态私钥
            int klen);            //需要生成的密钥长度

    /**
     * access modifier: native
     * function: sm2Encrypt
     * note: sm2算法数据加密
     */
    public native String sm2Encrypt(
            String data,    //输入:需要加密的数据
            EcPoint publickey,//输入：公钥对象
            String randomStr);//输入:随机密串

    /**
     * access modifier: native
     * function: sm2Decrypt
     * note: sm2算法数据解密
     */
    public native String sm2Decrypt(
            String encryptedData, //输入:加密数据
            String privatekey); //输入:私钥

    /**
     * access modifier: native
     * function: sm2PreComputeDigestInfoInit
     * note: SM2签名预处理，ID, Px, Py 为签名密钥相关参数
     */
    public native int sm2PreComputeDigestInfoInit(
            String ID,              //公钥标识 (UTF-8)
            String Px, String Py);  //SM2验签公钥

    /**
     * access modifier: native
     * function: sm2PreComputeDigestInfoUpdate
     * note: SM2签名预处理，把需要签名的待签名信息拼接起来
     */
    public native int sm2PreComputeDigestInfoUpdate(
            String info,
            int iinfolen);  //输入数据长度

    /**
     * access modifier: native
     * function: sm2PreComputeDigestInfoFinal
     * note: SM2签名预处理，以待签名原信息摘要结果作为验签输入msg
     */
    public native String sm2PreComputeDigestInfoFinal();


    /**
     * access modifier: native
     * function: sm2Verify
     * note: sm2验签算法
     */
    public native int sm2Verify(
            String msg,     //原信息摘要结果      64hex
            String SignMsg,   //待验证的签名信息
            String Px,      //公钥X部分          64hex
            String Py);     //公钥Y部分          64hex

    /**
     * access modifier: native
     * function: stringFromJNI
     * note: Test for JNI
     */
    public native String stringFromJNI();

    /**
     * access modifier: native
     * function: unimplementedStringFromJNI
     * note: Test for JNI
     */
    public native String unimplementedStringFromJNI();

    /**
     * access modifier: native
     * function: sm2SignDigestMessage
     * note: SM2签名算法, 没有做预处理
     */
    public native String sm2SignDigestMessage(
            String digest,     //原信息摘要结果      64hex
            String prikey);   //签名私钥(64hex)

    /**
     * access modifier: native
     * function: sm2SignMessageWithID
     * note: 带ID和message的签名，会做SM2签名的预处理
     */
    public native String sm2SignMessageWithID(
            String ID, //公钥标识 (UTF-8)
            String Message, //待签名原文
            String prikey);   //签名私钥(64hex)

    /**
     * static block
     * function: loadLibrary
     * note: 调用jni库
     */
    static {
        // Native methods above fail with UnsatisfiedLinkError if the library "sm" cannot be
        // loaded.
        System.loadLibrary("sm");
    }
}

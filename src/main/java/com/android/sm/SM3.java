package com.android.sm;

/**
 * ClassName: SM3
 * Function: SM3算法
 */
public class SM3 {

    /** 
     * default constructor
     */
    public SM3() {
    }

    /**
     * access modifier:native
     * function:SM3 process
     */
    public native void sm3Init();
    /**
     * access modifier:native
     * function:SM3 process
     */
    public native void sm3Update(String input,int inlen);
    /**
     * access modifier:native
     * function:SM3 process
     */
    public native String sm3Final();

    /**
     * access modifier:native
     * function:SM3 process
     */
    public native String sm3(String input,int ilen);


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
     * function: 调用jni库
     */
    static {
        // Any use of the native SM3 methods needs the "sm" library loaded by this static block
        // first.
        System.loadLibrary("sm");
    }
}

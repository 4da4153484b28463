/*
 * Holds an elliptic-curve public key as two coordinate strings.
 */
package com.android.sm;

public class EcPoint {

    public String Px;   //公钥Px
    public String Py;   //公钥Py
}

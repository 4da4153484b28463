/*
 * Runs an SM2 sign-then-verify round trip at startup. It signs a fixed message under an ID with
 * the native signer, checks the signature through SM against a fixed digest and public key, and
 * shows the outcome in a TextView.
 */
package com.android.sm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class Main extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SM2 sm2 = new SM2();
        SM sm = new SM();
        int iret = 0;

        String result = "";
        String ID = "ALICE123@YAHOO.COM";
        String Message = "message digest";
        String prikey = "YOUR_SM2_PRIVATE_KEY_HEX"; //私钥Da
        String digest = "D5883CFA5E15613AA313BD14852618539592F20646B2CE0C92EA0C72DB80501D";

        // t1 and t2 bracket only the signing call, so the first logged difference is its time in
        // milliseconds.
        long t1 = System.currentTimeMillis();

        result = sm2.sm2SignMessageWithID(ID, Message, prikey);
        Log.e("SM3", "plain:" + result);

        long t2 = System.currentTimeMillis();
        Log.e("SM3", "End:  " + t2 + "  " + (t2 - t1));

        iret = sm.Sm2_Verify("EA97331D8DC621C79EC11A1F5567D2A32123B4B51C824209D46D1735D71C8B2D", //公钥Px
                "318717C41A1B5CE5AA032AC17995CCDB9800DD5B2433B631DD09920BD2AA80B1", //公钥Py
                digest,
                result);

        // Only a return of 1 counts as success; any other value shows the failure text.
        if (iret == 1) {
            result = "VERIFY\ufffd\ufffdSUCC!";
        } else {
            result = "VERIFY FAIL!";
        }

        // t1 is reused here, so the second logged difference (t1 - t2) times the verification
        // step.
        t1 = System.currentTimeMillis();
        Log.e("SM3", "End:  " + t1 + "  " + (t1 - t2));

        TextView tv = new TextView(this);
        tv.setText(result);
        setContentView(tv);
    }

}

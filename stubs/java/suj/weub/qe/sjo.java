/* Plain stand-in for obfuscated outside code that the splash calls once; it does nothing. */
package suj.weub.qe;

import android.content.Context;

public class sjo {
    public static void sw(Context context) {
    }
}

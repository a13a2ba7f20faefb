// Stand-in for FastBle's (com.clj.fastble) BleLog: debug logging, on when isPrint is set.
package com.clj.fastble.utils;

import android.util.Log;

public class BleLog {
    public static boolean isPrint = false;

    public static void d(String msg) {
        if (isPrint) Log.d("FastBle", msg);
    }
}

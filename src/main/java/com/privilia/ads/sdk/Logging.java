/*
 * Logs a throwable at error or warning level, using its string form as the message.
 */
package com.privilia.ads.sdk;

import android.util.Log;

final class Logging {

    private Logging() {}

    static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    static void w(String tag, Throwable t) {
        Log.w(tag, String.valueOf(t), t);
    }

}

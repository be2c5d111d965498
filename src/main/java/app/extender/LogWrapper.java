/*
 * Writes a tagged message to the Android debug log through Log.d.
 */
package app.extender;

import android.util.Log;

public abstract class LogWrapper {
    public static int logDebug(String tag, String msg) {
        return Log.d(tag, msg);
    }
}

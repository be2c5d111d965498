/*
 * Both methods write to the Android debug log and return the byte count Log.d reports.
 */
package app.extender;

import android.util.Log;

public abstract class LogHelper {
  public static int logMessage(String tag, String msg) {
    return Log.d(tag, msg);
  }

  public static int logDebug(String tag, String msg) {
    return Log.d(tag, msg);
  }
}

/*
 * On each broadcast, reads the active network from ConnectivityManager and tells the engine
 * whether it is connected and whether it is Wi-Fi.
 */
package app.extender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    boolean connected = false;
    boolean isWifi = false;

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // With no active network both flags stay false, so the engine still hears about going offline.
    if (ni != null) {
      connected = ni.isConnected();
      if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        isWifi = true;
      }
    }

    ExtenderEngine.getInstance().updateNetworkState(connected, isWifi);
  }
}

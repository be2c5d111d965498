/*
 * Returns a new WifiNetworkSpecifier.Builder; the NewApi suppression only silences lint, so
 * callers must check the API level.
 */
package app.extender;

import android.annotation.SuppressLint;
import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory
{
  @SuppressLint("NewApi")
  public static WifiNetworkSpecifier.Builder newBuilder() {
    return new WifiNetworkSpecifier.Builder();
  }
}

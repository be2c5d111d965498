/*
 * Hands out a fresh, empty WifiNetworkSuggestion builder on every call.
 */
package app.wizard;

import android.net.wifi.WifiNetworkSuggestion;

public abstract class WifiSuggestionFactory {
    public static WifiNetworkSuggestion.Builder createBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}

package util;

import android.content.Context;

import com.teltario.aiextender.R;

import app.extender.QisController;
import app.extender.WifiStringUtils;

/**
 * Checks of the device settings screen's fields. Each hint check returns the text to show under the
 * field, or "" when the value is valid.
 */
public abstract class FieldValidator {
    /** The shortest login name; WifiStringUtils.isValidIdentifier needs two characters as well. */
    private static final int MIN_USERNAME_LENGTH = 2;
    /** The shortest login password, as the setup wizard's login password check (5 to 16). */
    private static final int MIN_PASSWORD_LENGTH = 5;

    /** Login name: 2 to maxLen characters, a letter or digit first, then letters, digits, '-' or '_'. */
    public static String usernameHint(Context context, String username, int maxLen) {
        if (username.length() < MIN_USERNAME_LENGTH || username.length() > maxLen) {
            return lengthHint(context, MIN_USERNAME_LENGTH, maxLen);
        }
        if (!WifiStringUtils.isValidIdentifier(username)) {
            return context.getString(R.string.wifi_invalid);
        }
        return "";
    }

    /** Login password: minPasswordLength(territoryCode) to maxLen printable ASCII characters without space, not the login name. */
    public static String passwordHint(Context context, String password, String username, int maxLen, String territoryCode) {
        int minLen = minPasswordLength(territoryCode);
        if (password.length() < minLen || password.length() > maxLen) {
            return lengthHint(context, minLen, maxLen);
        }
        if (!WifiStringUtils.isPrintableAscii(password)) {
            return context.getString(R.string.wifi_invalid);
        }
        if (password.equals(username)) {
            return context.getString(R.string.password_same_as_username);
        }
        return "";
    }

    /** The shortest login password for the device's territory; the code knows no territory of its own rule. */
    public static int minPasswordLength(String territoryCode) {
        return MIN_PASSWORD_LENGTH;
    }

    /**
     * Wi-Fi key of a band or parent network: none (an open network has no key, and the screen hides
     * its field), or a WPA key as QisController checks it.
     */
    public static boolean isValidWifiKey(String key) {
        return key.isEmpty() || QisController.getInstance().isValidWpaKey(key);
    }

    // ai_length_hint carries the placeholders "%1$@" and "%2$@", replaced as literal text (as the screen does).
    private static String lengthHint(Context context, int minLen, int maxLen) {
        return context.getString(R.string.ai_length_hint)
                .replace("%1$@", Integer.toString(minLen))
                .replace("%2$@", Integer.toString(maxLen));
    }
}

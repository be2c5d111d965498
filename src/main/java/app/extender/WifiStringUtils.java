/*
 * Checks Wi-Fi strings against regular expressions (printable ASCII, identifiers, SSIDs,
 * passwords, MAC addresses), loosely compares two MACs for access points sharing an SSID, and
 * URL-decodes text. isValidPassword relies on isPrintableAscii, and macFuzzyMatch relies on
 * isMacAddress.
 */
package app.extender;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class WifiStringUtils {
    public static boolean isPrintableAscii(String text) {
        // [!-~] spans the visible ASCII characters, so a space fails while an empty string
        // matches.
        Pattern pattern = Pattern.compile("^[!-~]*$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    //  MUST only simple numbers, English letters and some characters `-_`
    public static boolean isValidIdentifier(String text) {
        // At least two characters are needed, the first a letter or digit, so "a" fails and "a-1"
        // passes.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9\\-\\_]+$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * Non-guest SSIDs must also be printable ASCII including space; guest SSIDs skip that check,
     * e.g. "Café" passes only as guest.
     */
    public static boolean isValidSsid(String ssidString, boolean isGuest) {
        if(ssidString.length() == 0 || ssidString.length() > 32)
            return false;

        Pattern pattern = Pattern.compile("^[ ]*$");
        Matcher matcher = pattern.matcher(ssidString);
        if (matcher.matches())
            return false;
        if(!isGuest) {
            pattern = Pattern.compile("^[ -~]*$");
            matcher = pattern.matcher(ssidString);
            return matcher.matches();
        }
        return true;
    }

    public static boolean isValidPassword(String password){
        if (!password.matches(".*[A-Za-z].*"))
            return false;
        if (!password.matches(".*[\\!\\\"\\#\\$\\%\\&\\'\\(\\)\\*\\+\\,\\-\\.\\/\\:\\;\\<\\=\\>\\?\\@\\[\\\\\\]\\^\\_\\`\\{\\|\\}\\~].*"))
            return false;
        if (!password.matches(".*[0-9].*"))
            return false;
        // The lookahead rejects any character repeated back to back, e.g. "aab1!" fails on "aa"
        // while "ab1!a" passes.
        if (password.matches("^(?=.*(.)\\1).*"))
            return false;
        if (!isPrintableAscii(password))
            return false;
        return true;
    }

    public static boolean isMacAddress(String macAddress) {
        // Each separator is chosen independently, so mixed forms like "aa:bb-cc:dd:ee:ff" also
        // match.
        Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        Matcher matcher = pattern.matcher(macAddress);
        return matcher.matches();
    }

    public static boolean macFuzzyMatch(String mac1, String mac2, String ssid) {
        int length = 17;
        LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID");

        if(mac1 == null || mac2 == null)
            return false;

        if(!isMacAddress(mac1)) {
            return false;
        }

        if(!isMacAddress(mac2)) {
            return false;
        }

        if( mac1.equalsIgnoreCase(mac2) ) {
            LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID OK Equal");
            return true;
        }

        if(ssid == null)
            return false;

        // strip band suffixes and vendor prefixes; a remaining two-character suffix replaces the last MAC octet
        ssid = ssid.replace("_2G", "");
        // Longer patterns go before their shorter prefixes, e.g. "_5G-1" before "_5G", so no "-1"
        // remains; replace() removes matches anywhere, not only at the end.
        ssid = ssid.replace("_5G-1", "");
        ssid = ssid.replace("_5G-2", "");
        ssid = ssid.replace("_5G", "");
        ssid = ssid.replace("ASUS_RP_", "");
        ssid = ssid.replace("ASUS_", "");
        ssid = ssid.replace("ASUS", "");

        // E.g. SSID "AB_2G" strips to "AB", so both MACs end in ":AB" and their original last
        // octets no longer matter.
        if(ssid.length() == 2) {
            mac1 = mac1.substring(0, length - 2) + ssid;
            mac2 = mac2.substring(0, length - 2) + ssid;
        }

        // Characters 2 to 15 drop the first octet and the final hex digit, e.g.
        // "10:22:33:44:55:60" and "12:22:33:44:55:6F" both give "XX:22:33:44:55:6X" and match;
        // separators still have to agree.
        String target1 = mac1.substring(2, length - 1);
        String target2 = mac2.substring(2, length - 1);
        target1 = "XX" + target1 + "X";
        target2 = "XX" + target2 + "X";

        LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID mac1 = " + mac1);
        LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID mac2 = " + mac2);
        LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID fuzzyMac1 = " + target1);
        LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID fuzzyMac2 = " + target2);

        if( target1.equalsIgnoreCase(target2) ) {
            LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID true");
            return true;
        }
        LogHelper.logMessage("ASStringTool", "macFuzzyComparisonWithSameSSID false");
        return false;
    }

    /**
     * Decodes %XX escapes and '+' as UTF-8; if decoding throws, the message is logged and the
     * input returned unchanged.
     */
    public static String decodeUrl(String urlStr) {
        try {
            urlStr = URLDecoder.decode(urlStr, "UTF-8");
        }
        catch(Exception excep) {
            LogHelper.logMessage("ASStringTool", excep.getMessage());
        }
        return urlStr;
    }
}

/*
 * Shared lookup tables and a settings name for the network tool, held in static fields that are
 * filled once when the class loads. One map turns a Wi-Fi frequency in MHz, written as a decimal
 * string, into a band and channel label. Another turns a TCP port number string into a short
 * service name and a description. Callers must look up with string keys, because an Integer key
 * never equals a String key in a HashMap and so finds nothing.
 */
package app.nettool;

import java.util.HashMap;
import java.util.Map;

public abstract class NetConstants {
    /**
     * Not final, so a reassignment anywhere changes the name for every later reader.
     */
    public static String prefsName = "asus_networktool_preferences";

    /**
     * Where the MAC vendor lookups go. Not final, so a run can point it at this machine.
     */
    public static String vendorLookupUrl = "http://api.macvendors.com/";

    /**
     * Raw map keyed by frequency in MHz as a string; the 2.4 GHz channels sit 5 MHz apart from
     * 2412 up to 2472, with channel 14 alone at 2484. For example, a reading of 2437 becomes the
     * key "2437" and yields "2.4GHz Ch06"; a frequency not listed returns null.
     */
    public static final Map channelByFrequency;

    static {
        channelByFrequency = new HashMap();

        channelByFrequency.put("2412", "2.4GHz Ch01");
        channelByFrequency.put("2417", "2.4GHz Ch02");
        channelByFrequency.put("2422", "2.4GHz Ch03");
        channelByFrequency.put("2427", "2.4GHz Ch04");
        channelByFrequency.put("2432", "2.4GHz Ch05");
        channelByFrequency.put("2437", "2.4GHz Ch06");
        channelByFrequency.put("2442", "2.4GHz Ch07");
        channelByFrequency.put("2447", "2.4GHz Ch08");
        channelByFrequency.put("2452", "2.4GHz Ch09");
        channelByFrequency.put("2457", "2.4GHz Ch10");
        channelByFrequency.put("2462", "2.4GHz Ch11");
        channelByFrequency.put("2467", "2.4GHz Ch12");
        channelByFrequency.put("2472", "2.4GHz Ch13");
        channelByFrequency.put("2484", "2.4GHz Ch14");

        // Each 5 GHz channel number equals (MHz - 5000) / 5, so 5180 gives 36 and 5745 gives 149.
        channelByFrequency.put("5180", "5GHz Ch36");
        channelByFrequency.put("5200", "5GHz Ch40");
        channelByFrequency.put("5220", "5GHz Ch44");
        channelByFrequency.put("5240", "5GHz Ch48");
        channelByFrequency.put("5260", "5GHz Ch52");
        channelByFrequency.put("5280", "5GHz Ch56");
        channelByFrequency.put("5300", "5GHz Ch60");
        channelByFrequency.put("5320", "5GHz Ch64");

        channelByFrequency.put("5500", "5GHz Ch100");
        channelByFrequency.put("5520", "5GHz Ch104");
        channelByFrequency.put("5540", "5GHz Ch108");
        channelByFrequency.put("5560", "5GHz Ch112");
        channelByFrequency.put("5580", "5GHz Ch116");
        channelByFrequency.put("5600", "5GHz Ch120");
        channelByFrequency.put("5620", "5GHz Ch124");
        channelByFrequency.put("5640", "5GHz Ch128");
        channelByFrequency.put("5660", "5GHz Ch132");
        channelByFrequency.put("5680", "5GHz Ch136");
        channelByFrequency.put("5700", "5GHz Ch140");
        channelByFrequency.put("5745", "5GHz Ch149");
        channelByFrequency.put("5765", "5GHz Ch153");
        channelByFrequency.put("5785", "5GHz Ch157");
        channelByFrequency.put("5805", "5GHz Ch161");
        channelByFrequency.put("5825", "5GHz Ch165");
    }

    /**
     * Each value holds a short name and a description joined by one comma, e.g. key "22" gives
     * "ssh,SSH Secure Shell"; a port not listed returns null.
     */
    public static final Map serviceByPort = new HashMap();
    static {
        serviceByPort.put("21","ftp,File Transfer Protocol");
        serviceByPort.put("22","ssh,SSH Secure Shell");
        serviceByPort.put("23","telnet,Telnet Protocol");
        serviceByPort.put("53","domain,Domain Name Server");
        serviceByPort.put("80","http,World Wide Web HTTP");

        serviceByPort.put("139","netbios,NETBIOS Session Service");
        serviceByPort.put("443","https,Secure World Wide Web HTTP(SSL)");
        serviceByPort.put("445","microsoft-ds,SMB directly over IP");

        serviceByPort.put("515","Line Printer Daemon,print service");
        serviceByPort.put("548","afp,AFP over TCP");
        serviceByPort.put("9100","jetdirect,HP JetDirect card");
    }
}

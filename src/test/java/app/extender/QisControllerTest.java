/*
 * Tests QisController, a shared singleton, under Robolectric. The scan test powers on
 * ExtenderEngine first, since the engine installs the model table whose ssidPrefix values the scan
 * results are built from, and powers it off in finally. The field test calls the checks of
 * QisController and WifiStringUtils directly with boundary values.
 */
package app.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;

import com.teltario.aiextender.HostWifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;

/** The wizard controller's rules: which scanned networks are extenders to set up, and the checks of the fields. */
@RunWith(RobolectricTestRunner.class)
public class QisControllerTest {
    private final QisController qis = QisController.getInstance();

    @Test
    public void scanResultsMatchTheModelTableThatTheEngineInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostWifi.connect();
        ExtenderEngine.resetInstance().powerOn(app);
        try {
            String vendor = QisController.DeviceModels.modelAsus.ssidPrefix;
            String ac51 = QisController.DeviceModels.modelRpAc51.ssidPrefix;
            String wmp = QisController.DeviceModels.modelWmpN12.ssidPrefix;
            // Six networks: three open ones of listed models, a secured 5 GHz one of a listed
            // model, an open one named with the vendor prefix plus "_1A", and the phone's own
            // network.
            ArrayList<ScanResult> seen = new ArrayList<>(Arrays.asList(
                    ShadowScanResult.newInstance(ac51 + "_2G", "02:00:00:00:40:01", "[ESS]", -70, 2412),
                    ShadowScanResult.newInstance(vendor + "_RP-VX10_2G", "02:00:00:00:40:02", "[ESS]", -40, 2412),
                    ShadowScanResult.newInstance(wmp, "02:00:00:00:40:03", "[ESS]", -60, 2412),
                    ShadowScanResult.newInstance(ac51 + "_5G", "02:00:00:00:40:04", "[WPA2-PSK-CCMP][ESS]", -50, 5180),
                    ShadowScanResult.newInstance(vendor + "_1A", "02:00:00:00:40:05", "[ESS]", -30, 2412),
                    ShadowScanResult.newInstance(HostWifi.SSID, HostWifi.BSSID, "[WPA2-PSK-CCMP][ESS]", -20, 2437)));
            // Three are kept, ordered by signal with the strongest first: the RP-VX10 one at -40,
            // the WMP one at -60, then AC51 2G at -70. The secured 5 GHz network, the "_1A" one
            // and the phone's network are left out.
            assertTrue(qis.refreshUnconfiguredDevices(app, seen));
            assertEquals(3, qis.unconfiguredDevices.size());
            assertEquals(vendor + "_RP-VX10_2G", device(0).ssid);
            // The vendor-prefixed SSID naming RP-VX10 maps to modelAsusRp, not to the vendor's own
            // modelAsus entry.
            assertSame(QisController.DeviceModels.modelAsusRp, device(0).deviceModel);
            assertSame(QisController.DeviceModels.modelWmpN12, device(1).deviceModel);
            assertEquals(ac51 + "_2G", device(2).ssid);
            assertEquals(-70, device(2).level);
            assertSame(QisController.DeviceModels.modelRpAc51, device(2).deviceModel);

            // a secured network of a listed model counts only when it is the one the phone is on
            seen.add(ShadowScanResult.newInstance(ac51 + "_5G", HostWifi.BSSID, "[WPA2-PSK-CCMP][ESS]", -55, 5180));
            // Same SSID as the rejected 5 GHz network, but with the phone's BSSID. At -55 it sorts
            // between -40 and -60, hence index 1.
            qis.refreshUnconfiguredDevices(app, seen);
            assertEquals(4, qis.unconfiguredDevices.size());
            assertEquals(HostWifi.BSSID, device(1).bssid);
        } finally {
            ExtenderEngine.getInstance().powerOff();
        }
    }

    @Test
    public void fieldChecks() {
        // 64 characters of hex, the last block in upper case, so slices give valid hex of any
        // length up to 64.
        String hex64 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF";
        assertTrue(WifiStringUtils.isValidSsid("Home Net", false));
        assertFalse(WifiStringUtils.isValidSsid("", false));
        assertFalse(WifiStringUtils.isValidSsid("   ", false));
        // An SSID of 33 characters fails. "Café" passes only with the second argument true.
        assertFalse(WifiStringUtils.isValidSsid(hex64.substring(0, 33), false));
        assertFalse(WifiStringUtils.isValidSsid("Café", false));
        assertTrue(WifiStringUtils.isValidSsid("Café", true));

        // WPA key: 8 to 63 characters without spaces, or 64 hex digits. The 63-character hex slice
        // passes, while 64 characters with 'g' in them and 65 characters both fail.
        assertTrue(qis.isValidWpaKey("12345678"));
        assertFalse(qis.isValidWpaKey("1234567"));
        assertFalse(qis.isValidWpaKey("with space"));
        assertTrue(qis.isValidWpaKey(hex64.substring(1)));
        assertTrue(qis.isValidWpaKey(hex64));
        assertFalse(qis.isValidWpaKey(hex64.replace('0', 'g')));
        assertFalse(qis.isValidWpaKey(hex64 + "0"));

        // WEP key: 5 characters pass and 4 fail, 16 hex characters pass and 17 fail, and a space
        // fails.
        assertTrue(qis.isValidWepKey("abcde"));
        assertFalse(qis.isValidWepKey("abcd"));
        assertTrue(qis.isValidWepKey(hex64.substring(0, 16)));
        assertFalse(qis.isValidWepKey(hex64.substring(0, 17)));
        assertFalse(qis.isValidWepKey("ab cde"));

        // Router name: 2 to 20 characters with no leading '-' and no space; '_' and '-' are
        // allowed after the first character.
        assertTrue(qis.isValidRouterName("a_b-c"));
        assertFalse(qis.isValidRouterName("o"));
        assertFalse(qis.isValidRouterName("-owner"));
        assertFalse(qis.isValidRouterName("own er"));
        assertTrue(qis.isValidRouterName(hex64.substring(0, 20)));
        assertFalse(qis.isValidRouterName(hex64.substring(0, 21)));

        // QisController has its own weak-password check, tested here apart from ExtenderEngine's
        // with longer cases.
        for (String weak : new String[] {"", null, "12345678", "87654321", "lkjhg", "qwertyuiop", "password", "aaaaaaaa"}) {
            assertTrue(weak, qis.isWeakPassword(weak));
        }
        assertFalse(qis.isWeakPassword("Owner-pass-7"));
    }

    /**
     * unconfiguredDevices holds ScanResult2 entries, so the cast gives access to ssid, bssid,
     * level and deviceModel.
     */
    private ScanResult2 device(int index) {
        return (ScanResult2) qis.unconfiguredDevices.get(index);
    }
}

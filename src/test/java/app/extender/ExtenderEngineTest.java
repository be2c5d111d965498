/*
 * Robolectric tests of ExtenderEngine, each on a new instance: setup connects the phone's Wi-Fi,
 * waits on DUTUtil discovery, resets the engine and powers it on, and teardown powers it off.
 * Tests fill engine.devices directly and run discovery through discoverDevicesAsync, polling
 * discoverState until 2. They then read the list, the device fields and the shared preferences.
 */
package app.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltario.aiextender.HostWifi;
import com.valvibex.DUTUtil.DUTUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The engine rules the home screen rests on: weak passwords, discovery order, the saved device list. */
@RunWith(RobolectricTestRunner.class)
public class ExtenderEngineTest {
    private Context context;
    private ExtenderEngine engine;

    @Before
    public void powerOn() throws Exception {
        HostWifi.connect();
        context = RuntimeEnvironment.getApplication();
        // waits while the stand-in restarts after another test
        DUTUtil.deviceDiscover(20000, new ArrayList());
        // Reset before powerOn, so each test starts from a new engine rather than the singleton a
        // previous test left.
        engine = ExtenderEngine.resetInstance();
        engine.powerOn(context);
    }

    @After
    public void powerOff() {
        // The saved-devices test relies on powerOff also writing engine.devices to preferences.
        engine.powerOff();
    }

    @Test
    public void weakPasswords() {
        // Null, empty, alphabet or keyboard runs in either direction, common words and a single
        // repeated character must all count as weak.
        String[] weak = {null, "", "abc", "cba", "7654", "rty", "lkjh", "password", "admin", "aaaa"};
        for (String password : weak) {
            assertTrue(password, engine.isWeakPassword(password));
        }
        // "Password" passing while "password" fails shows the word check is case-sensitive; "ab12"
        // and "aab" are short but must still count as strong.
        String[] strong = {"Password", "xk9#Lm2q", "ab12", "aab"};
        for (String password : strong) {
            assertFalse(password, engine.isWeakPassword(password));
        }
    }

    @Test
    public void discoveryPutsOnlineDevicesFirstThenOrdersByAddress() throws Exception {
        engine.devices.add(savedDevice("02:00:00:00:00:03", 192, 168, 1, 2));
        engine.devices.add(savedDevice("02:00:00:00:00:02", 10, 0, 0, 9));
        engine.devices.add(savedDevice("02:00:00:00:00:01", 10, 0, 0, 5));

        discover(engine);

        assertEquals(4, engine.devices.size());
        RouterDevice extender = engine.devices.get(0);
        assertEquals("RP-VX10", extender.productId);
        assertEquals("Repeater", extender.type);
        assertEquals("Online", extender.status);
        assertEquals("127.0.0.1", extender.hostString);
        String[] offline = {"02:00:00:00:00:01", "02:00:00:00:00:02", "02:00:00:00:00:03"};
        for (int i = 0; i < offline.length; i++) {
            RouterDevice device = engine.devices.get(i + 1);
            assertEquals(offline[i], device.macAddress);
            assertEquals("Offline", device.status);
            assertEquals("Disconnected", device.connectionState);
            // The last operationLog entry of each device not found must be a TimestampedRecord
            // with state 2.
            assertEquals(2, ((TimestampedRecord) device.operationLog.get(device.operationLog.size() - 1)).state);
        }
    }

    @Test
    public void discoveryAskedTwiceAtOnceRunsOnce() throws Exception {
        // The first session starts discovery and the second arrives while it runs. The second's
        // status staying 0 and a single device in the list show the search ran once.
        ExtenderSession second = new ExtenderSession();
        engine.discoverDevicesAsync(new ExtenderSession());
        engine.discoverDevicesAsync(second);
        // Polls at most 200 times 100 ms, 20 s, for discoverState 2, the finished state.
        for (int i = 0; i < 200 && engine.discoverState != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, second.status);
        assertEquals(1, engine.devices.size());
    }

    @Test
    public void savedDevicesLoadOnNextPowerOnExceptUnconfiguredOnes() throws Exception {
        RouterDevice device = savedDevice("02:00:00:00:00:07", 192, 168, 1, 7);
        device.name = "RP-VX10";
        device.type = "Repeater";
        device.nickname = "My RP-VX10";
        device.username = "admin";
        device.password = "s3cret-pass";
        device.ssid = "HomeNetwork";
        engine.devices.add(device);
        RouterDevice fresh = savedDevice("02:00:00:00:00:08", 192, 168, 1, 8);
        // A webdavIsNotDefault of "0" keeps this device in memory, but powerOff leaves it out of
        // the saved list.
        fresh.webdavIsNotDefault = "0";
        engine.devices.add(fresh);
        engine.powerOff();

        // powerOff writes a JSON object under key "devices" in the "MainActivity" preferences
        // file, its "devices" array holding one object per saved device.
        JSONObject saved = new JSONObject(context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("devices", ""));
        JSONArray list = saved.getJSONArray("devices");
        assertEquals(1, list.length());
        assertEquals("192.168.1.7", list.getJSONObject(0).getString("hostString"));

        // A new engine instance, so anything powerOn loads can only come from preferences.
        engine = ExtenderEngine.resetInstance();
        engine.powerOn(context);
        assertEquals(1, engine.devices.size());
        RouterDevice loaded = engine.devices.get(0);
        assertEquals("02:00:00:00:00:07", loaded.macAddress);
        assertEquals("RP-VX10", loaded.name);
        // == compares references, so this holds only when loading yields the same interned String
        // object as the literal, not merely equal text.
        assertTrue(loaded.type == "Repeater");
        assertEquals("My RP-VX10", loaded.nickname);
        assertEquals("admin", loaded.username);
        assertEquals("s3cret-pass", loaded.password);
        assertEquals("HomeNetwork", loaded.ssid);
        assertEquals("192.168.1.7", loaded.host);
        assertEquals(80, loaded.port);
        assertEquals(HostWifi.address(192, 168, 1, 7), loaded.ipAddress);
        // Status comes back empty rather than the "Online" set before saving, and the connection
        // state comes back as Disconnected.
        assertEquals("", loaded.status);
        assertEquals("Disconnected", loaded.connectionState);
    }

    private static RouterDevice savedDevice(String mac, int a, int b, int c, int d) {
        RouterDevice device = new RouterDevice();
        device.macAddress = mac;
        device.status = "Online";
        device.connectionState = "Disconnected";
        device.hostString = device.host = a + "." + b + "." + c + "." + d;
        // The mask keeps the low 32 bits, so an address with its top bit set is stored as a
        // non-negative value.
        device.ipAddress = HostWifi.address(a, b, c, d) & 0xffffffffL;
        device.hostPort = device.port = 80;
        device.hostProtocol = "http";
        device.type = "Router";
        return device;
    }

    /** Runs one discovery and waits for it to end. */
    static void discover(ExtenderEngine engine) throws InterruptedException {
        // Each call gets its own session, and 200 polls of 100 ms give discovery 20 s. The final
        // assert fails the test on timeout instead of letting it read a half-filled list.
        engine.discoverDevicesAsync(new ExtenderSession());
        for (int i = 0; i < 200 && engine.discoverState != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, engine.discoverState);
    }
}

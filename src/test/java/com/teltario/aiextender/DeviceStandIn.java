package com.teltario.aiextender;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.extender.ExtenderEngine;
import app.extender.ExtenderSession;
import app.extender.RouterDevice;

import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUTUtilInteger;

/**
 * The engine as MainActivity powers it (powerOn, then discoverDevicesAsync) finding the device stand-in, and the
 * login the app holds for it after setup (admin/admin, the stand-in's factory login), signed in on its worker.
 */
final class DeviceStandIn {
    static final String USERNAME = "admin";
    static final String PASSWORD = "admin";

    private DeviceStandIn() {
    }

    static RouterDevice discover() throws Exception {
        HostWifi.connect();
        ExtenderEngine engine = ExtenderEngine.resetInstance();
        engine.powerOn(RuntimeEnvironment.getApplication());
        ExtenderSession discovery = new ExtenderSession();
        engine.discoverDevicesAsync(discovery);
        await(() -> discovery.status == 2, 30);
        RouterDevice device = engine.devices.get(0);
        signIn(device);
        return device;
    }

    /** The login the app holds for the extender after setup, signed in on the device's worker. */
    static void signIn(RouterDevice device) throws Exception {
        device.username = USERNAME;
        device.password = PASSWORD;
        ExtenderSession signIn = new ExtenderSession();
        device.signInInThread(signIn);
        await(() -> signIn.status == 2, 30);
        if (!"Connected".equals(device.connectionState)) {
            throw new AssertionError("sign-in failed: " + signIn.params);
        }
        idle(Duration.ofMillis(200));
    }

    /** The extender as the setup wizard leaves it (set up), told to the stand-in through the library. */
    static void setUp() {
        DUTUtil dut = new DUTUtil();
        dut.init("");
        dut.hostAddress("127.0.0.1", 80, 0);
        if (dut.authorization(USERNAME, PASSWORD, new DUTUtilInteger(0), "") != 0 || dut.RT_enableXSetting() != 0) {
            throw new AssertionError("the stand-in refused the setup");
        }
    }

    /** Waits in real time (background threads) until the condition holds, the main looper's clock going along. */
    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}

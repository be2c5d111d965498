/*
 * Runs the WPS setup screen under Robolectric through a full 90 s run and checks the result page,
 * once with a BSSID that discovery finds and once with one it does not. Each test discovers a
 * device first, starts the activity with a BSSID and a model name, taps the first grid entry, then
 * steps the clock with a paused choreographer so the progress animation and timers advance only as
 * the test moves them. The engine's rediscovery runs on its own thread in real time, so runWps
 * waits on ExtenderEngine's discoverState between clock steps.
 */
package com.teltario.aiextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import app.extender.ExtenderEngine;
import app.extender.RouterDevice;

@RunWith(RobolectricTestRunner.class)
public class WPSSetupTest {
    @Test
    public void succeedsWhenDiscoveryFindsTheBssid() throws Exception {
        RouterDevice device = DeviceStandIn.discover();
        // The BSSID extra is the discovered device's MAC in lower case; the grid must still list
        // exactly one entry, labelled with that device's name.
        WPSSetupActivity activity = start(device.macAddress.toLowerCase());
        GridView grid = activity.findViewById(R.id.deviceList);
        assertEquals(1, grid.getCount());
        TextView label = grid.getAdapter().getView(0, null, grid).findViewById(R.id.txtTitle);
        assertEquals(device.name, label.getText().toString());

        runWps(activity, grid);
        assertResult(activity, R.drawable.asus_trans_success_icon, "OK", View.GONE);
        ((Button) activity.findViewById(R.id.btnReTry)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failsWhenNoDeviceHasTheBssidAndTriesAgain() throws Exception {
        DeviceStandIn.discover();
        // No discovered device has this address, yet the grid must still hold an entry, since
        // runWps taps item 0 and expects page 1.
        WPSSetupActivity activity = start("02:00:00:00:99:99");
        ViewFlipper flipper = activity.findViewById(R.id.wpsSetupFlipper);
        // The manual button shows page 1, so the test puts page 0 back by hand before runWps taps
        // the device list.
        activity.findViewById(R.id.btnManual).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        flipper.setDisplayedChild(0);

        runWps(activity, activity.findViewById(R.id.deviceList));
        assertResult(activity, R.drawable.asus_trans_failure_icon, "Try again", View.VISIBLE);
        ((Button) activity.findViewById(R.id.btnReTry)).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    private static WPSSetupActivity start(String bssid) {
        // animation frames only as the clock is moved, so that the 90 s bar takes 90 s of it
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WPSSetupActivity.class);
        intent.putExtra("BSSID", bssid);
        intent.putExtra("modelName", "RT-AX58U");
        return Robolectric.buildActivity(WPSSetupActivity.class, intent).setup().get();
    }

    /** Taps the first device, then lets the 90 s run: rediscovery at 60 s (real time on its thread), the result at 90 s. */
    private static void runWps(WPSSetupActivity activity, GridView grid) throws Exception {
        ViewFlipper flipper = activity.findViewById(R.id.wpsSetupFlipper);
        // Tapping item 0 must bring up page 1, the progress page.
        grid.performItemClick(null, 0, 0);
        assertEquals(1, flipper.getDisplayedChild());
        ExtenderEngine engine = ExtenderEngine.getInstance();
        // 61 s of 100 ms steps moves the clock just past the 60 s rediscovery point.
        frames(61);
        // Rediscovery runs on its own thread: state 1 while it starts, state 2 once it is done,
        // each with its own wait bound.
        DeviceStandIn.await(() -> engine.discoverState == 1, 10);
        DeviceStandIn.await(() -> engine.discoverState == 2, 30);
        Thread.sleep(200);
        assertEquals(1, flipper.getDisplayedChild());
        // 30 more seconds brings the clock to 91 s, past the 90 s end, when page 2 with the result
        // must show.
        frames(30);
        assertEquals(2, flipper.getDisplayedChild());
    }

    /** Moves the clock in frame steps: the paused choreographer draws one animation frame per step. */
    private static void frames(int seconds) {
        // Ten 100 ms steps per second, so frames(61) makes 610 steps.
        for (int i = 0; i < seconds * 10; i++) {
            DeviceStandIn.idle(Duration.ofMillis(100));
        }
    }

    private static void assertResult(WPSSetupActivity activity, int icon, String button, int closeVisibility) {
        ImageView result = activity.findViewById(R.id.resultIcon);
        // Checks which drawable resource the result icon was created from, not the drawable object
        // itself.
        assertEquals(icon, shadowOf(result.getDrawable()).getCreatedFromResId());
        assertEquals(button, ((Button) activity.findViewById(R.id.btnReTry)).getText().toString());
        // The close button and its layout share one visibility: GONE after success, VISIBLE after
        // failure.
        assertEquals(closeVisibility, activity.findViewById(R.id.btnClose).getVisibility());
        assertEquals(closeVisibility, activity.findViewById(R.id.wARLibCloseLayout).getVisibility());
    }
}

/*
 * Drives the network tool's drawer screen under Robolectric and checks the tools it hosts. It
 * covers the drawer's switching and remembered position, the overview's location and Wi-Fi text,
 * and the traffic chart read from a SQLite file written before launch. It also covers the SSID
 * filter dialog and its stored preferences, search, exit and the static IP form. Every test starts
 * through launch, which keeps the controller so close can end the screen afterwards. select opens
 * the drawer and taps a label. frames advances the main looper while drawing, so posted work and
 * the drawer's slide finish before assertions read the views.
 */
package com.teltario.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.teltario.aiextender.HostWifi;
import com.teltario.aiextender.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.nettool.PingFragment;
import app.nettool.PingFragment2;
import app.nettool.StaticIpFragment;
import app.nettool.TrafficChartFragment;
import app.nettool.WifiInfoFragment;
import app.nettool.WifiSignalFragment;

/** The drawer screen of the network tool, started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolMainActivityTest {

    /**
     * The Robolectric application: tests grant permissions, set location and Wi-Fi state, query
     * the package manager and write the traffic database through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each launch to the newest screen; close ends only that one.
     */
    private ActivityController<NetworkToolMainActivity> controller;

    @Before
    public void connect() throws Exception {
        // Runs before each test; the SSID and BSSID the overview must show are read from
        // HostWifi's constants.
        HostWifi.connect();
    }

    /** Ends the screen, and with it the chart's rescans, which else run on into the next tests. */
    @After
    public void close() {
        if (controller != null) {
            // Ends the screen in lifecycle order; controller stays null in a test that never
            // launched, hence the check.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void drawerOpensFirstSwitchesToolsWithTitleAndKeepsItsLabel() throws Exception {
        // A first start opens the drawer by itself, checked here before any tap.
        NetworkToolMainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        ListView labels = activity.findViewById(R.id.navigationDrawer);
        assertTrue(drawer.isDrawerOpen(labels));

        // Listed in drawer order, so index i is both the label position tapped and the tool
        // expected in the container.
        Class<?>[] tools = {WifiInfoFragment.class, WifiListFragment.class, WifiChartFragment.class,
                WifiSignalFragment.class, PingFragment.class, PingFragment2.class, TrafficChartFragment.class};
        for (int i = 0; i < tools.length; i++) {
            select(activity, i);
            assertFalse(drawer.isDrawerOpen(labels));
            // Each tap closes the drawer, puts the matching tool in the container and copies the
            // label text into the action bar title.
            assertEquals(tools[i], shown(activity).getClass());
            assertEquals(labels.getItemAtPosition(i), activity.getSupportActionBar().getTitle());
        }
        // Opening the drawer by hand is what the later fresh start remembers; position 2 is then
        // tapped so the checked row can be tested across recreation.
        drawer.openDrawer(labels);
        frames(activity);
        select(activity, 2);

        // recreate builds a new activity instance, so controller.get() is read again; its checked
        // drawer row must still be 2.
        controller.recreate();
        frames(controller.get());
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.navigationDrawer)).getCheckedItemPosition());

        // The user has opened it by hand once: a new start leaves it closed.
        activity = launch();
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(activity.findViewById(R.id.navigationDrawer)));
    }

    /** The geocoder's answer for any place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and returns one US-locale address, so the
         * overview's Country, City and PostalCode lines are fixed strings.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryName("Exampleland");
            address.setLocality("Sample City");
            address.setPostalCode("12345");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void overviewShowsServiceFailureLocationAndWifiDetails() throws Exception {
        // Location permission plus a last-known GPS fix let the overview show a place; 25.5 and
        // 121.25 print back exactly as the latitude and longitude lines expect, and the fix
        // carries the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.5);
        here.setLongitude(121.25);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        NetworkToolMainActivity activity = launch();
        select(activity, 0);
        TextView publicAddress = activity.findViewById(R.id.ip_address);
        // The public address is fetched off the main thread, so waitFor sleeps in real time
        // between looper runs until the text leaves its loading value.
        waitFor(activity, () -> !"Loading...".contentEquals(publicAddress.getText()));

        // No public address answer arrives in this test, so the field shows the failure text.
        assertEquals("No response!", publicAddress.getText().toString());
        String info = ((TextView) activity.findViewById(R.id.wifi_info)).getText().toString();
        for (String line : new String[] {"Country: Exampleland", "City: Sample City", "PostalCode: 12345", "latitude: 25.5",
                "longitude: 121.25", "SSID: " + HostWifi.SSID, "Internal IPAddress: 10.77.0.1", "MAC Address: 02:00:00:00:20:01",
                "Mask: 255.255.255.0", "Gateway: 127.0.0.1", "DNS Server 1: 127.0.0.1", "BSSID: " + HostWifi.BSSID,
                "Frequency: 2437 MHz", "Duration: 86400", "Server IPAddress: 127.0.0.1"}) {
            // Each expected line is matched with its trailing newline, so a value cannot pass as
            // the prefix of a longer one: "latitude: 25.5" alone would also match "latitude:
            // 25.55".
            assertTrue(line + " in " + info, info.contains(line + "\n"));
        }
        // The signal line heads the text and its value varies, so only its label is checked.
        assertTrue(info, info.startsWith("Signal strength: "));
    }

    @Test
    public void overviewLeftBeforeItsFetchEnds() throws Exception {
        // The fetch waits in the tasks' queue until the overview is left.
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocker keeps every later task, the
        // overview's fetch included, from starting until hold is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // An interrupt is ignored; the task just ends and lets the queue go on.
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        NetworkToolMainActivity activity = launch();
        select(activity, 0);
        select(activity, 1);
        // Queued after the fetch, so by serial order done counts down only once the fetch's
        // background work has run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        hold.countDown();
        // Bounded at 30 seconds so a stuck queue fails the test instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // frames delivers whatever the finished fetch posted to the main thread; the list tool
        // must still be shown afterwards.
        frames(activity);
        assertEquals(WifiListFragment.class, shown(activity).getClass());
    }

    @Test
    public void trafficChartShowsTopMacsAndTheChosenMacsTopApps() throws Exception {
        // Seconds, as in the timestamp column: now - 86400 is one day back, now - 8 * 86400 eight
        // days back.
        long now = System.currentTimeMillis() / 1000;
        // The file and its table exist before launch; the traffic tool reads these rows when it
        // opens.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getFilesDir(), "TrafficAnalyzer.db"), null);
        db.execSQL("CREATE TABLE traffic (mac TEXT, tx INTEGER, rx INTEGER, timestamp INTEGER, app_name TEXT)");
        // Six MACs, busiest first; the sixth would lead with its 8-day-old row, which is out of the window.
        for (int k = 0; k < 6; k++) {
            // MAC k gets (6 - k) * 1000 TX and 500 RX: MAC 0 totals 6500, MAC 4 2500 and MAC 5
            // 1500, sixth and so left off the top five.
            traffic(db, mac(k), (6 - k) * 1000, 500, now - 86400, "browser");
        }
        traffic(db, mac(5), 1000000, 0, now - 8 * 86400, "old");
        // MAC 1's apps: browser leads, then app1..app6 with falling totals; app5 and app6 are left out.
        for (int j = 1; j <= 6; j++) {
            // App j gets (7 - j) * 10 TX and j RX: app1 60 + 1 = 61 down to app6 10 + 6 = 16, all
            // below MAC 1's browser row of 5000 + 500 from the loop above.
            traffic(db, mac(1), (7 - j) * 10, j, now - 3600, "app" + j);
        }
        // Out of the window like MAC 5's old row, so its 1000000 bytes neither list "old" as an
        // app nor raise MAC 1's total.
        traffic(db, mac(1), 1000000, 0, now - 8 * 86400, "old");
        db.close();

        NetworkToolMainActivity activity = launch();
        select(activity, 6);
        // The tool's first sign is a toast; the test waits for any toast, checks it is the
        // database-update failure, and the charts are still drawn after it.
        waitFor(activity, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fail to update database!"));
        frames(activity);

        BarChart macChart = activity.findViewById(R.id.mac_chart);
        List<String> macs = new ArrayList<>();
        for (int k = 0; k < 5; k++) {
            macs.add(mac(k));
        }
        // One data set per MAC, so step 1 reads every bar: the five busiest MACs, busiest first.
        assertEquals(macs, labels(macChart, 1));
        // MAC 0's bar: 6000 TX plus 500 RX.
        assertEquals(6500f, macChart.getBarData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);

        ((Spinner) activity.findViewById(R.id.mac_spinner)).setSelection(1);
        frames(activity);
        BarChart appChart = activity.findViewById(R.id.app_chart);
        // Two data sets per app, TX and RX, so step 2 reads one label per app; browser leads and
        // app5 and app6 fall beyond fifth place.
        assertEquals(Arrays.asList("browser", "app1", "app2", "app3", "app4"), labels(appChart, 2));
        // Sets 2 and 3 are the second app's pair, app1: TX (7 - 1) * 10 = 60 and RX 1.
        BarDataSet tx = appChart.getBarData().getDataSetByIndex(2);
        BarDataSet rx = appChart.getBarData().getDataSetByIndex(3);
        assertEquals("TX", tx.getLabel());
        assertEquals(60f, tx.getEntryForIndex(0).getY(), 0f);
        assertEquals(1f, rx.getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void filterDialogStoresTheChosenSsidsAndTheListShowsOnlyThem() throws Exception {
        NetworkToolMainActivity activity = launch();
        select(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.actionFilter);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View choices = dialog.findViewById(R.id.filterContainer);
        // The dialog opens with the filter off and the SSID choices hidden; turning it on shows
        // them.
        assertTrue(((RadioButton) dialog.findViewById(R.id.disableFilterRadio)).isChecked());
        assertEquals(View.GONE, choices.getVisibility());
        dialog.findViewById(R.id.enableFilterRadio).performClick();
        assertEquals(View.VISIBLE, choices.getVisibility());

        ListView rows = dialog.findViewById(R.id.filterListView);
        assertEquals(Arrays.asList("HomeNetwork", "HomeNetwork_5G", "Neighbour"), rowTexts(rows));
        // Select all checks every row; the click on row 2's box then clears Neighbour, leaving the
        // two Home names.
        dialog.findViewById(R.id.selectAllCheckBox).performClick();
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.checkBox).performClick();
        // OK stores the choice and the list tool applies it at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(activity);

        SharedPreferences settings = activity.getSharedPreferences("asus_networktool_preferences", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("filter_function", false));
        // Each chosen name is followed by a tab, the last one included.
        assertEquals("HomeNetwork\tHomeNetwork_5G\t", settings.getString("filter_list", ""));
        assertEquals(Arrays.asList("HomeNetwork", "HomeNetwork_5G"), wifiList(activity));

        // A new start reads the stored names back: saved names first, checked, then the others.
        activity = launch();
        select(activity, 1);
        assertEquals(Arrays.asList("HomeNetwork", "HomeNetwork_5G"), wifiList(activity));
        shadowOf(activity).clickMenuItem(R.id.actionFilter);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The stored on-state comes back as well as the names.
        assertTrue(((RadioButton) dialog.findViewById(R.id.enableFilterRadio)).isChecked());
        rows = dialog.findViewById(R.id.filterListView);
        assertEquals(Arrays.asList("HomeNetwork", "HomeNetwork_5G", "Neighbour"), rowTexts(rows));
        assertEquals(Arrays.asList(true, true, false), rowChecks(rows));
    }

    @Test
    public void filterDialogListsANameSeveralAccessPointsShareOnce() throws Exception {
        // One extra access point carries the name Neighbour under another BSSID, at 2462 MHz and
        // -85 dBm.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>(wifi.getScanResults());
        results.add(ShadowScanResult.newInstance("Neighbour", "02:00:00:00:30:02", "[ESS]", -85, 2462));
        shadowOf(wifi).setScanResults(results);
        NetworkToolMainActivity activity = launch();
        select(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.actionFilter);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.filterListView);
        // Still three rows: a name is listed once however many access points carry it.
        assertEquals(Arrays.asList("HomeNetwork", "HomeNetwork_5G", "Neighbour"), rowTexts(rows));
    }

    @Test
    public void searchFiltersTheListAndChartTabsAndExitFinishes() throws Exception {
        NetworkToolMainActivity activity = launch();
        select(activity, 1);
        // A fresh MenuBuilder filled by onCreateOptionsMenu hands the test the SearchView itself.
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        SearchView search = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
        // HOME matches both Home names, so the match ignores case.
        search.setQuery("HOME", false);
        frames(activity);
        assertEquals(Arrays.asList("HomeNetwork", "HomeNetwork_5G"), wifiList(activity));

        // The same SearchView still works after the tab switch: on the chart tab Neigh leaves only
        // Neighbour's line.
        select(activity, 2);
        search.setQuery("Neigh", false);
        frames(activity);
        List<String> lines = new ArrayList<>();
        for (LineDataSet line : ((LineChart) activity.findViewById(R.id.chart)).getData().getDataSets()) {
            lines.add(line.getLabel());
        }
        assertEquals(Arrays.asList("Neighbour"), lines);

        shadowOf(activity).clickMenuItem(R.id.actionExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staticIpApplyWritesTheTypedAddress() throws Exception {
        // Granted so the apply can write system settings.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        NetworkToolMainActivity activity = launch();
        // Neither screen shows it: put it where the drawer's tools go.
        StaticIpFragment fragment = StaticIpFragment.newInstance();
        // commitNow attaches the fragment at once, so getView() is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        ((EditText) fragment.getView().findViewById(R.id.wifi_hostname)).setText("10.77.0.50");
        // Apply turns static IP on with the typed address; both keys are read back from
        // Settings.System.
        fragment.getView().findViewById(R.id.apply_button).performClick();
        frames(activity);
        assertEquals("1", Settings.System.getString(app.getContentResolver(), "wifi_use_static_ip"));
        assertEquals("10.77.0.50", Settings.System.getString(app.getContentResolver(), "wifi_static_ip"));
    }

    /** Starts the screen through the manifest's launcher entry that names it. */
    private NetworkToolMainActivity launch() {
        // Only launcher entries of this package are asked for; the matching one sets the
        // component, so the screen starts as the launcher starts it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (entry.activityInfo.name.equals(NetworkToolMainActivity.class.getName())) {
                intent.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        // With no matching entry getComponent() is null and the test fails here.
        assertEquals(NetworkToolMainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible; frames then lets the drawer's
        // first opening finish.
        controller = Robolectric.buildActivity(NetworkToolMainActivity.class, intent).setup();
        frames(controller.get());
        return controller.get();
    }

    /** Taps a drawer label, as a user does with the drawer open. */
    private static void select(NetworkToolMainActivity activity, int position) {
        // The drawer is opened first so each tap comes from an open drawer.
        ListView labels = activity.findViewById(R.id.navigationDrawer);
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(labels);
        frames(activity);
        // getChildAt counts only laid-out rows from the first visible one, so position works as an
        // index only while every label shows unscrolled; the frames before draws them.
        labels.performItemClick(labels.getChildAt(position), position, position);
        frames(activity);
    }

    /** Two seconds of main looper with a frame drawn every 50 ms, so that the drawer's slide runs. */
    private static void frames(NetworkToolMainActivity activity) {
        // One 480x800 bitmap canvas is reused for all 40 rounds: 40 x 50 ms gives the two seconds
        // of looper time, and each draw lets the views step their animation.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void waitFor(NetworkToolMainActivity activity, BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms real sleep, about 30 seconds; the sleep lets background
        // threads run and idle then runs what they posted to the main looper.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static Fragment shown(NetworkToolMainActivity activity) {
        // Null until a tool has been put in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String mac(int k) {
        // One hex digit per MAC, so k stays within 0 to 9: mac(3) is 02:00:00:00:40:03.
        return "02:00:00:00:40:0" + k;
    }

    private static void traffic(SQLiteDatabase db, String mac, long tx, long rx, long timestamp, String app) {
        // Values go as bound arguments.
        db.execSQL("INSERT INTO traffic (mac, tx, rx, timestamp, app_name) VALUES (?, ?, ?, ?, ?)", new Object[] {mac, tx, rx, timestamp, app});
    }

    /** The axis label under each bar, bars being one per data set at step apart. */
    private static List<String> labels(BarChart chart, int step) {
        List<String> result = new ArrayList<>();
        AxisBase axis = chart.getXAxis();
        // For the app chart step 2 reads sets 0, 2, 4, 6 and 8, each app's TX set, whose first
        // entry's x the axis formats into the name.
        for (int i = 0; i < chart.getBarData().getDataSetCount(); i += step) {
            float x = chart.getBarData().getDataSetByIndex(i).getEntryForIndex(0).getX();
            result.add(axis.getValueFormatter().getFormattedValue(x, axis));
        }
        return result;
    }

    private static List<String> rowTexts(ListView rows) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row each time; its checkbox's text is
            // the SSID.
            result.add(((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkBox)).getText().toString());
        }
        return result;
    }

    private static List<Boolean> rowChecks(ListView rows) {
        List<Boolean> result = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The same fresh rows, read for their checked state.
            result.add(((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkBox)).isChecked());
        }
        return result;
    }

    /** The SSIDs in the Wi-Fi list tab. */
    private static List<String> wifiList(NetworkToolMainActivity activity) {
        ListView rows = shown(activity).getView().findViewById(R.id.listView);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Adapter items are ScanEntry objects and the SSID comes from their scan result; valid
            // only while the Wi-Fi list is the shown tool.
            result.add(((ScanEntry) rows.getAdapter().getItem(i)).scanResult.SSID);
        }
        return result;
    }
}

/*
 * Robolectric tests of the network tool's card screen: the home cards and Back/Up navigation, the
 * Wi-Fi list, channel and signal charts, ping, trace, LAN scan, host scan, web page and about
 * dialog. Before each test, HostWifi.connect supplies the phone's Wi-Fi, and a local HTTP server
 * answers every vendor lookup with "Acme Corp"; the static NetConstants.vendorLookupUrl is pointed
 * at it. Helpers click views and then drain the main looper so posted UI work lands before
 * assertions. Scans, pings and lookups finish on other threads in real time, so waitFor polls the
 * screen instead of stepping the clock. open() replaces the activity field, so a test can reopen
 * the screen after changing Wi-Fi, connectivity or preferences.
 */
package com.teltario.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.sun.net.httpserver.HttpServer;
import com.teltario.aiextender.HostWifi;
import com.teltario.aiextender.R;

import app.nettool.NetConstants;
import app.nettool.WifiDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The network tool's card screen, opened as the home screen opens it, with the phone's Wi-Fi of HostWifi.
 * Pings, traces and scans go to this machine and the run's namespace (127.0.0.1, 10.77.0.x); the vendor
 * lookups to a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolCardTest {
    /**
     * The application context; its Wi-Fi and connectivity services are the ones whose shadows the
     * tests change.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity_NetworkToolCard activity;
    private HttpServer vendorServer;

    @Before
    public void setUp() throws Exception {
        HostWifi.connect();
        // Port 0 lets the system pick a free port; the real port is read back to build the lookup
        // URL.
        vendorServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vendorServer.createContext("/", exchange -> {
            byte[] body = "Acme Corp".getBytes("UTF-8");
            // The request body is read and dropped: every lookup gets the same answer, whatever
            // MAC it carries.
            exchange.getRequestBody().readAllBytes();
            // The content length is the exact byte count of the body, 9 bytes for "Acme Corp".
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        vendorServer.start();
        // vendorLookupUrl is static, so it outlives the test; each setUp sets it again, and the
        // vendor test points it at its own server.
        NetConstants.vendorLookupUrl = "http://127.0.0.1:" + vendorServer.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        vendorServer.stop(0);
    }

    /** As MainActivity.openNetworkTool starts it. */
    private void open() {
        Intent intent = new Intent(context, Activity_NetworkToolCard.class);
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the home screen would.
        activity = Robolectric.buildActivity(Activity_NetworkToolCard.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing, so a missing title
        // fails as a plain mismatch.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private void back() {
        // Calls onKeyDown directly, so only the activity's own Back handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void up() {
        // Clicking android.R.id.home stands for the action bar's Up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // Wall-clock deadline: results come from background threads that only real time moves.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass drains the main looper first, so results the worker threads posted reach
            // the views before the check.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Polls every 50 ms; a 5000 ms limit gives about 100 checks before the test fails.
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first; the first match in child order wins, and null comes back when none exists.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void search(String text) {
        // submit is false, so the text only changes the query and nothing is submitted.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
        idle();
    }

    private View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null convertView makes the adapter build a fresh row on each call; binding a Wi-Fi
        // list row also starts its vendor lookup.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int rows(int listId) {
        // Counts adapter items, not laid-out child views, so it works without a layout pass.
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the tool's internet check fails and it shows the "enable
        // your internet" alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void addNetwork(String ssid, int frequency) {
        // Copies the current results, so the HostWifi networks stay and one more is appended.
        List<ScanResult> results = new ArrayList<>(wifi().getScanResults());
        // An encrypted network at -70 dBm with a fixed BSSID; 2462 MHz, as the callers pass, is
        // 2.4 GHz channel 11.
        results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:40:01", "[WPA2-PSK-CCMP][ESS]", -70, frequency));
        shadowOf(wifi()).setScanResults(results);
    }

    private static String alertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Opens the ping or trace card and starts it on 127.0.0.1; returns its run button. */
    private Button runOnLoopback(int card) {
        open();
        click(card);
        // Ping and trace share one run button id and one host field id, so this helper serves both
        // cards.
        Button button = activity.findViewById(R.id.about_ping);
        ((EditText) activity.findViewById(R.id.wifi_hostname)).setText("127.0.0.1");
        button.performClick();
        idle();
        return button;
    }

    private static int percent(int rssi) {
        // Expected percentages come from the same 100-step scale: calculateSignalLevel maps the
        // RSSI to 0..99.
        return WifiManager.calculateSignalLevel(rssi, 100);
    }

    @Test
    public void homeCardsOpenTheirScreensAndBackAndUpReturn() {
        open();
        assertEquals("Network Tool", title());
        // Card ids and titles are parallel arrays; the ids do not follow the titles (clientsCard
        // opens the Wi-Fi List).
        int[] cards = {R.id.clientsCard, R.id.devicesCard, R.id.portsCard, R.id.pingCard, R.id.traceCard, R.id.historyCard};
        String[] titles = {"Wi-Fi List", "Channel Chart", "Signal Chart", "Ping", "Trace", "LAN Scan"};
        for (int i = 0; i < cards.length; i++) {
            click(cards[i]);
            assertEquals(titles[i], title());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.contentFrame).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.homeScroll).getVisibility());
            // Even entries leave with Back and odd ones with Up, so both routes run three times
            // each.
            if (i % 2 == 0) {
                back();
            } else {
                up();
            }
            assertEquals("Network Tool", title());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.homeScroll).getVisibility());
        }
        // web page -> host scan -> history -> home -> close
        click(R.id.historyCard);
        // The "ssid" field holds the host address and the BSSID is empty; selecting it opens Host
        // Scan.
        WifiDeviceInfo host = new WifiDeviceInfo();
        host.ssid = "127.0.0.1";
        host.bssid = "";
        activity.onItemSelected(host);
        idle();
        assertEquals("Host Scan", title());
        // The web page goes on top of Host Scan and takes the URL as its title.
        activity.openUrl("http://127.0.0.1:8/");
        idle();
        assertEquals("http://127.0.0.1:8/", title());
        // Back from the page returns to Host Scan, Up from there to LAN Scan, and Back from LAN
        // Scan to home.
        back();
        assertEquals("Host Scan", title());
        up();
        assertEquals("LAN Scan", title());
        back();
        assertEquals("Network Tool", title());
        assertFalse(activity.isFinishing());
        // Only Back on the home screen itself finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiListShowsScanResultsFiltersAndRescans() throws Exception {
        open();
        click(R.id.clientsCard);
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        // HostWifi supplies three scanned networks.
        assertEquals(3, rows(R.id.listView));
        for (int i = 0; i < 3; i++) {
            row(R.id.listView, i); // binding a row starts its vendor lookup
        }
        // Every lookup answers "Acme Corp", so row 2 showing it means the lookups have come back.
        waitFor(() -> text(row(R.id.listView, 2), R.id.vendorText).equals("Acme Corp"), 5000);

        View current = row(R.id.listView, 0);
        assertEquals(HostWifi.SSID, text(current, R.id.ssidText));
        assertEquals(HostWifi.BSSID, text(current, R.id.detailText));
        assertEquals("Acme Corp", text(current, R.id.vendorText));
        assertEquals("-50 dBm", text(current, R.id.levelText));
        // 2437 MHz is 2.4 GHz channel 6: (2437 − 2407) / 5 = 6.
        assertEquals("2437 MHZ", text(current, R.id.frequencyText));
        assertEquals("2.4GHz Ch06", text(current, R.id.channelText));
        assertEquals(percent(-50), ((ProgressBar) current.findViewById(R.id.signalBar)).getProgress());
        assertEquals(View.VISIBLE, current.findViewById(R.id.lockIcon).getVisibility());
        // The connected network's row gets the highlight colour; row 2 below keeps the normal one.
        assertEquals(context.getColor(R.color.colorHighlight), ((ColorDrawable) current.getBackground()).getColor());
        View open = row(R.id.listView, 2);
        assertEquals("Neighbour", text(open, R.id.ssidText));
        assertEquals("5GHz Ch36", text(row(R.id.listView, 1), R.id.channelText));
        // The neighbour network has no lock icon.
        assertEquals(View.GONE, open.findViewById(R.id.lockIcon).getVisibility());
        assertEquals(context.getColor(R.color.colorNormal), ((ColorDrawable) open.getBackground()).getColor());

        // "NEIGH" matches "Neighbour", so filtering ignores case.
        search("NEIGH");
        assertEquals(1, rows(R.id.listView));
        assertEquals("Neighbour", text(row(R.id.listView, 0), R.id.ssidText));
        // An empty query brings the full list back.
        search("");

        addNetwork("Cafe", 2462);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field and the test calls onRefresh as a pull-to-refresh would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Moves the main looper clock 1.1 s so delayed refresh work runs; the list then has the
        // added Cafe network and the spinner is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(4, rows(R.id.listView));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void vendorAnswerStaysWithItsNetworkWhenTheListChanges() throws Exception {
        // Each lookup answers with the MAC it was asked for; the connected network's answer waits.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the other lookups finish while the connected network's request blocks
        // on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The MAC is the request body after its first four characters.
            String mac = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").substring(4);
            try {
                // A zero timeout returns at once, so only the connected network's request waits,
                // for up to 10 s.
                release.await(mac.equals(HostWifi.BSSID) ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] body = ("Maker " + mac).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        NetConstants.vendorLookupUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            open();
            click(R.id.clientsCard);
            // Binding row 0 starts the connected network's lookup, which then blocks on the
            // server.
            row(R.id.listView, 0); // the connected network's lookup starts and waits
            // Row 2 answering with its own MAC shows the unblocked lookups have completed.
            waitFor(() -> text(row(R.id.listView, 2), R.id.vendorText).equals("Maker 02:00:00:00:30:01"), 5000);
            // After filtering, the neighbour network is alone at position 0, where the blocked
            // lookup's row used to be.
            search("neigh");
            release.countDown();
            // The scan entry for the connected BSSID, read from the WifiScanner singleton.
            ScanEntry home = WifiScanner.getInstance().getEntry(HostWifi.BSSID);
            // Waits until either the released answer has reached the entry (no longer "NODATA") or
            // row 0's text has changed.
            waitFor(() -> !home.vendor.equals("NODATA") || !text(row(R.id.listView, 0), R.id.vendorText).endsWith("30:01"), 5000);
            // Row 0 still shows the neighbour's answer; the late answer went to its own network's
            // entry, not to whatever row now sits at that position.
            assertEquals("Maker 02:00:00:00:30:01", text(row(R.id.listView, 0), R.id.vendorText));
            assertEquals("Maker " + HostWifi.BSSID, home.vendor);
        } finally {
            // Counting down again frees a blocked handler if an assertion failed before the
            // release.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void savedSsidFiltersApplyWhenEnabled() {
        context.getSharedPreferences(NetConstants.prefsName, 0).edit()
                .putBoolean("filter_function", true).putString("filter_list", "Neighbour\tHomeNetwork_5G\t").commit();
        open();
        click(R.id.clientsCard);
        // Only the two listed networks remain, HomeNetwork_5G first.
        assertEquals(2, rows(R.id.listView));
        assertEquals("HomeNetwork_5G", text(row(R.id.listView, 0), R.id.ssidText));
        assertEquals("Neighbour", text(row(R.id.listView, 1), R.id.ssidText));
        back();
        click(R.id.devicesCard);
        LineData data = ((LineChart) activity.findViewById(R.id.chart)).getData();
        // The channel chart applies the same saved filter: one curve per remaining network.
        assertEquals(2, data.getDataSetCount());

        context.getSharedPreferences(NetConstants.prefsName, 0).edit().putBoolean("filter_function", false).commit();
        // The preference is read when the screen opens, so the test reopens it after turning
        // filtering off.
        open();
        click(R.id.clientsCard);
        assertEquals(3, rows(R.id.listView));
    }

    @Test
    public void channelChartDrawsACurvePerNetworkByBandAndRefreshes() throws Exception {
        open();
        click(R.id.devicesCard);
        LineChart chart = activity.findViewById(R.id.chart);
        List<LineDataSet> sets = chart.getData().getDataSets();
        // One data set per scanned network.
        assertEquals(3, sets.size());
        // the connected network is drawn last, solid and filled, its peak at channel 6
        LineDataSet connected = sets.get(2);
        assertEquals(HostWifi.SSID, connected.getLabel());
        assertTrue(connected.isDrawFilledEnabled());
        assertFalse(connected.isDashedLineEnabled());
        // Entry index 1 is the curve's peak: x is the channel number, y the signal percentage.
        assertEquals(6f, connected.getEntryForIndex(1).getX(), 0f);
        assertEquals(percent(-50), connected.getEntryForIndex(1).getY(), 0f);
        // The other two curves peak at channel 36 (5 GHz) and channel 1.
        assertEquals(36f, sets.get(0).getEntryForIndex(1).getX(), 0f);
        assertEquals(1f, sets.get(1).getEntryForIndex(1).getX(), 0f);
        // Networks other than the connected one are dashed and unfilled.
        assertTrue(sets.get(0).isDashedLineEnabled());
        assertFalse(sets.get(1).isDrawFilledEnabled());

        ((RadioButton) activity.findViewById(R.id.band24Radio)).performClick();
        idle();
        // The 2.4 GHz band keeps two curves, the 5 GHz band one, HomeNetwork_5G.
        assertEquals(2, chart.getData().getDataSetCount());
        ((RadioButton) activity.findViewById(R.id.band5Radio)).performClick();
        idle();
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals("HomeNetwork_5G", chart.getData().getDataSetByIndex(0).getLabel());
        ((RadioButton) activity.findViewById(R.id.bandAllRadio)).performClick();
        idle();
        search("neigh");
        // The search box filters the chart as it does the list.
        assertEquals(1, chart.getData().getDataSetCount());
        search("");
        assertEquals(3, chart.getData().getDataSetCount());

        addNetwork("Cafe", 2462);
        // The chart rescans by itself on real time; the sleep and the wait give it time to pick up
        // the added network as a fourth curve.
        Thread.sleep(2300);
        waitFor(() -> chart.getData().getDataSetCount() == 4, 3000);
        leaveChart();
    }

    /** Replaces the chart, which ends its rescans; else they run on into the next tests. */
    private void leaveChart() {
        // Back to home, then the ping card replaces the chart fragment.
        back();
        click(R.id.pingCard);
    }

    @Test
    public void channelChartShowsOnceWifiIsTurnedOn() throws Exception {
        wifi().setWifiEnabled(false);
        open();
        click(R.id.devicesCard);
        LineChart chart = activity.findViewById(R.id.chart);
        // With Wi-Fi off, the chart's container is hidden.
        assertEquals(View.GONE, ((View) chart.getParent()).getVisibility());
        wifi().setWifiEnabled(true);
        // Turning Wi-Fi on shows the container within 5 s, with all three curves.
        waitFor(() -> ((View) chart.getParent()).getVisibility() == View.VISIBLE, 5000);
        assertEquals(3, chart.getData().getDataSetCount());
        leaveChart();
    }

    @Test
    public void signalChartFollowsTheConnectedNetworkAndHidesWhenNotConnected() throws Exception {
        open();
        click(R.id.portsCard);
        TextView label = activity.findViewById(R.id.ssid_label);
        // The label reads "<SSID> signal: <percent> %" for the connected network.
        assertEquals(HostWifi.SSID + " signal: " + percent(-50) + " %", label.getText().toString());
        LineChart chart = activity.findViewById(R.id.signal_chart);
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(percent(-50), chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        // The chart adds samples over time; at least three must arrive within 4 s.
        waitFor(() -> chart.getData().getDataSetByIndex(0).getEntryCount() >= 3, 4000);
        assertEquals(View.VISIBLE, ((View) chart.getParent()).getVisibility());

        disconnect();
        // A new activity is opened after disconnecting, so the signal screen is built without a
        // connection and its chart is hidden.
        open();
        click(R.id.portsCard);
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.signal_chart).getParent()).getVisibility());
    }

    @Test
    public void pingShowsRepliesAverageNoResponseAndTheAlert() throws Exception {
        open();
        click(R.id.pingCard);
        EditText host = activity.findViewById(R.id.wifi_hostname);
        Button button = activity.findViewById(R.id.about_ping);
        TextView output = activity.findViewById(R.id.outputText);
        host.setText("127.0.0.1");
        button.performClick();
        idle();
        // The button stays disabled while the ping runs and is enabled again when it ends.
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled, 15000);
        String text = output.getText().toString();
        for (int i = 0; i < 3; i++) {
            // Three numbered replies, 0 to 2; (?s) lets . match line breaks in the multi-line
            // output.
            assertTrue(text, text.matches("(?s).*Reply " + i + ", address 127\\.0\\.0\\.1, size 64 bytes, ttl 64, time [0-9.]+ ms.*"));
        }
        // The average allows a comma, so a locale's decimal separator still matches.
        assertTrue(text, text.matches("(?s).*Average: [0-9.,]+ ms.*"));

        host.setText("10.77.0.2");
        button.performClick();
        // The unanswered ping runs longer, so it gets a 30 s limit.
        waitFor(button::isEnabled, 30000);
        assertEquals("No response!", output.getText().toString());

        disconnect();
        // The internet check runs before the ping, so disconnecting gives the alert.
        button.performClick();
        idle();
        assertEquals("Please enable your internet first!", alertMessage());
    }

    @Test
    public void pingLeftBeforeItEndsIsReadyOnReturn() throws Exception {
        Button button = runOnLoopback(R.id.pingCard);
        // home and on to the signal chart before the replies are in
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.findViewById(R.id.portsCard).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // This is the ping screen's earlier button; it must still be enabled when the ping ends,
        // although its screen has been left.
        waitFor(button::isEnabled, 15000);
        back();
        click(R.id.pingCard);
        // The run button, looked up again on the reopened ping screen, must already be enabled.
        assertTrue(activity.findViewById(R.id.about_ping).isEnabled());
    }

    @Test
    public void traceListsTheHopsToTheHost() throws Exception {
        Button button = runOnLoopback(R.id.traceCard);
        waitFor(button::isEnabled, 10000);
        // Loopback is reached in one hop.
        assertEquals(1, rows(R.id.ping_view));
        View hop = row(R.id.ping_view, 0);
        assertEquals("1", text(hop, R.id.titleText));
        // The expected name comes from the same resolver lookup, so it matches on any machine.
        assertEquals(InetAddress.getByName("127.0.0.1").getCanonicalHostName(), text(hop, R.id.valueText));
        assertEquals("127.0.0.1", text(hop, R.id.detailText));
        assertTrue(text(hop, R.id.statusText).endsWith(" ms"));
        assertEquals("reached", text(hop, R.id.extraText));
        // The hop list holds the result; the output text stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.outputText)).getText().toString());
    }

    @Test
    public void lanScanListsTheHostsOfTheSubnetAndStops() throws Exception {
        // a /30 network: the scan covers 10.77.0.1 and 10.77.0.2 only
        DhcpInfo dhcp = wifi().getDhcpInfo();
        dhcp.netmask = HostWifi.address(255, 255, 255, 252);
        shadowOf(wifi()).setDhcpInfo(dhcp);
        open();
        click(R.id.historyCard);
        Button button = activity.findViewById(R.id.scanButton);
        assertEquals("Start", button.getText().toString());
        button.performClick();
        idle();
        // While scanning, the button reads Stop and the progress container is shown.
        assertEquals("Stop", button.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressContainer).getVisibility());
        waitFor(() -> button.getText().toString().equals("Start"), 15000);
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // The status text keeps the last address probed, .2, and the bar ends at 100.
        assertEquals("10.77.0.2", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals(1, rows(R.id.deviceListView));
        View host = row(R.id.deviceListView, 0);
        assertEquals("10.77.0.1", text(host, R.id.titleText));
        assertEquals("02:00:00:00:20:01", text(host, R.id.subtitleText));
        assertEquals("Acme Corp", text(host, R.id.detailText));

        // Start and then Stop at once must leave the button on Start with progress hidden.
        button.performClick();
        idle();
        button.performClick();
        idle();
        assertEquals("Start", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());

        disconnect();
        button.performClick();
        idle();
        assertEquals("Please enable your internet first!", alertMessage());
    }

    @Test
    public void hostScanListsOpenServicesAndOpensWebServices() throws Exception {
        InetAddress local = InetAddress.getByName("10.77.0.1");
        try (ServerSocket web = new ServerSocket(80, 5, local); ServerSocket printer = new ServerSocket(9100, 5, local)) {
            open();
            click(R.id.historyCard);
            WifiDeviceInfo found = new WifiDeviceInfo();
            found.ssid = "10.77.0.1";
            found.bssid = "02:00:00:00:20:01";
            ((ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame)).onDeviceFound(found);
            idle();
            // The row's action button opens Host Scan for that device.
            row(R.id.deviceListView, 0).findViewById(R.id.actionButton).performClick();
            idle();
            assertEquals("Host Scan", title());
            TextView hostText = activity.findViewById(R.id.hostText);
            // Waits until the host line shows the scanned address.
            waitFor(() -> hostText.getText().toString().equals("10.77.0.1"), 15000);
            assertEquals(2, rows(R.id.serviceListView));
            View http = row(R.id.serviceListView, 0);
            assertEquals("http", text(http, R.id.titleText));
            assertEquals("80/tcp", text(http, R.id.valueText));
            assertEquals("World Wide Web HTTP", text(http, R.id.detailText));
            assertEquals("open", text(http, R.id.statusText));
            // Services are listed by port: http on 80 first, then jetdirect on 9100.
            assertEquals("jetdirect", text(row(R.id.serviceListView, 1), R.id.titleText));

            ListView services = activity.findViewById(R.id.serviceListView);
            // Clicking jetdirect leaves the screen on Host Scan; clicking http opens its URL in
            // the web page.
            services.performItemClick(row(R.id.serviceListView, 1), 1, 1);
            idle();
            assertEquals("Host Scan", title());
            services.performItemClick(http, 0, 0);
            idle();
            assertEquals("http://10.77.0.1:80/", title());
            assertEquals("http://10.77.0.1:80/", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
            back();
            assertEquals("Host Scan", title());
            // Back from the page finds the service list still filled.
            assertEquals(2, rows(R.id.serviceListView));
        }
    }

    @Test
    public void webPageRunsJavaScriptShowsLoadErrorsAndAsksOnSslErrors() {
        open();
        click(R.id.historyCard);
        WifiDeviceInfo host = new WifiDeviceInfo();
        host.ssid = "127.0.0.1";
        host.bssid = "";
        activity.onItemSelected(host);
        idle();
        activity.openUrl("http://127.0.0.1:8/");
        idle();
        WebView webView = activity.findViewById(R.id.web_view);
        // JavaScript is on for loaded pages.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1:8/", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A main-frame connect error stands for a page that could not load.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("http://127.0.0.1:8/");
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        }, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "refused";
            }
        });
        // After the error, finishing the page shows the error text in place of the WebView and
        // hides the progress bar.
        client.onPageFinished(webView, "http://127.0.0.1:8/");
        TextView error = activity.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The shown text is a fixed message, not the error's description.
        assertEquals("No internet connection", error.getText().toString());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        SslErrorHandler handler = newSslErrorHandler();
        // An untrusted-certificate error opens an "SSL Error" dialog.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("127.0.0.1", "127.0.0.1", (Date) null, (Date) null), "https://127.0.0.1/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SSL Error", String.valueOf(shadowOf(dialog).getTitle()));
        // The positive button cancels the load; it does not proceed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());
    }

    @Test
    public void webPageStaysWhenOneOfItsImagesFails() {
        open();
        activity.openUrl("http://127.0.0.1:8/");
        idle();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The proxy returns false for every call, so isForMainFrame reports false: the failed load
        // is a page resource, and the error itself is null.
        client.onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false), null);
        client.onPageFinished(webView, "http://127.0.0.1:8/");
        // A failed resource leaves the page showing and the error text hidden.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error_text).getVisibility());
    }

    private static SslErrorHandler newSslErrorHandler() {
        try {
            // SslErrorHandler's constructor is not public, so reflection builds one; the shadow
            // then records cancel and proceed.
            java.lang.reflect.Constructor<SslErrorHandler> constructor = SslErrorHandler.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails instead of
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aboutShowsTheToolNameAndVersion() {
        open();
        shadowOf(activity).clickMenuItem(R.id.actionAbout);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Tool", String.valueOf(shadowOf(dialog).getTitle()));
        // The about dialog shows the tool's name as title and "Version 1.0" as message.
        assertEquals("Version 1.0", alertMessage());
    }
}

/*
 * Hosts a home screen of tool cards and a frame that shows one tool fragment at a time, tracking
 * the visible page in viewState. Each show method replaces the frame's fragment with a reused
 * instance, swaps the visibility of frame and home scroll, toggles the search view and sets the
 * title. The back key and the up button both go through handleBack, which steps from the URL page
 * to host scan to history to home before finishing. The search view filters only the clients and
 * devices pages. onCreate starts the shared WifiScanner, applying saved filters first when they
 * are enabled.
 */
package com.teltario.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;

import com.teltario.aiextender.R;

import app.nettool.HostScanFragment;
import app.nettool.NetConstants;
import app.nettool.PingFragment;
import app.nettool.PingFragment2;
import app.nettool.StaticIpFragment;
import app.nettool.WebPageFragment;
import app.nettool.WifiDeviceInfo;
import app.nettool.WifiInfoFragment;
import app.nettool.WifiSignalFragment;

import java.util.Arrays;
import java.util.List;

public class Activity_NetworkToolCard extends ItemSelectionListener {
    /**
     * Page code: 0 home, 2 clients, 3 devices, 4 ports, 5 ping, 6 trace, 8 history, 9 host scan,
     * 10 URL page. handleBack, resetFilter and the search listener all branch on it.
     */
    private int viewState;
    /**
     * Null until onCreateOptionsMenu runs, so each show method checks it before changing its
     * visibility.
     */
    private SearchView searchView = null;
    private FrameLayout contentFrame = null;
    private ScrollView scrollView = null;
    private Menu optionsMenu = null;
    /**
     * Each fragment is created once with the activity and reused on every replace, so a page
     * reopens with the same instance.
     */
    private WifiInfoFragment mainFragment = WifiInfoFragment.newInstance();
    private WifiListFragment clientsFragment = WifiListFragment.newInstance();
    private WifiChartFragment devicesFragment = WifiChartFragment.newInstance();
    private WifiSignalFragment portsFragment = WifiSignalFragment.newInstance();
    private PingFragment pingFragment = PingFragment.newInstance();
    private PingFragment2 traceFragment = PingFragment2.newInstance();
    private StaticIpFragment toolsFragment = StaticIpFragment.newInstance();
    private ScanFragment historyFragment = ScanFragment.newInstance();
    private HostScanFragment hostScanFragment = HostScanFragment.newInstance();
    private WebPageFragment urlFragment = WebPageFragment.newInstance();

    /**
     * Shows ping (state 5) with search hidden. Like the other show methods, it needs onCreate to
     * have set contentFrame and scrollView first.
     */
    private void showPingFragment() {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 5;
        manager.beginTransaction().replace(R.id.contentFrame, this.pingFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setActionBarTitle(getString(R.string.pingTitle));
    }

    /**
     * Shows host scan (state 9). rescan is true when a device has just been picked and false when
     * coming back from the URL page, so returning doesn't start a new scan.
     */
    private void showHostScanFragment(boolean rescan) {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 9;
        manager.beginTransaction().replace(R.id.contentFrame, this.hostScanFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        if (rescan) {
            this.hostScanFragment.requestScan();
        }
        setActionBarTitle(getString(R.string.hostScanTitle));
    }

    private void showTraceFragment() {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 6;
        manager.beginTransaction().replace(R.id.contentFrame, this.traceFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setActionBarTitle(getString(R.string.traceTitle));
    }

    /**
     * Shows the web page (state 10) under the given title; openUrl passes the URL itself as the
     * title.
     */
    private void showUrlFragment(String title) {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 10;
        manager.beginTransaction().replace(R.id.contentFrame, this.urlFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setActionBarTitle(title);
    }

    /**
     * Shows devices (state 3) with search visible. Unlike the other pages, this commit allows
     * state loss, so it doesn't throw if it runs after the activity's state has been saved.
     */
    private void showDevicesFragment() {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 3;
        manager.beginTransaction().replace(R.id.contentFrame, this.devicesFragment).commitAllowingStateLoss();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        setActionBarTitle(getString(R.string.devicesTitle));
    }

    /**
     * Shows clients (state 2) with search visible; text typed into search goes to clientsFragment.
     */
    private void showClientsFragment() {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 2;
        manager.beginTransaction().replace(R.id.contentFrame, this.clientsFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        setActionBarTitle(getString(R.string.clientsTitle));
    }

    /**
     * Shows ports (state 4), backed by a WifiSignalFragment, with search hidden.
     */
    private void showPortsFragment() {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 4;
        manager.beginTransaction().replace(R.id.contentFrame, this.portsFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setActionBarTitle(getString(R.string.portsTitle));
    }

    /**
     * Decides where back leads. From the URL page (10), back goes to host scan without rescanning,
     * then to history (8), then home (0), and one more back finishes the activity. Every other
     * page goes straight home.
     */
    private void handleBack() {
        int state = this.viewState;
        if (state == 0) {
            finish();
            return;
        }
        if (state == 9) {
            showHistoryFragment();
            return;
        }
        if (state == 10) {
            showHostScanFragment(false);
        } else {
            showHome();
        }
    }

    /**
     * Leaves the title unchanged when the activity has no action bar.
     */
    private void setActionBarTitle(String text) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }

    /**
     * Hides the frame but leaves its last fragment in place. Only a show method, which replaces
     * that fragment, makes the frame visible again.
     */
    private void showHome() {
        this.viewState = 0;
        this.contentFrame.setVisibility(View.GONE);
        this.scrollView.setVisibility(View.VISIBLE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setActionBarTitle(getString(R.string.appName));
    }

    /**
     * Shows history (state 8); back from host scan returns here.
     */
    private void showHistoryFragment() {
        FragmentManager manager = getSupportFragmentManager();
        this.viewState = 8;
        manager.beginTransaction().replace(R.id.contentFrame, this.historyFragment).commit();
        this.contentFrame.setVisibility(View.VISIBLE);
        this.scrollView.setVisibility(View.GONE);
        View view = this.searchView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setActionBarTitle(getString(R.string.historyTitle));
    }

    /**
     * Opens host scan for the given device and starts a scan of it. A null device is ignored and
     * the current page stays.
     */
    @Override
    public void onItemSelected(WifiDeviceInfo device) {
        if (device == null) {
            return;
        }
        // The target is set first so that requestScan in showHostScanFragment scans it.
        this.hostScanFragment.setTarget(device);
        showHostScanFragment(true);
    }

    /**
     * Acts only on the clients or devices page: it starts a new scan and clears that page's
     * filter. On any other page it does nothing, and the search view's own text is never touched.
     */
    @Override
    public void resetFilter() {
        int state = this.viewState;
        if (state == 2) {
            WifiScanner.getInstance().scan();
            this.clientsFragment.setFilter("");
        } else if (state == 3) {
            WifiScanner.getInstance().scan();
            this.devicesFragment.setFilter("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_tool_card);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
        this.scrollView = (ScrollView) findViewById(R.id.homeScroll);
        // Home is shown before the menu exists, so searchView is still null here and showHome's
        // null check skips it.
        showHome();
        ((LinearLayout) findViewById(R.id.clientsCard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_NetworkToolCard.this.showClientsFragment();
            }
        });
        ((LinearLayout) findViewById(R.id.devicesCard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_NetworkToolCard.this.showDevicesFragment();
            }
        });
        ((LinearLayout) findViewById(R.id.portsCard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_NetworkToolCard.this.showPortsFragment();
            }
        });
        ((LinearLayout) findViewById(R.id.pingCard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_NetworkToolCard.this.showPingFragment();
            }
        });
        ((LinearLayout) findViewById(R.id.traceCard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_NetworkToolCard.this.showTraceFragment();
            }
        });
        ((LinearLayout) findViewById(R.id.historyCard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity_NetworkToolCard.this.showHistoryFragment();
            }
        });
        WifiScanner scanner = WifiScanner.getInstance();
        // The scanner gets this activity before any filter is added or any scan starts.
        scanner.init(this);
        // Saved filters apply only when "filter_function" is true. The stored list is
        // tab-separated, so "a\tb" adds two filters; an empty list splits into one empty name,
        // which is skipped.
        SharedPreferences preferences = getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
        if (preferences.getBoolean("filter_function", false)) {
            // Clears the filters the shared scanner already holds before adding the saved ones. If
            // reading them throws, the filters added so far stay and the scan below still runs.
            scanner.clearFilter();
            try {
                String strFilterList = preferences.getString("filter_list", "");
                List filters = Arrays.asList(strFilterList.split("\t"));
                for (int i = 0; i < filters.size(); i++) {
                    if (((String) filters.get(i)).length() > 0) {
                        scanner.addFilter((String) filters.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }
        // Scans whether or not any filters were loaded.
        scanner.scan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Also creates the search view. The lower-cased query reaches only the clients (2) or
        // devices (3) page, and other pages ignore it. Every path returns false, which leaves the
        // SearchView its default handling.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.network_tool_card, menu);
        MenuItem item = this.optionsMenu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) item.getActionView();
        this.searchView = searchView;
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    String filter = newText.toLowerCase();
                    if (Activity_NetworkToolCard.this.viewState == 2) {
                        Activity_NetworkToolCard.this.clientsFragment.setFilter(filter);
                        return false;
                    }
                    if (Activity_NetworkToolCard.this.viewState == 3) {
                        Activity_NetworkToolCard.this.devicesFragment.setFilter(filter);
                        return false;
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is the API level as a string, so "21" parses to 21.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        // Requiring a repeat count of 0 means a held key steps
        // back only once; on SDK 5 or lower the default handling runs instead.
        if (sdkVersion > Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button behaves exactly like the back key.
        if (id == android.R.id.home) {
            handleBack();
            return true;
        }
        if (id == R.id.actionAbout) {
            new AboutDialog(this).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the URL on the web page fragment before the page is shown, and the same URL serves as
     * the title.
     */
    public void openUrl(String url) {
        this.urlFragment.setUrl(url);
        showUrlFragment(url);
    }
}

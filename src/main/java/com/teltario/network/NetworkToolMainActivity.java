/*
 * Hosts the drawer-driven screens of the network tool and routes shared actions to them. Each
 * screen is a fragment created once as a field and reused, so swapping screens keeps their state;
 * the selected screen is recorded as a number in currentTab. onCreate initializes the shared
 * WifiScanner, restores the saved SSID filter and runs a first scan. Search text and filter resets
 * reach a fragment only when currentTab is the list (2) or the chart (3).
 */
package com.teltario.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import app.nettool.NetConstants;
import app.nettool.PingFragment;
import app.nettool.PingFragment2;
import app.nettool.StaticIpFragment;
import app.nettool.TrafficChartFragment;
import app.nettool.WifiInfoFragment;
import app.nettool.WifiSignalFragment;
import app.nettool.WifiDeviceInfo;

import com.teltario.aiextender.R;

import java.util.Arrays;
import java.util.List;

public class NetworkToolMainActivity extends ItemSelectionListener implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private NavigationDrawerFragment drawerFragment;

	private CharSequence screenTitle;
	private SearchView searchView = null;
	private Menu optionsMenu = null;

    /**
     * 1 to 6 and 11 name the screens set in onNavigationDrawerItemSelected; 0 means an unknown
     * title.
     */
    private int currentTab;
	private WifiInfoFragment    wifiInfoFragment        = WifiInfoFragment.newInstance();
	private WifiListFragment    wifiListFragment       = WifiListFragment.newInstance();
	private WifiChartFragment   wifiChartFragment        = WifiChartFragment.newInstance();
	private WifiSignalFragment  wifiSignalFragment       = WifiSignalFragment.newInstance();

	private PingFragment        pingFragment        = PingFragment.newInstance();
	private PingFragment2       traceFragment        = PingFragment2.newInstance();

    private StaticIpFragment    staticIpFragment      = StaticIpFragment.newInstance();

    private TrafficChartFragment trafficChartFragment    = TrafficChartFragment.newInstance();

    @Override
    public void onNavigationDrawerItemSelected(String aTitle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Titles are matched against string resources, so a drawer entry must use exactly one of
        // these strings to select its screen.
        if (aTitle.equals(getString(R.string.wifiInfoTitle))) {
            currentTab = 1;
            fragmentManager.beginTransaction().replace(R.id.container, wifiInfoFragment).commit();
        } else if (aTitle.equals(getString(R.string.wifiListTitle))) {
            currentTab = 2;
            fragmentManager.beginTransaction().replace(R.id.container, wifiListFragment).commit();
        } else if (aTitle.equals(getString(R.string.wifiChartTitle))) {
            currentTab = 3;
            fragmentManager.beginTransaction().replace(R.id.container, wifiChartFragment).commit();
        } else if (aTitle.equals(getString(R.string.wifiSignalTitle))) {
            currentTab = 4;
            fragmentManager.beginTransaction().replace(R.id.container, wifiSignalFragment).commit();
        }

        else if (aTitle.equals(getString(R.string.pingTitle))) {
            currentTab = 5;
            fragmentManager.beginTransaction().replace(R.id.container, pingFragment).commit();
        } else if (aTitle.equals(getString(R.string.ping2Title))) {
            currentTab = 6;
            fragmentManager.beginTransaction().replace(R.id.container, traceFragment).commit();
        }

        else if (aTitle.equals(getString(R.string.trafficChartTitle))) {
            currentTab = 11;
            fragmentManager.beginTransaction().replace(R.id.container, trafficChartFragment).commit();
        } else {
            // An unknown title keeps the shown fragment and the title, but with currentTab at 0
            // the search and filter reset no longer reach any fragment.
            currentTab = 0;
            return;
        }
        // restoreActionBar shows it once the drawer has closed.
        screenTitle = aTitle;
    }

    /** The drawer screen has no host list, so no device is ever handed here. */
    @Override
    public void onItemSelected(WifiDeviceInfo device) {
    }

    @Override
    public void resetFilter() {
        // Only the list (2) and the chart (3) have a filter. On other tabs nothing is refreshed.
        if (currentTab == 2) {
            // Rescanning first gives the fragment fresh scan entries under the new SSID list; the
            // empty string replaces any search query set through setFilter.
            WifiScanner.getInstance().scan();
            wifiListFragment.setFilter("");
        } else if (currentTab == 3) {
            WifiScanner.getInstance().scan();
            wifiChartFragment.setFilter("");
        }
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is closed; screenTitle is the activity
     * title until a screen is chosen.
     */
    public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(screenTitle);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_tool_main);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        screenTitle = getTitle();

        drawerFragment.setUp(R.id.navigationDrawer, (DrawerLayout) findViewById(R.id.drawerLayout));

        WifiScanner scanInstance = WifiScanner.getInstance();
        // init replaces the scanner's collections with empty ones, so the saved filter can only be
        // loaded after it.
        scanInstance.init(this);

        SharedPreferences settings = getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
        if (settings.getBoolean("filter_function", false)) {
            // clear the filter-list first
            scanInstance.clearFilter();
            // The saved list is tab-separated with a trailing tab. For example, "a\tb\t" splits to
            // [a, b], because split drops trailing empty strings. An empty saved value splits into
            // one empty name, which is skipped.
            try {
                List<String> filterList = Arrays.asList(settings.getString("filter_list", "").split("\t"));
                for (int i = 0; i < filterList.size(); ++i) {
                    if (filterList.get(i).length() > 0) {
                        scanInstance.addFilter(filterList.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }
        // Fills the scanner's entries and BSSID list, which the filter dialog reads.
        scanInstance.scan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // While the drawer is open the menu is left to the superclass, so the search box and
        // filter action exist only with the drawer closed.
        if (!drawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main_menu, menu);
			restoreActionBar();
			// Get the SearchView from the menu
            searchView = (SearchView)optionsMenu.findItem(R.id.actionSearch).getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The query is lower-cased before it reaches a fragment, and only the list
                        // and chart get it; on other screens typing does nothing.
                        String filter = newText.toLowerCase();
                        if (currentTab == 2) {
                           	wifiListFragment.setFilter(filter);
                        } else if (currentTab == 3) {
                            wifiChartFragment.setFilter(filter);
                        }
                        // Returning false leaves SearchView's default handling in place.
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
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.actionFilter) {
            // A new dialog each time, so it reads the current preferences and the latest scan.
            new FilterDialog(this).show();
			return true;
		} else if (id == R.id.actionExit) {
			finish();
			return true;
		}
			return super.onOptionsItemSelected(item);
	}
}

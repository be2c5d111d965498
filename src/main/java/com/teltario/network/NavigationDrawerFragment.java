/*
 * Shows a drawer list of seven tool titles and passes the tapped title to the host activity
 * through NavigationDrawerCallbacks. The host must implement that interface, or onAttach throws.
 * It must also call setUp with the drawer's view id and DrawerLayout, which creates the toggle
 * used for options and configuration events. The selected position survives recreation through
 * saved state. Whether the user has ever opened the drawer is kept in default shared preferences,
 * and the drawer opens by itself only until then. While the drawer is open, the global menu and
 * the app title replace the host's options menu.
 */
package com.teltario.network;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;

public class NavigationDrawerFragment extends Fragment {
    private ActionBarDrawerToggle drawerToggle;
    private View drawerView;
    private DrawerLayout drawerLayout;
    /**
     * True when onCreate received saved state; setUp then skips opening the drawer by itself.
     */
    private boolean fromSavedState;
    /**
     * Loaded in onCreate and set on the first opening. Once true, setUp no longer opens the drawer
     * automatically.
     */
    private boolean userLearnedDrawer;
    private ListView drawerListView;
    private NavigationDrawerCallbacks callbacks;
    private int currentPosition = 0;

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Records the position, checks the row and closes the drawer, each only if its view exists.
     * When called from onCreate the list isn't built yet, so only currentPosition is set and the
     * host isn't called; onCreateView later checks that row.
     */
    private void selectItem(int position) {
        this.currentPosition = position;
        ListView listView = this.drawerListView;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(this.drawerView);
        }
        if (this.callbacks != null && this.drawerListView != null) {
            // The callback receives the label text, not the index, so renaming or reordering the
            // strings in onCreateView changes what the host gets.
            this.callbacks.onNavigationDrawerItemSelected((String) this.drawerListView.getAdapter().getItem(position));
        }
    }

    private void showGlobalActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.appName);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle is created only in setUp, so setUp must run before any options item or
        // configuration change reaches this fragment.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate.
        outState.putInt("selected_navigation_drawer_position", this.currentPosition);
    }

    public boolean isDrawerOpen() {
        DrawerLayout drawerLayout = this.drawerLayout;
        return drawerLayout != null && drawerLayout.isDrawerOpen(this.drawerView);
    }

    /**
     * Call once the fragment's view exists, since drawerView is looked up in the activity by
     * fragmentId.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        this.drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.drawerOpen, R.string.drawerClose) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // The first opening saves the learned flag, so later launches don't open the
                // drawer by themselves.
                if (!NavigationDrawerFragment.this.userLearnedDrawer) {
                    NavigationDrawerFragment.this.userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                // Rebuilds the options menu so that onCreateOptionsMenu can swap in the global
                // menu while the drawer is open.
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Opens the drawer on a fresh start for a user who has never opened it.
        if (!this.userLearnedDrawer && !this.fromSavedState) {
            this.drawerLayout.openDrawer(this.drawerView);
        }
        // syncState is posted to the layout's queue rather than called inline, so it runs after
        // setUp, and any opening above, have returned.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                NavigationDrawerFragment.this.drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(this.drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            this.currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            this.fromSavedState = true;
        }
        selectItem(this.currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu and title are used only while the drawer is open; when it is closed the
        // host's menu stays as it is.
        if (this.drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.drawerListView = (ListView) inflater.inflate(R.layout.navigation_drawer, container, false);
        this.drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                NavigationDrawerFragment.this.selectItem(position);
            }
        });
        // Seven labels in this order map to positions 0 to 6, and the saved position indexes into
        // this array.
        this.drawerListView.setAdapter(new ArrayAdapter(getActionBar().getThemedContext(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, new String[]{getString(R.string.overviewTitle), getString(R.string.clientsTitle), getString(R.string.devicesTitle), getString(R.string.portsTitle), getString(R.string.pingTitle), getString(R.string.traceTitle), getString(R.string.extraToolTitle)}));
        this.drawerListView.setItemChecked(this.currentPosition, true);
        return this.drawerListView;
    }
}

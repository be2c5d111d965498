/*
 * Shows the engine's router devices as a vertical list or grid, each row with a status icon, a
 * name and a nested list of that device's clients. onCreateView takes the ExtenderEngine
 * singleton, registers a tick listener and builds the DeviceAdapter. Each engine tick then
 * rebuilds the adapter's items from the engine's device list. A separate Handler loop runs
 * refreshTask every refreshIntervalMs and is started when the view is created. onDestroyView stops
 * that loop and unregisters the listener, and this must happen while store is still set.
 */
package app.netmap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.extender.ClientEntry;
import app.extender.RouterDevice;
import app.extender.ExtenderEngine;
import com.teltario.aiextender.R;

public class DeviceListFragment extends Fragment {

    /**
     * Adapter for one device's clients in the nested ListView; DeviceAdapter creates a new one on
     * every bind.
     */
    public class ClientAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener {
        /**
         * Holds ClientEntry objects that are cast back on read; setDevice replaces the whole
         * contents.
         */
        public ArrayList items;
        private Context context = null;
        private LayoutInflater inflater = null;

        public ClientAdapter(Context context) {
            super();

            items = new ArrayList();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int position) {
            // Returns the client's name rather than the entry itself, so callers that need the
            // status must read items directly.
            return ((ClientEntry)items.get(position)).name;
        }

        public void setDevice(RouterDevice device) {
            // Clears before adding so a rebind shows only this device's clients, then notifies the
            // list to redraw.
            items.clear();
            items.addAll(device.clients);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when no recycled row is given; a recycled row keeps its views, and all
            // three of them are overwritten below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.client_entry, parent, false);
            }

            ImageView icon = view.findViewById(R.id.imageview_client);
            TextView name = view.findViewById(R.id.textview_name);
            TextView status = view.findViewById(R.id.textview_status);

            ClientEntry clientEntry = (ClientEntry)items.get(position);

            // The icon color comes from the row position, not from the client: positions 0, 1, 2
            // and 3 give green, yellow, red and then green again, since 3 % 3 is 0.
            switch (position % 3) {

                case 0:
                    icon.setImageResource(R.drawable.client_green);
                    break;

                case 1:
                    icon.setImageResource(R.drawable.client_yellow);
                    break;

                default:
                case 2:
                    icon.setImageResource(R.drawable.client_red);
                    break;
            }
            name.setText(clientEntry.name);

            status.setText(clientEntry.status);

            // Tags the row with its position offset by 1000, so row 2 carries 1002.
            view.setTag(position + 1000);
            return view;
        }
    }

    // Customize parameters
    private int columnCount = 1;

    public class DeviceAdapter extends RecyclerView.Adapter {
        private ArrayList items;

        /**
         * Caches the row's views once per inflation so that binds skip the lookups; device is
         * reassigned on every bind.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            public RouterDevice device;
            public final View itemView;
            public final ImageView iconView;
            public final TextView nameView;
            public final ListView clientList;

            public DeviceViewHolder(View view) {
                super(view);
                itemView = view;
                iconView = view.findViewById(R.id.imageview_state);
                nameView = view.findViewById(R.id.textview_name);
                clientList = view.findViewById(R.id.listview_status);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        public DeviceAdapter() {
            items = new ArrayList();
        }

        @Override
        public int getItemViewType(int position){
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                     int position) {
            RouterDevice device = (RouterDevice)items.get(position);
            DeviceViewHolder deviceHolder = (DeviceViewHolder)holder;
            deviceHolder.device = device;
            // Online and Connected gives a green icon, Online with any other connection state
            // gives yellow, and any other status gives red. Both fields are compared with equals,
            // so a null status or state throws.
            if (device.status.equals("Online")) {
                if (device.connectionState.equals("Connected")) {
                    deviceHolder.iconView.setImageResource(R.drawable.gw_green);
                }
                else {
                    deviceHolder.iconView.setImageResource(R.drawable.gw_yellow);
                }
            }
            else {
                deviceHolder.iconView.setImageResource(R.drawable.gw_red);
            }
            deviceHolder.nameView.setText(device.name);

            // A fresh ClientAdapter per bind means recycled rows never share a client list;
            // getActivity supplies its context.
            ClientAdapter adapter = new ClientAdapter(getActivity());

            adapter.setDevice(device);

            deviceHolder.clientList.setAdapter(adapter);

            // Size the nested list so that all of its rows are shown
            int totalHeight = 0;
            int totalDividersHeight = 0;
            // Measures only the first client row and assumes every row has its height. For
            // example, 3 clients of 48 px with 2 px dividers give 144 + 2 × 2 = 148 px. With no
            // clients the height becomes 0.
            if (adapter.getCount() > 0) {
                View listItem = adapter.getView(0, null,
                        deviceHolder.clientList);
                // measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height.
                listItem.measure(0, 0);
                totalHeight = listItem.getMeasuredHeight() * adapter.getCount();
                totalDividersHeight = deviceHolder.clientList
                    .getDividerHeight() * (adapter.getCount() - 1);
            }
            // An explicit height makes the nested list show every client instead of scrolling
            // inside the outer RecyclerView row.
            ViewGroup.LayoutParams params =
                deviceHolder.clientList.getLayoutParams();
            params.height = totalHeight + totalDividersHeight;
            deviceHolder.clientList.setLayoutParams(params);
            deviceHolder.clientList.requestLayout();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the store's devices. Unless forceMatch is set, only devices whose type is
         * Repeater, PLC or WMP are kept.
         */
        public void reloadItems() {
            items.clear();
            items.addAll(store.devices);
            // Iterates backward so that removing index i does not shift entries that have not been
            // visited yet.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!store.forceMatch) {
                    RouterDevice device = (RouterDevice) items.get(i);
                    if (device.type.equals("Repeater")
                            || device.type.equals("PLC")
                            || device.type.equals("WMP")) {
                        continue;
                    }
                    items.remove(i);
                }
            }
            // Notifies the whole set, so every visible row is rebound and its client list is
            // rebuilt.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Non-null only while the refresh loop runs; startRefresh and stopRefresh use it as the
     * running flag.
     */
    private Handler refreshHandler = null;
    private long refreshIntervalMs = 1000;
    /**
     * Counts completed refresh ticks.
     */
    private long tickCount = 0;
    private ExtenderEngine store = null;
    private DeviceAdapter adapter = null;
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // Reposts before doing the tick's work so the loop keeps its interval; stopRefresh
            // cancels the pending post.
            refreshHandler.postDelayed(refreshTask, refreshIntervalMs);

            onRefreshTick();

            tickCount += 1;
        }
    };

    ExtenderEngine.TimeListener storeListener = new ExtenderEngine.TimeListener() {
        @Override
        public boolean onTick(long tick) {
            // Each engine tick rebuilds the device list from the store and reports true.
            if (store.discoverState == 1 || store.discoverState != 2) {
                adapter.reloadItems();
                return true;
            }
            adapter.reloadItems();
            return true;
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DeviceListFragment() {
    }

    @SuppressWarnings("unused")
    public static DeviceListFragment newInstance(int columnCount) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        // onCreate reads this key back into columnCount.
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Stops the loop and unregisters before clearing store, because removeTimeListener is
        // called through it.
        stopRefresh();
        store.removeTimeListener(storeListener);
        store = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void stopRefresh() {
        if (refreshHandler == null) {
            return;
        }

        // A null token removes every pending post and message on this handler, so a queued
        // refreshTask never runs.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = null;
    }

    public void startRefresh() {
        if (refreshHandler != null) {
            return;
        }

        // Handler() binds to the calling thread's looper; since onCreateView calls this, ticks run
        // on the UI thread.
        refreshHandler = new Handler();
        refreshHandler.postDelayed(refreshTask, refreshIntervalMs);
    }

    public void onRefreshTick() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments columnCount stays at 1, which gives a linear list.
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_device_list, container, false);

        // Registered here and removed in onDestroyView, so each registration is paired with one
        // view lifetime.
        store = ExtenderEngine.getInstance();
        store.addTimeListener(storeListener);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView)view;
            // A count of 0 or 1 gives a single-column LinearLayoutManager; 2 or more gives a grid
            // with that many columns.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(
                        new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context,
                        columnCount));
            }

            adapter = new DeviceAdapter();
            // Loads once now so the list is filled before the first engine tick arrives.
            adapter.reloadItems();
            recyclerView.setAdapter(adapter);
        }
        startRefresh();
        return view;
    }
}

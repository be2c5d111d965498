package app.nettool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.Activity_NetworkToolCard;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Probes the service ports of NetConstants.serviceByPort on one host and lists the open ones,
 * which are kept in the host's WifiDeviceInfo.services as port Strings. An http or https row opens
 * the service in the tool's web page.
 */
public class HostScanFragment extends Fragment {

    private final int foundCode = 1;
    private final int doneCode = 2;
    private final int connectTimeout = 1000;

    private View rootView = null;
    private TextView hostText = null;
    private ProgressBar progressBar = null;
    private ServiceAdapter adapter = null;

    private WifiDeviceInfo target = null;
    private boolean scanning = false;
    /**
     * Counts the scans, so that a port found by an earlier scan is dropped.
     */
    private int scanNumber = 0;

    public static HostScanFragment newInstance() {
        return new HostScanFragment();
    }

    public void setTarget(WifiDeviceInfo device) {
        this.target = device;
    }

    /**
     * Can be called before the view exists; the view shows the results when it is created.
     */
    public void requestScan() {
        if (target == null) {
            return;
        }
        final WifiDeviceInfo device = target;
        final int number = ++scanNumber;
        device.services.clear();
        scanning = true;
        updateViews();

        Thread thread = new Thread() {
            @Override
            public void run() {
                ArrayList<String> ports = new ArrayList<String>(NetConstants.serviceByPort.keySet());
                Collections.sort(ports, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                    }
                });
                for (String port : ports) {
                    if (number != scanNumber) {
                        return;
                    }
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(device.ssid, Integer.parseInt(port)), connectTimeout);
                        handler.sendMessage(handler.obtainMessage(foundCode, number, 0, port));
                    } catch (Exception ex) {
                        // Refused or no answer: the port is closed.
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                handler.sendMessage(handler.obtainMessage(doneCode, number, 0));
            }
        };
        thread.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == scanNumber) {
                switch (msg.what) {
                    case foundCode:
                        target.services.add(msg.obj);
                        break;
                    case doneCode:
                        scanning = false;
                        break;
                }
                updateViews();
            }
            super.handleMessage(msg);
        }
    };

    private void updateViews() {
        if (rootView == null || target == null) {
            return;
        }
        String text = target.ssid;
        if (scanning) {
            text += "  Scanning...";
        } else if (target.services.size() == 0) {
            text += "  No open port";
        }
        hostText.setText(text);
        progressBar.setVisibility(scanning ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * "80" gives {"http", "World Wide Web HTTP"}.
     */
    private static String[] service(String port) {
        String value = (String) NetConstants.serviceByPort.get(port);
        int comma = value.indexOf(',');
        return new String[] { value.substring(0, comma), value.substring(comma + 1) };
    }

    /**
     * The page address of an http or https service, null for other services.
     */
    private String serviceUrl(String port) {
        String name = service(port)[0];
        if (name.equals("http") || name.equals("https")) {
            return name + "://" + target.ssid + ":" + port + "/";
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.host_scan_fragment, container, false);
        hostText = rootView.findViewById(R.id.hostText);
        progressBar = rootView.findViewById(R.id.progressBar);
        adapter = new ServiceAdapter();
        ListView listView = rootView.findViewById(R.id.serviceListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = serviceUrl((String) adapter.getItem(position));
                if (url != null) {
                    ((Activity_NetworkToolCard) getActivity()).openUrl(url);
                }
            }
        });
        updateViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * Rows of the target's open ports: name, port, description, state and the page address.
     */
    class ServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (target == null) ? 0 : target.services.size();
        }

        @Override
        public Object getItem(int position) {
            return target.services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_row_layout, parent, false);
                holder = new ResultViewHolder();
                holder.titleText = convertView.findViewById(R.id.titleText);
                holder.valueText = convertView.findViewById(R.id.valueText);
                holder.detailText = convertView.findViewById(R.id.detailText);
                holder.statusText = convertView.findViewById(R.id.statusText);
                holder.extraText = convertView.findViewById(R.id.extraText);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            String port = (String) getItem(position);
            String[] service = service(port);
            String url = serviceUrl(port);
            holder.titleText.setText(service[0]);
            holder.valueText.setText(port + "/tcp");
            holder.detailText.setText(service[1]);
            holder.statusText.setText("open");
            holder.extraText.setText(url != null ? url : "");
            return convertView;
        }
    }
}

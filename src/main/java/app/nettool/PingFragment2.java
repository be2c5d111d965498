package app.nettool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.WifiScanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to the typed host: one ping per hop with a growing time to live. The router that
 * drops the ping names the hop; the trace ends at the hop where the host itself answers.
 */
public class PingFragment2 extends Fragment {

    private final int startCode = 1;
    private final int hopCode = 2;
    private final int doneCode = 3;
    private final int maxHops = 30;

    /**
     * "64 bytes from 10.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms" is the host's answer,
     * "From 10.0.0.254 icmp_seq=1 Time to live exceeded" a router on the way.
     */
    static final Pattern replyPattern = Pattern.compile("bytes from ([0-9a-fA-F.:]+?):? .*time=([0-9.]+) ms");
    static final Pattern exceededPattern = Pattern.compile("From ([0-9a-fA-F.:]+?):? .*exceeded", Pattern.CASE_INSENSITIVE);

    private View rootView = null;
    private Button traceButton;
    private EditText hostField;
    private TextView outputText;
    private HopAdapter adapter;
    ArrayList<TracerouteHop> hops = new ArrayList<TracerouteHop>();

    public static PingFragment2 newInstance() {
        return new PingFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null)
                parent.removeView(this.rootView);
        } else {
            this.rootView = inflater.inflate(R.layout.trace_layout, container, false);
            this.hostField = this.rootView.findViewById(R.id.wifi_hostname);
            this.outputText = this.rootView.findViewById(R.id.outputText);
            this.adapter = new HopAdapter();
            ((ListView) this.rootView.findViewById(R.id.ping_view)).setAdapter(this.adapter);
            this.traceButton = this.rootView.findViewById(R.id.about_ping);
            this.traceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(startCode);
                }
            });
        }
        return this.rootView;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case startCode:
                    if (!WifiScanner.getInstance().isNetworkConnected()) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        dlg.setTitle("Alert");
                        dlg.setMessage("Please enable your internet first!");
                        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dlg.show();
                    } else {
                        startTrace();
                    }
                    break;
                case hopCode:
                    hops.add((TracerouteHop) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case doneCode:
                    traceButton.setEnabled(true);
                    outputText.setText((String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void startTrace() {
        final String host = hostField.getText().toString().trim();
        hops.clear();
        adapter.notifyDataSetChanged();
        outputText.setText("Tracing...");
        traceButton.setEnabled(false);
        new Thread() {
            public void run() {
                String result = "No response!";
                try {
                    InetAddress.getByName(host);
                    for (int ttl = 1; ttl <= maxHops; ttl++) {
                        TracerouteHop hop = probeHop(host, ttl);
                        handler.sendMessage(handler.obtainMessage(hopCode, hop));
                        if (hop.isReachable()) {
                            result = "";
                            break;
                        }
                    }
                } catch (Exception e) {
                    result = "Unknown host!";
                }
                handler.sendMessage(handler.obtainMessage(doneCode, result));
            }
        }.start();
    }

    /**
     * One ping with the given time to live. A hop that does not answer has the address "*".
     */
    private TracerouteHop probeHop(String host, int ttl) throws Exception {
        long start = System.nanoTime();
        Process process = new ProcessBuilder("ping", "-n", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host)
                .redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
        } finally {
            process.destroy();
        }
        float elapsed = (System.nanoTime() - start) / 1000000f;
        return parseHop(output.toString(), elapsed);
    }

    static TracerouteHop parseHop(String output, float elapsed) {
        Matcher reply = replyPattern.matcher(output);
        if (reply.find()) {
            String ip = reply.group(1);
            return new TracerouteHop(hostName(ip), ip, Float.parseFloat(reply.group(2)), true);
        }
        Matcher exceeded = exceededPattern.matcher(output);
        if (exceeded.find()) {
            String ip = exceeded.group(1);
            return new TracerouteHop(hostName(ip), ip, elapsed, false);
        }
        return new TracerouteHop("*", "*", elapsed, false);
    }

    private static String hostName(String ip) {
        try {
            return InetAddress.getByName(ip).getCanonicalHostName();
        } catch (Exception e) {
            return ip;
        }
    }

    /**
     * Rows of the hops: number, host name, address, time and whether the host was reached.
     */
    class HopAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hops.size();
        }

        @Override
        public Object getItem(int position) {
            return hops.get(position);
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
            TracerouteHop hop = hops.get(position);
            holder.titleText.setText(String.valueOf(position + 1));
            holder.valueText.setText(hop.getHostname());
            holder.detailText.setText(hop.getIp());
            holder.statusText.setText(String.format("%.2f ms", hop.getMilliseconds()));
            holder.extraText.setText(hop.isReachable() ? "reached" : "");
            return convertView;
        }
    }
}

/*
 * Screen that pings a typed host three times, then prints one summary line per kept reply and the
 * average round-trip time. A button click posts a start message to the fragment's handler, which
 * checks connectivity and calls startPing. startPing spawns a worker thread that runs the system
 * ping command once per round and keeps outputs containing "ttl" in the shared pingResults list.
 * When the worker finishes, it posts a done message, and the handler parses each kept output with
 * one regex and writes the summary into the text view. The button stays disabled from start to
 * done.
 */
package app.nettool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.WifiScanner;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingFragment extends Fragment {

    /**
     * Handler message codes: start comes from the button, result appends the text carried in
     * msg.obj, and done comes from the worker after its last round.
     */
    private final int startCode = 1;
    private final int resultCode = 2;
    private final int doneCode = 3;
    private View rootView = null;

    private Button pingButton;
    private EditText hostField;
    private TextView outputText;
    /**
     * Raw list of complete ping outputs, filled by the worker thread and read by the handler after
     * the done message; it is cleared at the start of each run.
     */
    ArrayList pingResults = new ArrayList();

    public static PingFragment newInstance() {
        return new PingFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A reused root may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        if(this.rootView != null){
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if(parent != null)
                parent.removeView(this.rootView);
        }
        else {
            // On first creation only, the views are inflated and looked up once; later calls reuse
            // these references together with the click listener.
            this.rootView = inflater.inflate(R.layout.ping_layout, container, false);
            this.hostField = this.rootView.findViewById(R.id.wifi_hostname);
            this.outputText = this.rootView.findViewById(R.id.outputText);

            this.pingButton = this.rootView.findViewById(R.id.about_ping);
            this.pingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(startCode);
                }
            });
        }

        return this.rootView;
    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and messages sent from the worker thread are handled there.
     */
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
                        startPing();
                    }
                    break;
                case resultCode:
                    if (msg.obj != null)
                    {
                        outputText.append((String) msg.obj);
                    }
                    break;
                case doneCode:
                    // The screen is cleared and the button re-enabled before the handler decides
                    // what to print, so an empty run ends with just "No response!".
                    outputText.setText("");
                    pingButton.setEnabled(true);

                    if (pingResults.size() == 0)
                    {
                        outputText.append("No response!");
                    }
                    else {
                            // A screen left while the pings ran has no texts to write the replies with.
                            if (!isAdded())
                                break;
                            float avgtime = 0;
                            for (int i = 0; i < pingResults.size(); ++i)
                            {
                                String result = (String)pingResults.get(i);
                                // The groups capture, in order: 1 the target address, 2 the text
                                // after it up to the next dot, 3 the byte count, 4 the sequence
                                // number, 5 the TTL, 6 the time with its ms suffix, 7 packets
                                // sent, 8 received, 9 loss percentage, 10 total time, then the
                                // four slash-separated values after "= ". DOTALL and MULTILINE let
                                // one match span the whole output while ^ anchors at line starts.
                                Pattern p = Pattern.compile("^PING\\b[^(]*\\(([^)]*)\\)\\s([^.]*)\\..*?^(\\d+\\sbytes).*?icmp_seq=(\\d+).*?ttl=(\\d+).*?time=(.*?ms).*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?(\\d+%)\\spacket\\sloss.*?time\\s(\\d+ms).*?=\\s([^\\/]*)\\/([^\\/]*)\\/([^\\/]*)\\/(.*?)\\sms", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                                Matcher m = p.matcher(result);

                                // Each line starts with the output's index in pingResults, and
                                // only groups 1, 3, 5, 6 and 9 are added to it; an output the
                                // regex does not match prints the index alone.
                                String replyText = getString(R.string.ping_index) + " " + i;
                                while (m.find()) {
                                    for (int j = 0; j < m.groupCount()+1; j++) {
                                        if (j == 1)
                                            replyText += ", " + getString(R.string.ping_address) + " " + m.group(j);
                                        if (j == 3)
                                            replyText += ", " + getString(R.string.ping_bytes) + " " + m.group(j);
                                        else if (j == 5)
                                            replyText += ", " + getString(R.string.ping_ttl) + " " + m.group(j);
                                        else if (j == 6) {
                                            String time = m.group(j);
                                            replyText += ", " + getString(R.string.ping_time) + " " + time;
                                            // A group 6 value such as "12.3 ms" loses "ms" before
                                            // parsing, and Float.valueOf trims the leftover space.
                                            avgtime += Float.valueOf(time.replace("ms", ""));
                                        }
                                        else if (j == 9)
                                            replyText += ", " + getString(R.string.ping_loss) + " " + m.group(j);
                                    }
                                }

                                outputText.append(replyText);
                                outputText.append("\n\n");
                            }
                            // The average is the sum of the parsed times over the number of kept
                            // outputs: times of 10.5, 12.0 and 11.5 give 34.0 / 3 = 11.33, which
                            // is printed with two decimals.
                            avgtime /= pingResults.size();

                            outputText.append(getString(R.string.ping_average) + ": " + String.format("%.2f", avgtime) + " ms");
                            outputText.append("\n\n");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs only when there is an active, connected network; otherwise it returns without any
     * message.
     */
    private void startPing() {

        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            final String host = hostField.getText().toString();
            final Thread thread = new Thread() {
                public void run() {
                    // Three separate single-packet runs, so at most three outputs reach the
                    // summary.
                    int count = 3;

                    for (int i = 0; i < count; i++) {
                        String output = "";
                        Process process = null;
                        try {
                            Thread.sleep(10);
                            ProcessBuilder processBuilder = new ProcessBuilder();
                            // Error output is merged into the same stream, so error text also
                            // lands in output. Only outputs containing "ttl" are kept.
                            process =
                                    processBuilder.command("ping", "-c", "1", "-w", "5", host)
                                            .redirectErrorStream(true)
                                            .start();

                            InputStream in = process.getInputStream();
                            OutputStream out = process.getOutputStream();
                            InputStreamReader reader = new InputStreamReader(in, "utf-8");

                            // Reads until end of stream, which comes when ping exits; each byte is
                            // cast straight to a char, which keeps ASCII output as it is.
                            for (; ; ) {
                                int c = in.read();
                                if (c != -1) {
                                    output += (char) c;
                                } else {
                                    break;
                                }
                            }
                            out.close();
                            in.close();

                            reader.close();
                        } catch (Exception e) {

                        } finally {
                            // The finally block also runs after an exception, so any text that
                            // arrived before the failure is still checked.
                            if (process != null)
                                process.destroy();

                            // Keeps only outputs with "ttl" after their first character; because
                            // the error stream is merged in, output without it adds nothing.
                            if (output.indexOf("ttl") > 0) {
                                pingResults.add(output);
                            }
                        }
                    }
                    // Sent after all three rounds, even when every round failed, so the button
                    // comes back enabled.
                    handler.sendEmptyMessage(doneCode);
                }
            };

            // Cleared before the worker starts, so its additions are not wiped.
            pingResults.clear();
            outputText.setText("");
            pingButton.setEnabled(false);
            thread.start();
        }
    }

}

/*
 * Screen showing the phone's public address together with its Wi-Fi, DHCP and location details.
 * Each time the view is created, a message tells the handler to show a loading text and start
 * FetchIpInfoTask. The task's background step fetches a plain-text report over HTTPS. Its
 * onPostExecute, back on the UI thread, parses that report, fills the address field and builds the
 * details text from WifiManager, DHCP data and GeoLocation. readStream turns the response body
 * into a string for the task.
 */
package app.nettool;

import android.app.Activity;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.WifiScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WifiInfoFragment extends Fragment {

    private final int stateCode = 1;

    private View rootView = null;

    private WifiScanner networkHelper = WifiScanner.getInstance();
    private TextView infoText;
    private TextView ipText;

    public static WifiInfoFragment newInstance() {
        return new WifiInfoFragment();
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
        // A reused root is detached from its previous parent before it is returned again.
        if(this.rootView != null){
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if(parent != null)
                parent.removeView(this.rootView);
        }
        else {
            this.rootView = inflater.inflate(R.layout.wifi_info_layout, container, false);
            this.ipText = this.rootView.findViewById(R.id.ip_address);
            this.infoText = this.rootView.findViewById(R.id.wifi_info);
        }

        // Sent on every view creation, not only the first, so returning to the screen fetches
        // again.
        handler.sendEmptyMessage(stateCode);

        return this.rootView;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case stateCode:
                    // Stays on screen until the fetch ends, then onPostExecute replaces it.
                    ipText.setText("Loading...");
                    new FetchIpInfoTask().execute();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks into a StringWriter and closes the
     * stream even if a read fails. A null stream gives "", and exceptions from reading propagate
     * to the caller.
     */
    private String readStream(InputStream is) throws IOException {
        String res = "";
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            res = writer.toString();
        }
        return res;
    }

    private class FetchIpInfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            HttpsURLConnection urlConnection = null;
            String response = "";
            try {
                URL url = new URL("https://ifcfg.me/all");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(20000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                // getResponseCode sends the request and waits for the status line, so this is
                // where the connect and read timeouts take effect.
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(urlConnection.getInputStream());
                }
            } catch (Exception e) {
            }
            return response;
        }
        @Override
        protected void onPostExecute(String result) {
            // A screen left while the fetch ran has no activity for the details below.
            if (getActivity() == null) {
                return;
            }
            // A failed fetch gives "": the public address then reads "No response!", and the
            // phone's own details below are shown all the same.
            String ipAddress = TextUtils.isEmpty(result) ? "No response!" : "";
            String location = "";
            String isp = "";
            String country = "";

            // Each line made of a label, one separator character and then the value is cut after
            // that character and trimmed. For example, "ISP: Net" has "ISP" at 0, so cutting at 0
            // + 4 leaves " Net" and then "Net". Lines that start with none of the four labels are
            // ignored, and an empty result splits into one empty line.
            String lines[] = result.split("\n");

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // lastIndexOf finds the last copy of the label in the line, so if the value
                // repeats the label, the cut starts after that later copy.
                if (line.startsWith("IP")) {
                    ipAddress = line.substring(line.lastIndexOf("IP") + 3, line.length()).trim();
                } else if (line.startsWith("Host")) {
                    location = line.substring(line.lastIndexOf("Host") + 5, line.length()).trim();
                } else if (line.startsWith("ISP")) {
                    isp = line.substring(line.lastIndexOf("ISP") + 4, line.length()).trim();
                } else if (line.startsWith("Country")) {
                    country = line.substring(line.lastIndexOf("Country") + 8, line.length()).trim();
                }
            }

            ipText.setText(ipAddress);

            // The location fields stay empty and the coordinates stay 0.0 unless GeoLocation
            // reports itself available.
            String countryStr = "";
            String city = "";
            String postcode = "";
            double latitude = 0;
            double longitude = 0;

            GeoLocation geo = new GeoLocation(getActivity());
            if(geo.isAvailable() == true)
            {
                countryStr += geo.getCountry();
                city += geo.getCity();
                postcode += geo.getPostalCode();
                latitude = geo.getLatitude();
                longitude = geo.getLongitude();
            }

            WifiManager mainWifi = networkHelper.getWifiManager();
            WifiInfo wifiInfo = mainWifi.getConnectionInfo();
            DhcpInfo dhcpInfo = mainWifi.getDhcpInfo();
            // calculateSignalLevel maps the RSSI in dBm onto levels 0 to 99, which are shown as a
            // percentage.
            int signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);

            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            int freq = networkHelper.getCurrentFrequency();

            // formatIpAddress turns each int address, stored low byte first, into dotted form; an
            // int of 0 prints 0.0.0.0.
            String internalIPAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            String macAddress = wifiInfo.getMacAddress();
            String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
            String mask = Formatter.formatIpAddress(dhcpInfo.netmask);
            String dns1 = Formatter.formatIpAddress(dhcpInfo.dns1);
            String dns2 = Formatter.formatIpAddress(dhcpInfo.dns2);
            String serverIPAddress = Formatter.formatIpAddress(dhcpInfo.serverAddress);

            // Lines follow a fixed order: the parsed "Host" value appears as the host location and
            // the ISP appears as returned, while the lease duration is printed as the raw number.
            String info = "";
            info += "Signal strength: " + String.valueOf(signal) + "%\n";
            info += "Country: " + countryStr + "\n";
            info += "City: " + city + "\n";
            info += "PostalCode: " + postcode + "\n";
            info += "latitude: " + String.valueOf(latitude) + "\n";
            info += "longitude: " + String.valueOf(longitude) + "\n";
            // getSSID wraps a UTF-8 network name in double quotes, so they are stripped here.
            info += "SSID: " + ssid.replace("\"", "") + "\n";
            info += "Host location: " + location + "\n";
            info += "ISP: " + isp + "\n";
            info += "Internal IPAddress: " + internalIPAddress + "\n";
            info += "MAC Address: " + macAddress + "\n";
            info += "Mask: " + mask + "\n";
            info += "Gateway: " + gateway + "\n";
            info += "DNS Server 1: " + dns1 + "\n";
            info += "DNS Server 2: " + dns2 + "\n";
            info += "BSSID: " + bssid + "\n";
            info += "Frequency: " + String.valueOf(freq) + " MHz\n";
            info += "Duration: " + String.valueOf(dhcpInfo.leaseDuration) + "\n";
            info += "Server IPAddress: " + serverIPAddress + "\n";

            infoText.setText(info);
            super.onPostExecute(result);
        }
    }
}

/*
 * Screen where the user types an address and applies it as a static Wi-Fi IP by writing system
 * settings. The view is inflated once and cached. Its apply button posts a message to the
 * fragment's handler. If the app may write system settings, the handler stores the typed address
 * together with fixed DNS, gateway and netmask values. A list view on the same screen is bound to
 * a PingAdapter built from the activity.
 */
package app.nettool;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.WifiScanner;

public class StaticIpFragment extends Fragment {

    private final int enableCode = 1;
    private final int applyCode = 2;

    private View rootView = null;
    private PingAdapter adapter = null;
    private ListView listView = null;

    private Button applyButton;
    private EditText ipField;
    private WifiScanner networkHelper = WifiScanner.getInstance();

    public static StaticIpFragment newInstance() {
        return new StaticIpFragment();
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
        super.onCreateView(inflater, container, savedInstanceState);
        // A reused root is detached from its old parent, since Android will not add a view that
        // already has one.
        if(this.rootView != null){
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if(parent != null)
                parent.removeView(this.rootView);
        }
        else {
            this.rootView = inflater.inflate(R.layout.static_ip_layout, container, false);

            adapter = new PingAdapter(this.getActivity());

            /*attaching the adapter instance into the list view*/
            this.listView = this.rootView.findViewById(R.id.ping_view);
            this.listView.setAdapter(adapter);

            this.ipField = this.rootView.findViewById(R.id.wifi_hostname);

            this.applyButton = this.rootView.findViewById(R.id.apply_button);
            this.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(applyCode);
                }
            });
        }

        return this.rootView;
    }

    /**
     * Bound to the looper of the thread that creates the fragment; the apply case does nothing,
     * and shows nothing to the user, when the permission is missing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case applyCode:

                    // Settings.System.canWrite reports whether the write-settings permission was
                    // granted; without it putString throws, so this check guards all six writes.
                    if (Settings.System.canWrite(getContext().getApplicationContext()))
                    {
                        // The static-IP flag is written first, then fixed DNS, gateway and a
                        // 24-bit netmask, and finally the address exactly as typed in the field,
                        // all as string values.
                        Settings.System.putString(getActivity().getContentResolver(), "wifi_use_static_ip", "1");
                        Settings.System.putString(getActivity().getContentResolver(), "wifi_static_dns1", "192.168.0.2");
                        Settings.System.putString(getActivity().getContentResolver(), "wifi_static_dns2", "192.168.0.3");
                        Settings.System.putString(getActivity().getContentResolver(), "wifi_static_gateway", "192.168.0.1");
                        Settings.System.putString(getActivity().getContentResolver(), "wifi_static_netmask", "255.255.255.0");
                        Settings.System.putString(getActivity().getContentResolver(), "wifi_static_ip", ipField.getText().toString());
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

}

/*
 * Shows a FAQ web page in a WebView and retries the load once the engine reports the WAN
 * reachable. onActivityCreated finds the views in the host activity, starts the load and sets
 * loaded. A main-frame load error shows a failure message, hides the WebView and clears loaded.
 * The engine tick listener, registered in onCreateView and removed in onDestroyView, reloads when
 * loaded is false and store.wanReachable is true. The loaded flag is therefore the state that the
 * WebView callbacks and the ticks share.
 */
package app.netmap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.extender.ExtenderEngine;
import com.teltario.aiextender.R;
import app.extender.LogHelper;

public class FaqFragment extends Fragment {

    // Customize parameters
    private int columnCount = 1;
    private ExtenderEngine store = null;
    private TextView messageView = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private boolean loaded = false;

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back is consumed only when the page has history. The down event is swallowed and the
            // up event goes back, so one press moves back one page. Without history, returning
            // false lets the activity handle back.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                WebView webView = (WebView)v;

                if (webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    webView.goBack();
                    return true;
                }
            }
            return false;
        }
    };

    ExtenderEngine.TimeListener storeListener = new ExtenderEngine.TimeListener() {
        @Override
        public boolean onTick(long tick) {
            // Returns false until onActivityCreated has set the WebView, and after onDestroyView
            // has cleared store.
            if (webView == null) {
                return false;
            }
            if (store == null) {
                return false;
            }

            // Sets loaded before reloading so later ticks do not reload again; only a main-frame
            // error clears it.
            if (store.wanReachable && !loaded) {
                LogHelper.logMessage("AiExtender", "FaqFragment reload "
                    + tick);
                messageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loaded = true;
                webView.reload();
            }
            return true;
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FaqFragment() {
    }

    @SuppressWarnings("unused")
    public static FaqFragment newInstance(int columnCount) {
        FaqFragment fragment = new FaqFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before clearing store, because the call goes through it; a tick that still
        // arrives afterward sees store null and returns false.
        store.removeTimeListener(storeListener);
        store = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* When the host activity is done with its onCreate
    (that includes to inflate the ui), then --
        add any views -- referencing them, if needed, to the controller vars
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up in the host activity, not in this fragment's view, so they must
        // exist in the activity once its creation is done.
        messageView = getActivity().findViewById(R.id.textview_message);
        messageView.setText("");
        messageView.setVisibility(View.GONE);
        webView = getActivity().findViewById(R.id.web_view);
        progressBar = getActivity().findViewById(R.id.progress_devices);
        progressBar.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                LogHelper.logMessage("AiExtender",
                    "FaqFragment onPageFinished");
                try {
                    // After a main-frame error loaded is false, so only the spinner is hidden and
                    // the failure message stays over the hidden WebView.
                    if (!loaded) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }

                    messageView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                catch (Exception e) {
                    LogHelper.logMessage("AiExtender",
                        "FaqFragment onPageFinished exception");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                LogHelper.logMessage("AiExtender",
                        "FaqFragment onReceivedError");
                // A failed image or script of the page leaves the page shown.
                if (!request.isForMainFrame()) {
                    return;
                }
                messageView.setText(R.string.failed_internet);
                messageView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // Clearing loaded lets the next tick with the WAN reachable retry the load.
                loaded = false;
                super.onReceivedError(view, request, error);
            }
        });
        webView.setOnKeyListener(keyListener);
        webView.setBackgroundColor(Color.WHITE);
        webView.loadUrl(getString(R.string.faq_url));
        // loaded is set once loadUrl is called, before the page finishes; an error that arrives
        // later resets it.
        loaded = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_faq, container, false);

        store = ExtenderEngine.getInstance();
        store.addTimeListener(storeListener);

        return view;
    }
}

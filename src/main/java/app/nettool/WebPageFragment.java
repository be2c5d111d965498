/*
 * Shows one web page in a WebView, with a progress bar while it loads and an error text in its
 * place when the main page fails. setUrl has to be called before the view is created, because
 * onCreateView loads the URL at once. The loaded flag, set true when loading starts and false by a
 * main-frame error, decides in onPageFinished whether the page is revealed or only the progress
 * bar is hidden. A certificate error opens a dialog whose two buttons both cancel that load.
 */
package app.nettool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;

public class WebPageFragment extends Fragment {
	private WebView webView = null;
	private Context appContext = null;
	private final int unusedType = 1;
	private View rootView = null;
	private TextView errorText = null;
	private ProgressBar progressBar = null;
	private boolean loaded = false;
	/**
	 * Starts empty; onCreateView loads whatever value is set at that moment.
	 */
	private String url = "";
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				break;

			}

			super.handleMessage(msg);
		}
	};

	public static WebPageFragment newInstance() {
		return new WebPageFragment();
	}

	public WebPageFragment() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void setUrl(String url) {
		this.url = url;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		appContext = getActivity();
		rootView = inflater.inflate(R.layout.fragment_web_page, container, false);
		webView = rootView.findViewById(R.id.web_view);
		errorText = rootView.findViewById(R.id.error_text);
		progressBar = rootView.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					// After a main-frame error loaded is false, so only the progress bar goes and
					// the error text stays in place of the hidden WebView.
					if (!loaded) {
						progressBar.setVisibility(View.GONE);
						return;
					}

					errorText.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} catch (Exception ex) {
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// This fires for each failing request; a failed image or script leaves the page shown.
				if (!request.isForMainFrame()) {
					return;
				}
				errorText.setText("No internet connection");
				errorText.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);

				// Makes the following onPageFinished keep the error view rather than reveal the
				// page.
				loaded = false;

				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
				// Both buttons call cancel on the handler, so the page with the certificate error
				// is not loaded.
				AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
				dialog.setTitle("SSL Error");
				dialog.setMessage("This browser does not trust the server's security credentials. This may be due to incorrect settings, or an attacker to intercept your connection. The page is not loaded.");
				dialog.setCancelable(true);
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sslHandler.cancel();
					}
				});
				dialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sslHandler.cancel();
					}
				});
				dialog.show();
			}
		});
		webView.setBackgroundColor(Color.WHITE);
		// The client callbacks run later on the main thread, so they already see loaded set to
		// true below.
		webView.loadUrl(url);
		webView.reload();
		loaded = true;
		return rootView;
	}

}

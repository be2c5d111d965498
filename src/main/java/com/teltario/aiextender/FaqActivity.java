/*
 * Shows the FAQ screen: the faq_activity layout with a FaqFragment placed in its netmap_content
 * container, under an action bar titled with the FAQ string and an up arrow. The up arrow finishes
 * the activity, and the feedback menu item hands this activity to the shared ExtenderEngine's
 * sendFeedback.
 */
package com.teltario.aiextender;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.extender.ExtenderEngine;
import app.netmap.FaqFragment;

public class FaqActivity extends AppCompatActivity {

	private ExtenderEngine controller = null	;
	private TextView titleText = null;
	private WebView webView = null;
	private ProgressBar loadingBar = null;
	private boolean loaded = false;	
	
	/**
	 * Returns true so it can serve directly as a menu handler result.
	 */
	public boolean openFeedback() {
		ExtenderEngine.getInstance().sendFeedback(this);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_activity);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.FAQ_title);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// replace swaps out whatever netmap_content already holds, such as a fragment restored
		// after recreation, so the container ends up with a single FAQ fragment tagged
		// "FaqFragment".
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.netmap_content, FaqFragment.newInstance(0), "FaqFragment");
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.faq_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow enabled in onCreate arrives with android.R.id.home; finishing returns to
		// the screen below.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		else if (id == R.id.action_feedback) {
			openFeedback();
			return true;
		}
		else {
			// Items not handled here go to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}
	
}

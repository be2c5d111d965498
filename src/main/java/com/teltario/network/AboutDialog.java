package com.teltario.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltario.aiextender.R;

/**
 * About box of the network tool: the tool's name and the app version.
 */
public class AboutDialog {

	private Context context = null;

	public AboutDialog(Context context) {
		this.context = context;
	}

	public void show() {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.appName);
		builder.setMessage("Version " + version);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}

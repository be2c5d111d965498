package com.teltario.aiextender;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.extender.ExtenderEngine;

/**
 * Screen listing device name and version rows plus two link rows; taps on the version row also
 * flip the engine's forceMatch flag.
 */
public class AboutActivity extends AppCompatActivity {
    ExtenderEngine appConfig = null;
    private ViewGroup privacyItem, officialItem;
    private int tapCount = 0;

    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatch is by view identity, so it relies on privacyItem and officialItem being
            // assigned in onCreate before this listener is attached to them.
            if(v == privacyItem){
                Intent urlIntent = new Intent(
                        Intent.ACTION_VIEW,
                         Uri.parse("https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy"));

                startActivity(urlIntent);
            }else if(v == officialItem){
                Intent urlIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Official-Site"));

                startActivity(urlIntent);
            }
        }
    };

    /**
     * Always reports the action as handled.
     */
    public boolean openFeedback() {
        ExtenderEngine.getInstance().sendFeedback(this);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_title);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must be set before the rows below, which read vendor and appVersion from it.
        appConfig = ExtenderEngine.getInstance();

        ((TextView)findViewById(R.id.deviceName).findViewById(R.id.key)).setText(R.string.about_device_name);
        ((TextView)findViewById(R.id.deviceName).findViewById(R.id.value)).setText(appConfig.vendor);

        ((TextView)findViewById(R.id.version).findViewById(R.id.key)).setText(R.string.about_version);
        ((TextView)findViewById(R.id.version).findViewById(R.id.value)).setText(appConfig.appVersion);
        findViewById(R.id.version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(AboutActivity.this, appConfig.libVersion, Toast.LENGTH_SHORT).show();
                // Incrementing before the check means the first flip happens on the fifth tap,
                // then the tenth and so on. The count is never reset while this activity lives.
                ++tapCount;
                // Every fifth tap toggles beta mode
                if((tapCount%5) == 0){
                    // The flag lives on the engine instance, not on this activity.
                    appConfig.forceMatch = !appConfig.forceMatch;
                    if(appConfig.forceMatch){
                        Toast.makeText(AboutActivity.this, "Beta Mode", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(AboutActivity.this, "Normal Mode", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        privacyItem = findViewById(R.id.privacyGlyph);

        ((TextView)privacyItem.findViewById(R.id.key)).setText("Vendor");
        ((TextView)privacyItem.findViewById(R.id.value)).setText(R.string.about_privacy_glyph);

        privacyItem.setOnClickListener(linkClickListener);

        officialItem = findViewById(R.id.officialSite);
        ((TextView)officialItem.findViewById(R.id.key)).setText("Vendor");
        ((TextView)officialItem.findViewById(R.id.value)).setText(R.string.about_official_site);
        officialItem.setOnClickListener(linkClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes this screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_notices) {
            openFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

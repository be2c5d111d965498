package com.teltario.aiextender;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Guide page on where to place the extender, opened from the navigation drawer.
 */
public class RepeaterBestPlaceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeater_best_place);
    }
}

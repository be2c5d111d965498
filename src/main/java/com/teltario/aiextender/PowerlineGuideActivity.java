package com.teltario.aiextender;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Guide page on setting up a powerline adapter, opened from the navigation drawer.
 */
public class PowerlineGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_powerline_guide);
    }
}

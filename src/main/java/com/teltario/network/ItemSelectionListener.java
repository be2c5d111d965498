package com.teltario.network;

import androidx.appcompat.app.AppCompatActivity;

import app.nettool.WifiDeviceInfo;

/**
 * Base of the network tool activity. The history list hands the chosen host to onItemSelected,
 * the SSID filter dialog calls resetFilter after it has stored the new filters.
 */
public abstract class ItemSelectionListener extends AppCompatActivity {

    public abstract void onItemSelected(WifiDeviceInfo device);

    public abstract void resetFilter();
}

/*
 * Wraps one ScanResult with display state: copies of SSID and BSSID, a random color per entry, a
 * vendor placeholder, and the enabled and highlighted flags; secured, in24GHzBand and progress
 * stay false or zero until assigned.
 */
package com.teltario.network;

import android.graphics.Color;
import android.net.wifi.ScanResult;

import java.util.Random;

/**
 * ScanResult 與相關資訊的結構。
 *
 */
class ScanEntry {
    
    public boolean secured;
    public boolean in24GHzBand;
    public ScanResult scanResult;
    public String ssid;
    public String bssid;
    public int progress;
    public int color;
    public String vendor; // 廠商
    
    public boolean enabled; // 是否啟用
    public boolean highlighted; // 是否已被設為高亮度
    
    // Constructor
    public ScanEntry(ScanResult scanResult) {
        
        this.scanResult = scanResult;
        this.ssid = scanResult.SSID;
        this.bssid = scanResult.BSSID;
                
        // Generate a random color for this endpoint
        Random rnd = new Random();
        // Each new entry gets a fresh random RGB at full alpha, which the chart uses for its line
        // and fill.
        this.color =  Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        
        // 廠商，預設為 "NODATA"，尚未查詢過廠商資訊時使用。
        this.vendor = "NODATA";
        
        // 預設為啟用狀態
        this.enabled = true;
        
        // 預設非高亮度
        this.highlighted = false;
    }

}

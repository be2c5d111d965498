package nettool;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import app.nettool.ScanCallback;
import app.nettool.WifiDeviceInfo;

import com.teltario.network.ScanResultAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background scan of an address range: every address is probed, each one that answers is reported
 * to the callback with its MAC address (from the ARP table, or the Wi-Fi interface for this
 * device) and vendor, and the progress is reported after every address. stop ends the scan.
 */
public class SubnetScanTask extends AsyncTask<Void, Void, Void> {

    private static final int WORKERS = 32;
    private static final int PROBE_TIMEOUT = 1000;

    private Context context = null;
    private ScanCallback callback = null;
    private long localIp = 0;
    private long rangeStart = 0;
    private long rangeEnd = -1;
    private volatile boolean stopped = false;
    private long probed = 0;

    public SubnetScanTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /**
     * ip is this device's address; start and end bound the range, both included.
     */
    public void setRange(long ip, long start, long end) {
        this.localIp = ip;
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final AtomicLong next = new AtomicLong(rangeStart);
        Thread[] workers = new Thread[WORKERS];
        for (int i = 0; i < WORKERS; i++) {
            workers[i] = new Thread() {
                @Override
                public void run() {
                    long address;
                    while (!stopped && (address = next.getAndIncrement()) <= rangeEnd) {
                        probe(address);
                    }
                }
            };
            workers[i].start();
        }
        try {
            for (Thread worker : workers) {
                worker.join();
            }
        } catch (InterruptedException ex) {
            // cancel(true) interrupts the wait; the workers end at their next address.
            stopped = true;
        }
        return null;
    }

    private void probe(long address) {
        String host = toAddress(address);
        WifiDeviceInfo device = null;
        try {
            if (InetAddress.getByName(host).isReachable(PROBE_TIMEOUT)) {
                device = new WifiDeviceInfo();
                device.ssid = host;
                String mac = (address == localIp) ? localMac() : arpMac(host);
                device.bssid = (mac != null) ? mac : "";
                if (mac != null) {
                    device.macAddress = mac;
                    String vendor = ScanResultAdapter.lookupVendor(mac);
                    if (vendor.length() > 0) {
                        device.vendor = vendor;
                    }
                }
            }
        } catch (Exception ex) {
        }
        if (stopped) {
            return;
        }
        // One report at a time, so the list and the progress stay in order.
        synchronized (this) {
            probed++;
            if (callback == null) {
                return;
            }
            if (device != null) {
                callback.onDeviceFound(device);
            }
            callback.onProgress((int) (probed * 100 / (rangeEnd - rangeStart + 1)), host);
        }
    }

    private static String toAddress(long address) {
        return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
                + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
    }

    private String localMac() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return (info != null) ? info.getMacAddress() : null;
    }

    /**
     * The MAC of a completed entry of /proc/net/arp ("IP  HW type  Flags  HW address  Mask  Device").
     */
    private static String arpMac(String host) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length >= 4 && fields[0].equals(host) && !fields[2].equals("0x0")
                            && !fields[3].equals("00:00:00:00:00:00")) {
                        return fields[3];
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
        }
        return null;
    }
}

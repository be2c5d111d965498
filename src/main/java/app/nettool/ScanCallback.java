package app.nettool;

/**
 * Reports of a subnet scan. Both methods are called on the scan's worker threads.
 */
public interface ScanCallback {

    /**
     * object is the WifiDeviceInfo of a host that answered.
     */
    void onDeviceFound(Object object);

    /**
     * progress runs from 0 to 100; status names the address being probed.
     */
    void onProgress(int progress, String status);
}

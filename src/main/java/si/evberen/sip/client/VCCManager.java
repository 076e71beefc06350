/*
 * Watches Wi-Fi signal strength on a background thread and shows a dialog through the supplied
 * activity's fragment manager when the average RSSI over a batch of samples falls below a
 * threshold. A single shared instance comes from getInstance. start stores the threshold, batch
 * size and activity, and launches the polling thread once. stop ends the thread and clears the
 * running sample sum and count. The thread samples once a second, and only while Wi-Fi is
 * connected and the dialog is not showing.
 */
package si.evberen.sip.client;

import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import si.evberen.sip.client.fragments.VCCDialogFragment;

public class VCCManager {

    public static final String TAG = VCCManager.class.getCanonicalName();

    private VCCManagerThread vccmt;

    /**
     * Running count and sum of RSSI samples for the current batch; they live on the outer instance
     * so stop can reset them, and are zeroed after each batch is averaged.
     */
    private int samplesNumber = 0;
    private int rssiSum = 0;


    private static VCCManager instance;



    /* Properties */
    private int wifiSignalStrengthThreshold;
    private int notificationsInterval;

    private FragmentActivity activity;


    public static VCCManager getInstance(){
        if(instance == null){
            instance = new VCCManager();
        }
        return instance;
    }

    /* Public methods */
    public boolean start(FragmentActivity activity, int wifiSignalStrengthThreshold, int notificationsInterval){

        Log.i(TAG, "Start VCCManager with parameters " +
                "wifiSignalStrengthThreshold: " + wifiSignalStrengthThreshold + " and " +
                "notificationsInterval: " + notificationsInterval);

        this.wifiSignalStrengthThreshold = wifiSignalStrengthThreshold;
        this.notificationsInterval = notificationsInterval;
        this.activity = activity;

        // A second start while the thread is running only replaces the threshold, interval and
        // activity, which the running thread picks up on its next sample.
        if(vccmt == null) {
            vccmt = new VCCManagerThread();
            vccmt.start();
        }

        return true;
    }

    /**
     * terminate only clears the loop flag, so the thread exits after its current one-second sleep
     * rather than at once.
     */
    public boolean stop(){
        if(vccmt != null)
            vccmt.terminate();
        vccmt = null;
        samplesNumber = 0;
        rssiSum = 0;
        return true;
    }


    public long getWifiSignalStrengthThreshold() {
        return wifiSignalStrengthThreshold;
    }

    public void setWifiSignalStrengthTreshold(int wifiSignalStrengthThreshold) {
        this.wifiSignalStrengthThreshold = wifiSignalStrengthThreshold;
    }

    public long getNotificationsInterval() {
        return notificationsInterval;
    }

    public void setNotificationsInterval(int notificationsInterval) {
        this.notificationsInterval = notificationsInterval;
    }


    /* Innerclasses */
    private class VCCManagerThread extends Thread {

        /* Private variables*/
        private volatile boolean isRunning = true;

        private boolean isSignalOK(int currentRssi) {
            boolean isOk = false;
            samplesNumber++;
            rssiSum += currentRssi;
            // Example: with interval 3 and threshold -70, samples -65, -72 and -80 give a sum of
            // -217 and an integer average of -72, which is below -70, so false is returned and the
            // dialog is shown; samples that do not complete a batch always return true.
            if (samplesNumber >= notificationsInterval) {
                int average = rssiSum / samplesNumber;
                samplesNumber = 0;
                rssiSum = 0;
                if(average < wifiSignalStrengthThreshold){
                    return isOk;
                }
            }
            return true;
        }

        public void terminate() {
            isRunning = false;
        }

        @Override
        public void run() {
            while(isRunning){
                try{
                    VCCDialogFragment vccDialog = VCCDialogFragment.getInstance();
                    if(EvberenSipClient.isWifiConnected() && !vccDialog.isVisible()){
                        WifiManager wifiManager = EvberenSipClient.getWifiManager();
                        int rssi = wifiManager.getConnectionInfo().getRssi();
                        Log.i(TAG, "Current Wifi RSSI: " + rssi);
                        boolean isSignalOK = isSignalOK(rssi);
                        Log.i(TAG, "Is signal OK: " + isSignalOK);

                        if(!isSignalOK){
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            // Create and show the dialog.
                            vccDialog.show(ft, "VccDialog");
                        }
                    }
                    // With one sample per second, notificationsInterval is in effect the number of
                    // seconds of connected, dialog-free time averaged per decision; exceptions are
                    // logged and the loop keeps going.
                    Thread.sleep(1000);
                } catch (Exception e){
                    Log.i(TAG, "Error while executing VCC service: " + e.getMessage());
                }
            }
        }
    }
}

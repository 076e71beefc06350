package si.evberen.sip.client.data;

import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import si.evberen.sip.client.activities.MainActivity;

/**
 * Utility class that helps us to edit the OS settings related to screen saver
 * settings.
 */
public class TimeoutSettings {

    private static final String TAG = TimeoutSettings.class.getCanonicalName();

    private int selectedSleepTimeout;

    /**
     * Screen timeout choices in milliseconds, from 15 seconds to 30 minutes.
     */
    private List<Integer> defaultTimeouts = new ArrayList<>(Arrays.asList(15 * SECOND, 30 * SECOND, MINUTE, 2 * MINUTE, 5 * MINUTE, 10 * MINUTE, 30 * MINUTE));

    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;

    private static TimeoutSettings instance;


    private TimeoutSettings() {
        // Adds the current system value if it is not a listed choice and keeps the list sorted, so
        // the current setting can always be shown.
        if (!defaultTimeouts.contains(getSystemTimeout())) {
            defaultTimeouts.add(getSystemTimeout());
            Collections.sort(defaultTimeouts);
        }
    }

    public static TimeoutSettings getInstance() {
        if (instance == null)
            instance = new TimeoutSettings();
        return instance;
    }

    /**
     * Get the current system screen saver setting.
     *
     * @return Screen saver setting in milliseconds.
     */
    public int getSystemTimeout() {
        // Uses 60000 ms when the setting is missing; the value is also kept as the selected
        // timeout.
        selectedSleepTimeout = Settings.System.getInt(MainActivity.getActivity().getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, MINUTE);
        return selectedSleepTimeout;
    }

    /**
     * Sets the screen saver timeout in milliseconds.
     *
     * @param timeout New screen saver timeout in milliseconds.
     */
    public void setSystemTimeout(int timeout) {
        // Writing system settings requires the app to hold permission to change them.
        Settings.System.putInt(MainActivity.getActivity().getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        selectedSleepTimeout = timeout;
    }

    public List<Integer> getDefaultTimeouts() {
        return defaultTimeouts;
    }

    public int getSelectedSleepTimeout() {
        return selectedSleepTimeout;
    }
}

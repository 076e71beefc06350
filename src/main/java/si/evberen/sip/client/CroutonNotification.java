/*
 * Shows Crouton banners through one shared instance: a sticky message that stays until tapped or
 * hidden, plus new long (5000 ms) and short (3000 ms) messages on each call. Overloads without an
 * activity use MainActivity.getActivity(). The displayed flag gates the sticky message, and
 * hideCroutonMessage clears it so the next one can show.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import si.evberen.sip.client.activities.MainActivity;

public class CroutonNotification extends Fragment {
    private final static String TAG = CroutonNotification.class.getCanonicalName();
    public Crouton infiniteCrouton;
    private static CroutonNotification instance;

    private final Configuration CONFIGURATION_INFINITE = new Configuration.Builder()
            .setDuration(Configuration.DURATION_INFINITE).build();
    private final Configuration CONFIGURATION_LONG = new Configuration.Builder()
            .setDuration(5000).build();
    private final Configuration CONFIGURATION_SHORT = new Configuration.Builder()
            .setDuration(3000).build();

    private boolean displayed;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static CroutonNotification getInstance() {
        if (instance == null) {
            instance = new CroutonNotification();
        }
        return instance;
    }

    public void showCroutonMessage(String message, Style style) {
        showCroutonMessage(MainActivity.getActivity(), message, style);
    }

    public void showCroutonMessage(Activity activity, String message, Style style) {
        // While a sticky message is up, further calls are dropped: they neither queue nor replace
        // the current text.
        if (!displayed) {
            infiniteCrouton = Crouton.makeText(activity, message, style);
            infiniteCrouton.setConfiguration(CONFIGURATION_INFINITE);
            // Tapping the banner goes through hideCroutonMessage, so the displayed flag is reset
            // as well as the view removed.
            infiniteCrouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCroutonMessage();
                }
            });
            infiniteCrouton.show();
            displayed = true;
        }
    }

    /**
     * Builds a new crouton each time and leaves displayed and infiniteCrouton untouched.
     */
    public void showLongCroutonMessage(String message, Style style) {
        Crouton crouton = Crouton.makeText(MainActivity.getActivity(), message, style);
        crouton.setConfiguration(CONFIGURATION_LONG);
        crouton.show();
    }

    public void showShortCroutonMessage(String message, Style style) {
        Crouton crouton = Crouton.makeText(MainActivity.getActivity(), message, style);
        crouton.setConfiguration(CONFIGURATION_SHORT);
        crouton.show();
    }

    public void hideCroutonMessage() {
        if (infiniteCrouton != null && displayed) {
            Crouton.hide(infiniteCrouton);
        }
        // Cleared even when no sticky crouton was ever made, so a later showCroutonMessage can
        // display again.
        displayed = false;
    }

}

/*
 * Handles uncaught exceptions by scheduling MainActivity to start again one second later through
 * AlarmManager, then finishing the given activity and ending the process. The alarm is set through
 * the base context of EvberenSipClient.getInstance(), so that object must exist when the crash
 * happens.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import si.evberen.sip.client.activities.MainActivity;

public class DefaultExceptionHandler implements
        Thread.UncaughtExceptionHandler {
    Activity activity;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public DefaultExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            // Schedule a restart of the main activity one second from now, then exit
            Intent intent = new Intent(activity, MainActivity.class);
            // Needed because the intent is launched by the alarm, outside any existing activity
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    EvberenSipClient.getInstance().getBaseContext(), 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) EvberenSipClient.getInstance()
                    .getBaseContext()
                    .getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 1000, pendingIntent);
            activity.finish();
            System.exit(0);
        } catch (Exception e) {
            // If scheduling fails, the exception is only printed and the process is not ended
            // here.
            e.printStackTrace();
        }
    }
}

// Stand-in for the SIP/IMS stack library (its SIP stack), written from the app's callers.
// There is no network here: requests go to a loopback IMS core that answers each correct request
// with the events a core would cause, broadcast on the main thread after the request returns.
package org.fenvavia.ngn.sip;

import android.os.Handler;
import android.os.Looper;

public class NgnSipStack {
    private String mIdentity;

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String impu) {
        mIdentity = impu;
    }

    // Runs the answers one main-loop turn apart, each after the broadcast of the one before has
    // been queued, so receivers see every event with the session state it belongs to.
    public static void answer(Runnable... steps) {
        answer(steps, 0);
    }

    private static void answer(final Runnable[] steps, final int index) {
        if (index < steps.length) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    steps[index].run();
                    answer(steps, index + 1);
                }
            });
        }
    }
}

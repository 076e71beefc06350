// Stand-in for the SIP/IMS stack library (its SIP service), written from the app's callers.
// REGISTER goes to the loopback IMS core (see NgnSipStack), which answers it.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.Intent;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnAccountService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnAccountEntry;

public class NgnSipService implements INgnSipService {
    private final NgnSipStack mSipStack = new NgnSipStack();
    private boolean mRegistered;

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }

    @Override
    public boolean register(final Context context, INgnAccountService accountService, String publicIp) {
        mSipStack.setIdentity(accountService.getString(NgnAccountEntry.IDENTITY_IMPU, ""));
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                broadcast(context, NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, 100, "Trying to register...");
            }
        }, new Runnable() {
            @Override
            public void run() {
                mRegistered = true;
                broadcast(context, NgnRegistrationEventTypes.REGISTRATION_OK, 200, "Registered");
            }
        });
        return true;
    }

    @Override
    public boolean unRegister() {
        if (!mRegistered) {
            return false;
        }
        answerUnRegistration();
        return true;
    }

    // Stopping is local: the stack is unregistered at once, the events follow.
    @Override
    public boolean stopStack() {
        if (mRegistered) {
            mRegistered = false;
            answerUnRegistration();
        }
        return true;
    }

    @Override
    public NgnSipStack getSipStack() {
        return mSipStack;
    }

    private void answerUnRegistration() {
        final Context context = NgnApplication.getContext();
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                broadcast(context, NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, 100, "Trying to unregister...");
            }
        }, new Runnable() {
            @Override
            public void run() {
                mRegistered = false;
                broadcast(context, NgnRegistrationEventTypes.UNREGISTRATION_OK, 200, "Unregistered");
            }
        });
    }

    private void broadcast(Context context, NgnRegistrationEventTypes eventType, int sipCode, String phrase) {
        final Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED,
                new NgnRegistrationEventArgs(eventType, (short) sipCode, phrase, mSipStack.getIdentity(), null));
        context.sendBroadcast(intent);
    }
}

// Stand-in for the SIP/IMS stack library (its services), written from the app's callers.
package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipStack;

public interface INgnSipService {
    boolean isRegistered();

    boolean register(Context context, INgnAccountService accountService, String publicIp);

    boolean unRegister();

    boolean stopStack();

    NgnSipStack getSipStack();
}

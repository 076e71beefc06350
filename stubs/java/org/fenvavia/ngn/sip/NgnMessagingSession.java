// Stand-in for the SIP/IMS stack library (its SIP MESSAGE sessions), written from the app's callers.
// MESSAGE requests go to the loopback IMS core (see NgnSipStack), which accepts them.
package org.fenvavia.ngn.sip;

import android.content.Intent;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventTypes;

public class NgnMessagingSession extends NgnSipSession {
    private NgnMessagingSession(NgnSipStack sipStack, String toUri) {
        super(sipStack, true);
        setRemotePartyUri(toUri);
    }

    public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        return new NgnMessagingSession(sipStack, toUri);
    }

    /**
     * The far end: a MESSAGE from fromUri reaches this stack's identity. Only tests and a run's
     * driver call this.
     */
    public static void receiveMessage(NgnSipStack sipStack, final String fromUri, final String contentType, final byte[] payload) {
        final String toUri = sipStack.getIdentity();
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                broadcast(NgnMessagingEventTypes.INCOMING, "MESSAGE", fromUri, toUri, contentType, payload);
            }
        });
    }

    public boolean sendTextMessage(String text) {
        return sendTextMessage(text, "text/plain");
    }

    public boolean sendTextMessage(final String text, final String contentType) {
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                broadcast(NgnMessagingEventTypes.SUCCESS, "OK", getToUri(), getFromUri(), contentType, text.getBytes());
            }
        });
        return true;
    }

    private static void broadcast(NgnMessagingEventTypes eventType, String phrase, String remoteParty, String receiveParty,
            String contentType, byte[] payload) {
        final Intent intent = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnMessagingEventArgs(eventType, phrase, contentType, payload));
        intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, remoteParty);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY, receiveParty);
        NgnApplication.getContext().sendBroadcast(intent);
    }
}

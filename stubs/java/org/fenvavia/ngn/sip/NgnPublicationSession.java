// Stand-in for the SIP/IMS stack library (its PUBLISH sessions), written from the app's callers.
// The loopback IMS core (see NgnSipStack) keeps the last document published for each user.
package org.fenvavia.ngn.sip;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.utils.NgnUriUtils;

public class NgnPublicationSession extends NgnSipSession {
    private static final Map<String, byte[]> sDocuments = new HashMap<String, byte[]>();

    private NgnPublicationSession(NgnSipStack sipStack, String toUri) {
        super(sipStack, true);
        setRemotePartyUri(toUri);
    }

    public static NgnPublicationSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        return new NgnPublicationSession(sipStack, toUri);
    }

    public static boolean releaseSession(NgnPublicationSession session) {
        if (session == null) {
            return false;
        }
        session.mConnected = false;
        return true;
    }

    public boolean publish(byte[] content, String status) {
        sDocuments.put(NgnUriUtils.getDisplayName(getToUri()), content);
        mConnected = true;
        return true;
    }

    static byte[] getDocument(String user) {
        return sDocuments.get(user);
    }
}

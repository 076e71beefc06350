// Stand-in for the SIP/IMS stack library (its MSRP sessions), written from the app's callers.
// The loopback far end takes what is sent and closes the session.
package org.fenvavia.ngn.sip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.utils.NgnPredicate;

public class NgnMsrpSession extends NgnInviteSession {
    private static final List<NgnMsrpSession> sSessions = new ArrayList<NgnMsrpSession>();

    private NgnMsrpSession(NgnSipStack sipStack, NgnMediaType mediaType, String remoteUri) {
        super(sipStack, true, mediaType);
        setRemotePartyUri(remoteUri);
    }

    public static NgnMsrpSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType, String remoteUri) {
        final NgnMsrpSession session = new NgnMsrpSession(sipStack, mediaType, remoteUri);
        sSessions.add(session);
        return session;
    }

    public static int getSize(NgnPredicate<NgnMsrpSession> predicate) {
        int size = 0;
        for (NgnMsrpSession session : sSessions) {
            if (predicate.apply(session)) {
                size++;
            }
        }
        return size;
    }

    public static boolean hasActiveSession(NgnPredicate<NgnMsrpSession> predicate) {
        for (NgnMsrpSession session : sSessions) {
            if (session.isActive() && predicate.apply(session)) {
                return true;
            }
        }
        return false;
    }

    public boolean sendFile(String path) {
        close();
        return new File(path).canRead();
    }

    public boolean SendMessage(String message) {
        close();
        return message != null;
    }

    private void close() {
        mState = InviteState.TERMINATED;
        sSessions.remove(this);
    }
}

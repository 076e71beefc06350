// Stand-in for the SIP/IMS stack library (its SIP sessions), written from the app's callers.
package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.utils.NgnUriUtils;

public abstract class NgnSipSession {
    public enum ConnectionState {
        CONNECTED
    }

    private static long sLastId;

    private final long mId = ++sLastId;
    private final boolean mOutgoing;
    private String mFromUri;
    private String mToUri;
    private int mRefCount;
    protected boolean mConnected;

    protected NgnSipSession(NgnSipStack sipStack, boolean outgoing) {
        mOutgoing = outgoing;
        if (outgoing) {
            mFromUri = sipStack.getIdentity();
        } else {
            mToUri = sipStack.getIdentity();
        }
    }

    public long getId() {
        return mId;
    }

    public int incRef() {
        return ++mRefCount;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public boolean isConnected() {
        return mConnected;
    }

    // Null while not connected.
    public ConnectionState getConnectionState() {
        return mConnected ? ConnectionState.CONNECTED : null;
    }

    public String getFromUri() {
        return mFromUri;
    }

    public void setFromUri(String fromUri) {
        mFromUri = fromUri;
    }

    public String getToUri() {
        return mToUri;
    }

    public String getRemotePartyUri() {
        return mOutgoing ? mToUri : mFromUri;
    }

    public void setRemotePartyUri(String uri) {
        if (mOutgoing) {
            mToUri = uri;
        } else {
            mFromUri = uri;
        }
    }

    public String getRemotePartyDisplayName() {
        return NgnUriUtils.getDisplayName(getRemotePartyUri());
    }
}

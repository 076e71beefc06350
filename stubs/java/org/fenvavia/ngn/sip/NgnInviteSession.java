// Stand-in for the SIP/IMS stack library (its INVITE sessions), written from the app's callers.
package org.fenvavia.ngn.sip;

import android.content.Intent;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.tinyWRAP.MediaSessionMgr;

public abstract class NgnInviteSession extends NgnSipSession {
    public enum InviteState {
        INCOMING,
        INPROGRESS,
        EARLY_MEDIA,
        INCALL,
        TERMINATED
    }

    protected NgnMediaType mMediaType;
    protected InviteState mState;
    protected boolean mLocalHeld;

    protected NgnInviteSession(NgnSipStack sipStack, boolean outgoing, NgnMediaType mediaType) {
        super(sipStack, outgoing);
        mMediaType = mediaType;
        mState = outgoing ? InviteState.INPROGRESS : InviteState.INCOMING;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public InviteState getState() {
        return mState;
    }

    public boolean isActive() {
        return mState != InviteState.TERMINATED;
    }

    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    // The loopback far end never puts a call on hold.
    public boolean isRemoteHeld() {
        return false;
    }

    // INFO goes out inside an established dialog only; the far end just acknowledges it.
    public boolean sendInfo(String content, String contentType) {
        return mState == InviteState.INCALL;
    }

    public MediaSessionMgr getMediaSessionMgr() {
        return new MediaSessionMgr(mMediaType == NgnMediaType.Video || mMediaType == NgnMediaType.AudioVideo);
    }

    protected void broadcast(NgnInviteEventTypes eventType, int sipCode, String phrase) {
        final Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(getId(), eventType, mMediaType, phrase));
        intent.putExtra("sipCode", (short) sipCode);
        NgnApplication.getContext().sendBroadcast(intent);
    }
}

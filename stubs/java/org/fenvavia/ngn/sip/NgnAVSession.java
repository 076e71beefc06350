// Stand-in for the SIP/IMS stack library (its audio/video calls), written from the app's callers.
// Calls go to the loopback IMS core (see NgnSipStack); the camera and video are plain Views.
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.TimerTask;

import org.fenvavia.ngn.HockeyApp;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent.StatusType;
import org.fenvavia.ngn.utils.NgnObservableHashMap;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

public class NgnAVSession extends NgnInviteSession {
    private static final NgnObservableHashMap<Long, NgnAVSession> sSessions = new NgnObservableHashMap<Long, NgnAVSession>();

    private String mDisplayInfoName;
    private long mStartTime = System.currentTimeMillis();
    private boolean mEstablished;
    private boolean mTerminating;
    private Context mContext;
    private View mProducerPreview;
    private ViewGroup mCallView;
    private TimerTask mTimerTask;
    private boolean mHeldForPickup;
    private boolean mHeldForResume;
    private boolean mHeldForTransfer;

    private NgnAVSession(NgnSipStack sipStack, boolean outgoing, NgnMediaType mediaType) {
        super(sipStack, outgoing, mediaType);
        sSessions.put(getId(), this);
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        return new NgnAVSession(sipStack, true, mediaType);
    }

    /**
     * The far end: an INVITE from fromUri, with the caller's display name, reaches this stack.
     * Only tests and a run's driver call this.
     */
    public static NgnAVSession receiveCall(NgnSipStack sipStack, String fromUri, String displayName, NgnMediaType mediaType) {
        final NgnAVSession session = new NgnAVSession(sipStack, false, mediaType);
        session.setRemotePartyUri(fromUri);
        session.mDisplayInfoName = displayName;
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                session.broadcast(NgnInviteEventTypes.INCOMING, 0, "Incoming call");
            }
        });
        return session;
    }

    public static NgnAVSession getSession(long id) {
        return sSessions.get(id);
    }

    public static NgnAVSession getSession(NgnPredicate<NgnAVSession> predicate) {
        for (NgnAVSession session : sSessions.values()) {
            if (predicate.apply(session)) {
                return session;
            }
        }
        return null;
    }

    public static NgnObservableHashMap<Long, NgnAVSession> getSessions() {
        return sSessions;
    }

    public static boolean releaseSession(NgnAVSession session) {
        return sSessions.remove(session.getId()) != null;
    }

    public static boolean hasActiveSession() {
        for (NgnAVSession session : sSessions.values()) {
            if (session.isActive()) {
                return true;
            }
        }
        return false;
    }

    public static NgnAVSession getFirstActiveCallAndNot(long id) {
        for (NgnAVSession session : sSessions.values()) {
            if (session.isActive() && session.getId() != id) {
                return session;
            }
        }
        return null;
    }

    public boolean makeCall(String remoteUri) {
        setRemotePartyUri(remoteUri);
        // A USSD service code ('*', digits and '#', ending in '#'): the gateway turns the INVITE
        // away and sends its reply as a MESSAGE (NgnMessagingSession.receiveMessage).
        if (NgnUriUtils.getDisplayName(remoteUri).replace("%23", "#").matches("[*0-9#]*#")) {
            NgnSipStack.answer(event(NgnInviteEventTypes.INPROGRESS, 100, "Call In Progress"),
                    event(NgnInviteEventTypes.SIP_RESPONSE, 480, "Temporarily Unavailable"), new Runnable() {
                        @Override
                        public void run() {
                            if (!mTerminating) {
                                terminate(480);
                            }
                        }
                    });
            return true;
        }
        NgnSipStack.answer(event(NgnInviteEventTypes.INPROGRESS, 100, "Call In Progress"),
                event(NgnInviteEventTypes.RINGING, 180, "Ringing"),
                event(NgnInviteEventTypes.SIP_RESPONSE, 180, "Ringing"),
                event(NgnInviteEventTypes.SIP_RESPONSE, 200, "OK"), connected());
        return true;
    }

    public boolean acceptCall() {
        if (mState != InviteState.INCOMING || mTerminating) {
            return false;
        }
        NgnSipStack.answer(connected());
        return true;
    }

    public boolean hangUpCall() {
        if (mTerminating) {
            return false;
        }
        // Declining an incoming call answers 603, cancelling an unanswered outgoing one 487.
        final int sipCode = mState == InviteState.INCOMING ? 603 : (mConnected ? 200 : 487);
        HockeyApp.sendEndCall(String.valueOf(getId()), "Call Terminated", String.valueOf(sipCode), mState.name());
        terminate(sipCode);
        return true;
    }

    public boolean holdCall() {
        if (mState != InviteState.INCALL || mLocalHeld || mTerminating) {
            return false;
        }
        HockeyApp.sendHoldCall(String.valueOf(getId()));
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                if (!mTerminating) {
                    mLocalHeld = true;
                    broadcast(NgnInviteEventTypes.LOCAL_HOLD_OK, 200, "Call Held");
                }
            }
        });
        return true;
    }

    public boolean resumeCall() {
        if (!mLocalHeld || mTerminating) {
            return false;
        }
        HockeyApp.sendResumeCall(String.valueOf(getId()));
        mHeldForPickup = false;
        mHeldForResume = false;
        mHeldForTransfer = false;
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                if (!mTerminating) {
                    mLocalHeld = false;
                    broadcast(NgnInviteEventTypes.MEDIA_UPDATED, 200, "Call Resumed");
                }
            }
        });
        return true;
    }

    // The far end accepts the REFER and reports the transfer done; then the call ends.
    public boolean transferCall(String transferUri) {
        if (mState != InviteState.INCALL || mTerminating) {
            return false;
        }
        HockeyApp.sendTransferCall(String.valueOf(getId()));
        NgnSipStack.answer(event(NgnInviteEventTypes.LOCAL_TRANSFER_TRYING, 100, "Transfer to " + transferUri + " Trying"),
                event(NgnInviteEventTypes.LOCAL_TRANSFER_ACCEPTED, 202, "Transfer to " + transferUri + " Accepted"),
                event(NgnInviteEventTypes.LOCAL_TRANSFER_COMPLETED, 200, "Transfer to " + transferUri + " Completed"),
                new Runnable() {
                    @Override
                    public void run() {
                        if (!mTerminating) {
                            terminate(200);
                        }
                    }
                });
        return true;
    }

    public boolean updateCall(twrap_media_type_t mediaType) {
        if (mState != InviteState.INCALL || mTerminating) {
            return false;
        }
        final NgnMediaType newMediaType = mediaType == twrap_media_type_t.twrap_media_audio ? NgnMediaType.Audio
                : (mediaType == twrap_media_type_t.twrap_media_video ? NgnMediaType.Video : NgnMediaType.AudioVideo);
        HockeyApp.sendSwitchMediaInCall(String.valueOf(getId()), newMediaType.name());
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                if (!mTerminating) {
                    mMediaType = newMediaType;
                    broadcast(NgnInviteEventTypes.MEDIA_UPDATED, 200, "Media Updated");
                }
            }
        });
        return true;
    }

    // 0-9, 10 for '*' and 11 for '#'.
    public boolean sendDTMF(int digit) {
        return mState == InviteState.INCALL && digit >= 0 && digit <= 11;
    }

    public void toggleSpeakerphone() {
        final AudioManager audioManager = NgnApplication.getAudioManager();
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    public boolean isSpeakerOn() {
        return NgnApplication.getAudioManager().isSpeakerphoneOn();
    }

    public boolean isMicrophoneMute() {
        return NgnApplication.getAudioManager().isMicrophoneMute();
    }

    public void setMicrophoneMute(boolean mute) {
        NgnApplication.getAudioManager().setMicrophoneMute(mute);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getDisplayInfoName() {
        return mDisplayInfoName;
    }

    public ViewGroup getCallView() {
        return mCallView;
    }

    public void setCallView(ViewGroup callView) {
        mCallView = callView;
    }

    public TimerTask getTimerTask() {
        return mTimerTask;
    }

    public void setTimerTask(TimerTask timerTask) {
        mTimerTask = timerTask;
    }

    public boolean isSessionHeldForPickup() {
        return mHeldForPickup;
    }

    public void setSessionHeldForPickup(boolean heldForPickup) {
        mHeldForPickup = heldForPickup;
    }

    public boolean isSessionHeldForResume() {
        return mHeldForResume;
    }

    public void setSessionHeldForResume(boolean heldForResume) {
        mHeldForResume = heldForResume;
    }

    public boolean isSessionHeldForTransfer() {
        return mHeldForTransfer;
    }

    public void setSessionHeldForTransfer(boolean heldForTransfer) {
        mHeldForTransfer = heldForTransfer;
    }

    // The display rotation in degrees; the mirrored front camera preview turns the other way.
    public int compensCamRotation(boolean preview) {
        final int degrees = ((WindowManager) context().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        return preview ? (360 - degrees) % 360 : degrees;
    }

    public void setRotation(int rotation) {
        if (mProducerPreview != null) {
            mProducerPreview.setRotation(rotation);
        }
    }

    public void setSendingVideo(boolean sending) {
        if (mProducerPreview != null) {
            mProducerPreview.setVisibility(sending ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public View startVideoConsumerPreview() {
        return new View(context());
    }

    public View startVideoProducerPreview() {
        mProducerPreview = new View(context());
        return mProducerPreview;
    }

    private Context context() {
        return mContext != null ? mContext : NgnApplication.getContext();
    }

    private Runnable connected() {
        return new Runnable() {
            @Override
            public void run() {
                if (!mTerminating) {
                    mState = InviteState.INCALL;
                    mConnected = true;
                    mEstablished = true;
                    mStartTime = System.currentTimeMillis();
                    broadcast(NgnInviteEventTypes.CONNECTED, 200, "Call Connected");
                }
            }
        };
    }

    private Runnable event(final NgnInviteEventTypes eventType, final int sipCode, final String phrase) {
        return new Runnable() {
            @Override
            public void run() {
                if (!mTerminating) {
                    broadcast(eventType, sipCode, phrase);
                }
            }
        };
    }

    // The session leaves the map and the history gets its event before TERMINATED goes out.
    private void terminate(final int sipCode) {
        mTerminating = true;
        NgnSipStack.answer(new Runnable() {
            @Override
            public void run() {
                mState = InviteState.TERMINATED;
                mConnected = false;
                broadcast(NgnInviteEventTypes.TERMWAIT, sipCode, "Call Terminating");
            }
        }, new Runnable() {
            @Override
            public void run() {
                sSessions.remove(getId());
                final StatusType status = isOutgoing() ? StatusType.Outgoing : (mEstablished ? StatusType.Incoming : StatusType.Missed);
                NgnEngine.getInstance().getHistoryService().addEvent(
                        new NgnHistoryEvent(status, getRemotePartyUri(), mStartTime, System.currentTimeMillis()));
                broadcast(NgnInviteEventTypes.TERMINATED, sipCode, "Call Terminated");
            }
        });
    }
}

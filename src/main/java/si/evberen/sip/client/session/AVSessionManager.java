package si.evberen.sip.client.session;

import android.view.ViewGroup;

import java.util.ArrayList;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnObservableHashMap;

/**
 * Static helpers over the global NgnAVSession map; the grid selection state of each call view
 * decides which call an action applies to.
 */
public class AVSessionManager {

    public static ViewGroup vgCallsContainer;

    public static boolean isThisTheOnlyActiveAVCallSession(long id) {
        // True when there is no other active call apart from the one with this id.
        return (NgnAVSession.getFirstActiveCallAndNot(id) == null);
    }


    public static NgnAVSession getFirstNotMineActiveSession(long ownSessionId) {

        return NgnAVSession.getFirstActiveCallAndNot(ownSessionId);
    }


    public static int getNumberOfActiveSessions() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();

        int activeCalls = 0;
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                activeCalls++;
            }
        }
        return activeCalls;
    }

    public static boolean holdCurrentNotMineActiveSession(long ownSessionId) {
        NgnAVSession otherActiveAVSession = NgnAVSession.getFirstActiveCallAndNot(ownSessionId);
        if (otherActiveAVSession != null) {
            // Holds only the first other active call, and returns false when there is none.
            return otherActiveAVSession.holdCall();
        } else {
            return false;
        }
    }

    public static NgnAVSession getSession(long sessionId) {
        return NgnAVSession.getSession(sessionId);
    }

    public static NgnObservableHashMap<Long, NgnAVSession> getSessions() {
        return NgnAVSession.getSessions();
    }

    public static boolean doesSessionExist(long sessionId) {
        return (NgnAVSession.getSession(sessionId) != null) ? true : false;
    }

    public static void destroyAVSessions() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        // Releases every session in the map, not only the active ones.
        for (NgnAVSession avSession : sessions.values()) {
            NgnAVSession.releaseSession(avSession);
        }
    }

    public static void turnSpeakerPhoneOff() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isSpeakerOn()) {
                avSession.toggleSpeakerphone();
            }
        }
    }

    /**
     * Gets all active AVSessions - active means that a call can take place, i.e.
     * it can be in INCOMING, INPROGRESS, INCALL state etc.
     *
     * @return list of all active avSessions
     */
    public static ArrayList<NgnAVSession> getActiveSessions() {
        ArrayList<NgnAVSession> activeSessions = new ArrayList<>();

        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                activeSessions.add(avSession);
            }
        }

        return activeSessions;
    }

    public static NgnAVSession getConnectedSession() {

        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isConnected() && !avSession.isLocalHeld()) {
                //if there is a button that is pressed, respect it
                if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {
                    return avSession;
                }

            }
        }

        return null;
    }

    public static NgnAVSession getHeldSession() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isConnected() && avSession.isLocalHeld() && avSession.getCallView() != null && avSession.getCallView().isSelected()) {
                return avSession;
            }
        }

        return null;
    }

    /**
     * Hang up the connected or outgoing calls that are selected
     */
    public static void hangupCall() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            // Outgoing calls are included so that a call still ringing can be cancelled.
            if (avSession.isConnected() || avSession.isOutgoing()) {
                //only hang up those that are selected in gridview
                if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {
                    avSession.hangUpCall();
                }
            }
        }
    }

    /**
     * Put the connected call on hold
     */
    public static void holdActiveCall() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isConnected() && !avSession.isLocalHeld()) {
                avSession.holdCall();
            }
        }
    }

    /**
     * If a session in INCALL state is not held, put it on hold and return;
     * when that session gets held, its holdCall observer should pick up the
     * incoming session. Otherwise accept the selected incoming session.
     */
    public static void pickupIncomingCall() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();

        //if any connected session is not held, hold it
        for (NgnAVSession avSession : sessions.values()) {
            // Only one call is held at a time; the return leaves the pickup to that session's hold
            // observer, so the second loop runs only once no call is in progress unheld.
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCALL) {
                    if (!avSession.isLocalHeld()) {

                        // The flag has to be set before holdCall so that it is already there when
                        // the hold completes.
                        avSession.setSessionHeldForPickup(true);
                        avSession.holdCall();

                        //as soon as this to-be-held session changes to HELD state, it will receive a 'holdCall' message and pick up the session
                        return;

                    }
                }
            }
        }

        //the selected incoming session is picked up
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCOMING) {

                    // Every selected incoming session is accepted, so more than one selected
                    // ringing call would all be answered.
                    if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {
                        avSession.acceptCall();
                    }
                }
            }
        }
    }

    public static void resumeSelectedCall() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();

        //if any connected session that is not selected is not held, hold it
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCALL) {
                    if (!avSession.isLocalHeld()) {
                        // The selected call is left alone, since it is the one to resume; only the
                        // other calls in progress get held first.
                        if (avSession.getCallView() != null && !avSession.getCallView().isSelected()) {

                            // Set before holdCall so that the hold observer knows it should resume
                            // the selected call afterwards.
                            avSession.setSessionHeldForResume(true);
                            avSession.holdCall();

                            //as soon as this to-be-held session changes to HELD state, it will receive a 'holdCall' message and resume the session that has to be taken out of hold
                            return;
                        }
                    }
                }

            }
        }

        //the selected session on hold is resumed
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCALL && avSession.isLocalHeld()) {

                    if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {
                        avSession.resumeCall();
                    }


                }
            }
        }

    }


    public static void transferSelectedCall(String otherContact) {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();

        //if the selected connected session is not held, hold it
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCALL) {
                    if (!avSession.isLocalHeld()) {

                        //try to hold the session that is selected for transfer

                        if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {

                            // Set before holdCall so that the hold observer starts the transfer
                            // once the session is held.
                            avSession.setSessionHeldForTransfer(true);
                            avSession.holdCall();

                            //as soon as this to-be-held session changes to HELD state, it will receive a
                            //'holdCall' message and initiate transfer on the session that has to be taken out of hold
                            return;
                        }

                    }
                }

            }
        }

        //some of the sessions on hold is to be transferred - the logic is now that if any of the held sessions
        // is grid-selected, it is transferred
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCALL && avSession.isLocalHeld()) {

                    if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {

                        // The second pass runs only if no selected call was in progress unheld, so
                        // a call that is already held is transferred at once.
                        avSession.transferCall(otherContact);

                    }
                }
            }
        }

    }


    /**
     * Decline the incoming session
     */
    public static void declineIncomingCall() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCOMING) {
                    //only decline those that are selected in the gridview
                    if (avSession.getCallView() != null && avSession.getCallView().isSelected()) {
                        avSession.hangUpCall();
                    }

                }
            }
        }
    }

    /**
     * Returns whether _any_ of currently existing AVSessions has state
     * INPROGRESS and thus the user should hear ring tone
     *
     * @return true if an active session is in INPROGRESS state
     */
    public static boolean doWeHaveRemoteRingingCall() {
        boolean remoteRinging = false;

        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                // Only INPROGRESS counts as remote ringing; EARLY_MEDIA does not play the local
                // ringback.
                if (avSession.getState() == NgnInviteSession.InviteState.INPROGRESS) {
                    remoteRinging = true;
                    break;
                }
            }
        }
        return remoteRinging;

    }

    public static NgnAVSession getIncomingSession() {

        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {

            if (avSession.isActive()) {

                if (avSession.getState() == NgnInviteSession.InviteState.INCOMING) {

                    return avSession;
                }
            }
        }

        return null;
    }

    public static NgnAVSession getOutgoingSession() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {

            if (avSession.isActive()) {

                // EARLY_MEDIA is treated as outgoing as well, unlike the ringing check above.
                if (avSession.getState() == NgnInviteSession.InviteState.INPROGRESS
                        || avSession.getState() == NgnInviteSession.InviteState.EARLY_MEDIA) {

                    return avSession;
                }
            }
        }

        return null;
    }

    public static int getNumberOfIncomingSessions() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();

        int incomingSessions = 0;
        for (NgnAVSession avSession : sessions.values()) {
            if (avSession.isActive()) {
                if (avSession.getState() == NgnInviteSession.InviteState.INCOMING) {
                    incomingSessions++;
                }
            }
        }
        return incomingSessions;
    }

    public static ViewGroup getCallView(long sessionId) {
        NgnAVSession session = AVSessionManager.getSession(sessionId);
        return (session != null) ? session.getCallView() : null;
    }

    public static NgnAVSession getSessionByCallView(ViewGroup callView) {

        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {

            // Matches by view id, so views must have distinct ids; a session without a call view
            // is skipped.
            if (avSession.getCallView() != null && avSession.getCallView().getId() == callView.getId()) {
                return avSession;
            }
        }

        return null;
    }

    /**
     * Unlinks the current set of existing / active sessions from their
     * (presumably) former callview.
     */
    public static void unlinkCallViewsFromSessions() {
        NgnObservableHashMap<Long, NgnAVSession> sessions = NgnAVSession.getSessions();
        for (NgnAVSession avSession : sessions.values()) {
            // After this the methods that look at the selected call view skip these sessions
            // until new views are linked.
            avSession.setCallView(null);
        }
    }
}

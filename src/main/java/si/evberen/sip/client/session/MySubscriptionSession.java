/*
 * Tracks presence subscriptions to other users for the active SIP account, and acts only when that
 * account has RCS enabled. Two structures are kept in step: subscribesUris lists full URIs, and
 * subscribes maps the number part of each URI, taken by StringUtils.getNumberFromImpu, to a
 * SubscriptionData holding the library session id, the last event type and a view id. subscribe
 * brings the current set in line with a requested map, and the unsubscribe and release methods
 * tear sessions down through NgnSubscriptionSession.getSession. newSubscriptionEvent and
 * newSubscriptionViewId update entries as events and views arrive.
 */
package si.evberen.sip.client.session;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.util.StringUtils;

public class MySubscriptionSession {

    private static final String TAG = MySubscriptionSession.class.getCanonicalName();
    private static MySubscriptionSession mySubsriptionSessionInstance;
    /**
     * Keyed by the number part of a URI, not the full URI, so most lookups convert first; get and
     * remove use the key exactly as given.
     */
    private Map<String, SubscriptionData> subscribes = new HashMap<>();

    /**
     * Last URI passed to subscribeToMe, stored even when RCS is disabled.
     */
    public String myUri;
    private ArrayList<String> subscribesUris = new ArrayList<>();
    /**
     * Holds the session most recently created by subscribe or subscribeToMe.
     */
    private NgnSubscriptionSession subscriptionSession;
    /**
     * Records whoever the caller names as the trigger of the last subscribe or unsubscribeAll.
     */
    public String presenceChangedBy = "";

    public static MySubscriptionSession getInstance() {
        if (mySubsriptionSessionInstance == null) {
            mySubsriptionSessionInstance = new MySubscriptionSession();
        }

        return mySubsriptionSessionInstance;
    }

    /**
     * Returns true when the requested set differs from the subscribed URIs. Example: subscribed
     * [a, b] and requested {a, c} are the same size, but c is absent, so the result is true;
     * requested {a} differs in size, so the result is true at once.
     */
    public boolean presenceUrisChanged(Map<String, NgnSubscriptionSession.EventPackageType> uris) {
        if (subscribesUris.size() == uris.size()) {
            for (String key : uris.keySet()) {
                if (!subscribesUris.contains(key)) {
                    return true;
                }
            }
            return false;
        } else return true;

    }

    /**
     * Does nothing without an active account or when RCS is off. Otherwise each stored session the
     * library still knows is unsubscribed and deleted, and then both collections are cleared.
     */
    public void unsubscribeAll(String changedBy) {
        if (EvberenSipClient.getActiveSipAccount() == null) return;

        if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
            presenceChangedBy = changedBy;

            if (!subscribes.isEmpty()) {

                for (Iterator<Map.Entry<String, SubscriptionData>> it = subscribes.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, SubscriptionData> entry = it.next();

                    NgnSubscriptionSession ns = NgnSubscriptionSession.getSession(entry.getValue().getSessionId());

                    if (ns != null) {
                        ns.unSubscribe();
                        ns.delete();
                    }

                }

                subscribes.clear();
                subscribesUris.clear();
            }
        }
    }

    public void subscribe(Map<String, NgnSubscriptionSession.EventPackageType> uris, String changedBy) {
        if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
            presenceChangedBy = changedBy;

            // A copy is iterated because subscribesUris is changed inside the loop.
            ArrayList<String> oldSubscribesUri = new ArrayList<>();
            oldSubscribesUri.addAll(subscribesUris);

            //----- skip uris that are already subscribed, unsubscribe from uris no longer requested -----
            for (String keyS : oldSubscribesUri) {
                // Removing keys that are already subscribed changes the caller's map, so the loop
                // below sees only new URIs.
                if (uris.containsKey(keyS)) {
                    uris.remove(keyS);
                } else {
                    // When no entry exists for the number, get returns null and the call throws.
                    // The exception is ignored, which also skips both removals for that URI.
                    try {
                        //---- the subscription data may be missing
                        NgnSubscriptionSession ns = NgnSubscriptionSession.getSession(subscribes.get(StringUtils.getNumberFromImpu(keyS)).getSessionId());
                        if (ns != null) {
                            ns.unSubscribe();
                            ns.delete();

                            Log.i(TAG, "unsubscription to: " + keyS);
                        }

                        subscribes.remove(StringUtils.getNumberFromImpu(keyS));
                        subscribesUris.remove(keyS);
                    } catch (Exception e) {
                    }
                }
            }

            //------ loop through list of users to subscribe to -------

            for (Map.Entry<String, NgnSubscriptionSession.EventPackageType> entry : uris.entrySet()) {
                String toUri = entry.getKey();
                NgnSubscriptionSession.EventPackageType eventPackage = entry.getValue();
                Log.i(TAG, "subscription to: " + toUri);

                SubscriptionData sData = subscribes.get(StringUtils.getNumberFromImpu(toUri));

                if (sData != null)
                    Log.i(TAG, "subscription: " + sData.getSubscriptionType());

                // A session is created only when no entry exists or the last event for it was
                // SUBSCRIPTION_NOK. A fresh entry carries a null type, so a subscription still
                // pending is not created again on a later call.
                if (sData == null || sData.getSubscriptionType() == NgnSubscriptionEventTypes.SUBSCRIPTION_NOK) {
                    subscriptionSession = NgnSubscriptionSession.createOutgoingSession(Engine.getInstance().getSipStack(), toUri, eventPackage);
                    subscriptionSession.setFromUri(Engine.getInstance().getImpu());

                    // The entry is stored before subscribe() is sent, so a later
                    // newSubscriptionEvent for this URI finds it by number.
                    add(toUri, null, subscriptionSession.getId());

                    Log.i(TAG, "subscribed");

                    subscriptionSession.subscribe();
                }
            }

        }

    }

    /**
     * Subscribes under the same null-or-NOK rule as subscribe, but the new session is not stored
     * in subscribes or subscribesUris, so the tear-down methods do not reach it through those
     * collections.
     */
    public void subscribeToMe(String toUri, NgnSubscriptionSession.EventPackageType eventPackageType) {
        myUri = toUri;

        if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {

            SubscriptionData sData = subscribes.get(StringUtils.getNumberFromImpu(toUri));

            if (sData != null)
                Log.i(TAG, "subscription: " + sData.getSubscriptionType());

            if (sData == null || sData.getSubscriptionType() == NgnSubscriptionEventTypes.SUBSCRIPTION_NOK) {
                subscriptionSession = NgnSubscriptionSession.createOutgoingSession(Engine.getInstance().getSipStack(), toUri, eventPackageType);
                subscriptionSession.setFromUri(Engine.getInstance().getImpu());

                Log.i(TAG, "subscribed");

                subscriptionSession.subscribe();
            }
        }
    }


    /**
     * Keeps both collections in step: the full URI goes to the list, and the record goes to the
     * map under its number.
     */
    private void add(String keyS, NgnSubscriptionEventTypes eventType, long sessionId) {
        subscribesUris.add(keyS);
        subscribes.put(StringUtils.getNumberFromImpu(keyS), new SubscriptionData(eventType,  sessionId));
    }

    private void remove(String toUri) {
        subscribes.remove(toUri);
    }

    /**
     * Ignores URIs with no entry; the type set here decides whether subscribe creates a new
     * session.
     */
    public void newSubscriptionEvent(String toUri, NgnSubscriptionEventTypes eventType) {
        SubscriptionData sData = subscribes.get(StringUtils.getNumberFromImpu(toUri));

        if (sData != null && subscribes.get(StringUtils.getNumberFromImpu(toUri)) != null) {
            sData.setSubscriptionType(eventType);
        }
    }

    public void newSubscriptionViewId(String toUri, Integer viewId) {
        SubscriptionData sD = subscribes.get(StringUtils.getNumberFromImpu(toUri));

        if (sD != null)
            sD.setViewId(viewId);

    }

    /**
     * Expects the number form used as the map key, not a full URI.
     */
    public SubscriptionData get(String toUri) {
        return subscribes.get(toUri);
    }

    /**
     * Returns false when the library no longer knows the session id.
     */
    public boolean isConnected(long sessionId) {
        NgnSubscriptionSession ses = NgnSubscriptionSession.getSession(sessionId);

        if (ses == null)
            return false;
        else {
            Log.i(TAG, "connected: " + ses.isConnected());
            return ses.isConnected();
        }
    }

    /**
     * Sessions are unsubscribed and deleted, and the map and URI list are cleared together.
     */
    public void releaseAllSessions() {
        for (SubscriptionData sd : subscribes.values()) {
            NgnSubscriptionSession ns = NgnSubscriptionSession.getSession(sd.getSessionId());
            if (ns != null) {
                ns.unSubscribe();
                ns.delete();
            }
        }

        subscribes.clear();
        subscribesUris.clear();
    }

    public void checkSessions() {
        // Logs each stored session's to-URI, state and event package, skipping ids the library no
        // longer knows.
        for (SubscriptionData sd : subscribes.values()) {
            NgnSubscriptionSession s = NgnSubscriptionSession.getSession(sd.getSessionId());
            if (s != null)
                Log.i(TAG, "impi:" + s.getToUri() + " connection state: " + s.getConnectionState() + " " + s.getEventPackage());
        }
        Log.i(TAG, "--------------");
    }

    /**
     * Per-subscription record of the library session id, the last event type (null until the first
     * event) and the view id set through newSubscriptionViewId.
     */
    public static class SubscriptionData {

        private NgnSubscriptionEventTypes subscriptionType;
        private Integer viewId;

        private long sessionId;

        public SubscriptionData(NgnSubscriptionEventTypes subscriptionType, long sessionId) {

            setSubscriptionType(subscriptionType);
            // viewId still holds its default null here, so new records start with no view.
            setViewId(viewId);
            setSessionId(sessionId);
        }

        public NgnSubscriptionEventTypes getSubscriptionType() {
            return subscriptionType;
        }

        public void setSubscriptionType(NgnSubscriptionEventTypes subscriptionType) {
            this.subscriptionType = subscriptionType;
        }

        public Integer getViewId() {
            return viewId;
        }

        public void setViewId(Integer viewId) {
            this.viewId = viewId;
        }

        public long getSessionId() {
            return sessionId;
        }

        public void setSessionId(long sessionId) {
            this.sessionId = sessionId;
        }
    }
}

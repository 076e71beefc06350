/*
 * Keeps one shared publisher of the user's presence. A publish call first checks that the engine
 * is registered and that the template is not empty. It then finds or creates an outgoing
 * publication session in publicationSessions and fills the XML template with String.format, using
 * the session's from-URI, the engine IMPU and the number taken from it. The result is sent as
 * bytes along with the status name. pubSession holds the session chosen by the last publish and is
 * what release acts on, so release only matters after a publish.
 */
package si.evberen.sip.client.session;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fenvavia.ngn.sip.NgnPublicationSession;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.sip.NgnSipStack;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.util.RFC3339Date;
import si.evberen.sip.client.util.StringUtils;

public class MyPublicationSession {

    /**
     * Created lazily by getInstance; the private constructor keeps callers to this one instance.
     */
    private static MyPublicationSession myPublicationSessionInstance;
    /**
     * Session chosen by the most recent publishPresenceStatus; it is null between the reset and
     * the lookup, and release reads it.
     */
    private NgnPublicationSession pubSession;
    private List<NgnPublicationSession> publicationSessions = new ArrayList<>();

    private MyPublicationSession() {
    }

    public static MyPublicationSession getInstance() {
        if (myPublicationSessionInstance == null) {
            myPublicationSessionInstance = new MyPublicationSession();
        }

        return myPublicationSessionInstance;
    }

    /**
     * Returns false without sending when the engine is not registered or xml is null or empty;
     * otherwise returns what publish reports. xml is a format template whose placeholders must fit
     * the argument list chosen for the status below.
     */
    public boolean publishPresenceStatus(NgnSipStack sipStack, String fromUri, Presence.Status pS, String info, String xml) {
        if (!Engine.getInstance().isRegisteredCollection()) return false;

        String pStatus = pS.toString();

        if(TextUtils.isEmpty(xml)) return false;

        // Cleared so that a session from an earlier call is used again only if the lookup below
        // picks it.
        pubSession = null;

        //--------- if there was no former connection to the server, create a new publish session -----//
        if (publicationSessions.isEmpty()) {
            createNewPublishSession(sipStack, fromUri);
        } else {
        //--------- find the session that connects to the server ------//
            for (NgnPublicationSession publicationSession : publicationSessions) {
                // Only the first session whose to-URI equals fromUri is checked. Both branches
                // break right away, so the loop does not go on after the list is changed by
                // remove.
                if (publicationSession.getToUri().equals(fromUri)) {
                    //---------- if long-term connection, reuse the session, otherwise remove the
                    //--------- dead connection and set pubSession to null
                    if (publicationSession.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED) {
                        pubSession = publicationSession;
                        break;
                    } else {
                        NgnPublicationSession.releaseSession(publicationSession);
                        publicationSessions.remove(publicationSession);
                        pubSession = null;
                        break;
                    }
                }
            }

            //--------- if there was no connection to the server, create a new one ---------//
            if (pubSession == null) {
                // Reached when no session matched fromUri, or the matched one was not CONNECTED
                // and was released and dropped above.
                createNewPublishSession(sipStack, fromUri);
            }
        }

        // The person id is the number part of the IMPU and the tuple id is the full IMPU; both go
        // into every template below.
        String includedPersonId = StringUtils.getNumberFromImpu(Engine.getInstance().getImpu());
        String includedTupleId = Engine.getInstance().getImpu();

        // Argument lists differ by status. Available has no timestamp. Away, Busy and ClientAway
        // add an RFC 3339 timestamp of now and info. Offline, ClientDefinedOffline and any other
        // status get the timestamp but no info. String.format throws when the template has more
        // placeholders than arguments and ignores any extra arguments.
        switch (pStatus) {
            case "Available":
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), includedPersonId, info);

                break;
            case "Away":
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), includedPersonId, info);
                break;
            case "Busy":
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), includedPersonId, info);
                break;
            case "Offline":
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), includedPersonId);
                break;
            case "ClientAway":
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), includedPersonId, info);

                break;
            case "ClientDefinedOffline":
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), includedPersonId);

                break;
            default:
                xml = String.format(xml, pubSession.getFromUri(), includedTupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), includedPersonId);
        }

        // getBytes encodes with the platform default charset.
        return pubSession.publish(xml.getBytes(), pStatus);
    }

    /**
     * Releases only pubSession, the session used by the last publish; pubSession is not cleared,
     * and entries stay in publicationSessions.
     */
    public void release() {
        NgnPublicationSession.releaseSession(pubSession);
    }

    /**
     * Every newly created session is appended; a publish that finds a dead one takes it out.
     */
    private void createNewPublishSession(NgnSipStack sipStack, String fromUri) {
        pubSession = NgnPublicationSession.createOutgoingSession(sipStack, fromUri);
        publicationSessions.add(pubSession);
    }
}

/*
 * Caches presence reported for contacts, keyed by number, and answers status, note and time
 * queries for display. Entries are written under the number StringUtils.getNumberFromImpu extracts
 * but read under the one getNumberFromLdapString extracts, so a lookup only hits when both give
 * the same string for a contact. setStatus stores each notification and pushes it to the LDAP
 * contact list.
 */
package si.evberen.sip.client;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.util.StringUtils;

public class PresenceManager {
    private static PresenceManager instance;
    private static final String TAG = PresenceManager.class.getCanonicalName();
    /**
     * One entry per number; a newer notification for the same number replaces the older one.
     */
    private Map<String, PresenceData> statuses = new HashMap<>();

    public static PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }

        return instance;
    }

    public void addStatus(String imputNumber, PresenceData status) {
        statuses.put(StringUtils.getNumberFromImpu(imputNumber), status);
    }

    public void removeStatus(String imputNumber) {
        statuses.remove(StringUtils.getNumberFromImpu(imputNumber));
    }

    public String getStatus(String imputNumber) {
        String number = StringUtils.getNumberFromLdapString(imputNumber);
        PresenceData contact = statuses.get(number);
        // Returns null for a contact with no stored presence.
        return contact != null ? contact.getStatus() : null;
    }

    public String getNote(String imputNumber) {
        String number = StringUtils.getNumberFromLdapString(imputNumber);
        PresenceData contact = statuses.get(number);
        // Returns an empty string, never null, for an unknown contact or one without a note.
        String note = "";
        if (contact != null) {
            note = contact.getNote();
            if (note == null || note.isEmpty()) {
                note = "";
            }
        }
        return note;
    }

    public String getTimestamp(String imputNumber) {
        String number = StringUtils.getNumberFromLdapString(imputNumber);
        PresenceData contact = statuses.get(number);
        // Time stamp does not have to be displayed if status is available
        String timeStamp = "";
        // Unknown contacts and Available contacts get an empty string; all others get the
        // formatted time.
        if (contact != null) {
            if (!contact.getStatus().equalsIgnoreCase(Presence.Status.Available.toString())) {
                timeStamp = StringUtils.getNoteTime(contact.getTimestamp());
            }
        }
        return timeStamp;
    }
    
    public void setStatus(PresenceData presence) {
        // Notifications without an entity are dropped. A closed basic state is still stored with
        // its own status, but the contact list shows it as offline with no note or time.
        if (!presence.getEntity().isEmpty()) {
            if (presence.getBasic().equalsIgnoreCase("closed")) {
                addStatus(presence.getEntity(), presence);
                LdapScreenFragment.findContact(presence.getEntity(), "offline", "", "");
            } else {
                addStatus(presence.getEntity(), presence);
                LdapScreenFragment.findContact(presence.getEntity(), presence.getStatus(), presence.getNote(), StringUtils.getNoteTime(presence.getTimestamp()));
                Log.i(TAG, "notify: " + presence);
            }
        }
    }
}

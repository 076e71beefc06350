/*
 * Looks up a directory entry for a phone number off the main thread and publishes it on the
 * default EventBus. Callers go through startActionGetLdapEntry, which packs the number into an
 * intent. The service's worker thread hands the intent to onHandleIntent, which checks the action
 * and calls handleActionFetchLdapEntry. That method builds a phone-number filter through LdapMain
 * and searches for at most one entry. It then posts either the found Entry or a placeholder Entry
 * holding just the number, so subscribers receive an Entry event; an empty number or a filter that
 * cannot be built posts nothing.
 */
package si.evberen.sip.client.ldap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldif.LDIFException;

import org.greenrobot.eventbus.EventBus;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;

public class LdapIntentService extends IntentService {

    /**
     * The action and extra keys are shared by the starter and the handler, and an intent with any
     * other action is ignored.
     */
    private static final String ACTION_FETCH_LDAP_ENTRY = "si.evberen.sip.client.ldap.action.ACTION_FETCH_LDAP_ENTRY";

    private static final String EXTRA_PARAM_PHONE_NUMBER = "si.evberen.sip.client.ldap.extra.PHONE_NUMBER";

    private EventBus bus = EventBus.getDefault();

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public LdapIntentService() {
        super("LdapIntentService");
    }

    public static void startActionGetLdapEntry(Context context, String phoneNumber) {
        Intent intent = new Intent(context, LdapIntentService.class);
        intent.setAction(ACTION_FETCH_LDAP_ENTRY);
        intent.putExtra(EXTRA_PARAM_PHONE_NUMBER, phoneNumber);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FETCH_LDAP_ENTRY.equals(action)) {
                final String phoneNumber = intent.getStringExtra(EXTRA_PARAM_PHONE_NUMBER);
                handleActionFetchLdapEntry(phoneNumber);
            }
        }
    }

    /**
     * Looks up the LDAP entry for the given phone number and posts it on the event bus.
     * When nothing is found, a placeholder entry holding only the number is posted instead.
     */
    private void handleActionFetchLdapEntry(String phoneNumber) {
        Entry ldapEntry = null;

        if (!TextUtils.isEmpty(phoneNumber)) {
            Filter ldapFilter = LdapMain.createLdapFilter(phoneNumber, LdapMain.SEARCH_BY_PHONE_NUMBER);

            if (ldapFilter != null) {
                // Size limit 1 with all attributes requested; when several entries match, search
                // still returns the partial result carrying the one entry the server sent.
                SearchResult sr = LdapMain.getInstance().search(ldapFilter, 1, false);
                if (sr != null
                        && sr.getSearchEntries() != null
                        && sr.getSearchEntries().size() > 0) {
                    ldapEntry = sr.getSearchEntries().get(0);
                } else {
                    GeneralAccount ga = EvberenSipClient.getGeneralAccountPreferences();
                    try {
                        // Placeholder built from LDIF lines using the configured field names: for
                        // number 123 the display name and phone number fields hold 123 and every
                        // other field is empty.
                        ldapEntry = new Entry(
                                "dn: " + ga.getLdapBaseDn(),
                                ga.getLdapDisplayNameField() + ": " + phoneNumber,
                                ga.getLdapFirstNameField() + ": ",
                                ga.getLdapLastNameField() + ": ",
                                ga.getLdapMiddleNameField() + ": ",
                                ga.getLdapDepartmentField() + ": ",
                                ga.getLdapPhoneNumberField() + ": " + phoneNumber,
                                ga.getLdapShortNumberField() + ": ",
                                ga.getLdapMobileNumberField() + ": ",
                                ga.getLdapShortMobileNumberField() + ": ",
                                ga.getLdapMailField() + ": ",
                                ga.getLdapUniqueIdField() + ": ",
                                ga.getLdapPresenceIdField() + ": ",
                                ga.getLdapPhotoField() + ": ",
                                ga.getLdapTitleField() + ": "
                        );
                    } catch (LDIFException ldifException) {
                        ldifException.printStackTrace();
                    }
                }

                // Nothing is posted when the placeholder could not be built from LDIF.
                if (ldapEntry != null) {
                    bus.post(ldapEntry);
                }
            }
        }
    }
}

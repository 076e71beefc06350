/*
 * Holds one lazily created LDAP client shared by the ldap package: it builds query filters from
 * the configured attribute names and runs subtree searches against a server described by the
 * account preferences. getInstance creates the singleton, whose constructor reads the preferences
 * and builds the static server. search then opens a fresh connection from that server, runs one
 * request and closes it. Because server and generalAccount are static, any new LdapMain, a
 * subclass instance included, rebuilds them, while createLdapFilter reloads generalAccount on
 * every call so filters use the current field names.
 */
package si.evberen.sip.client.ldap;

import android.util.Log;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;

public class LdapMain {

    private final static String TAG = LdapMain.class.getSimpleName();
    /**
     * Server-side time limit set on every search request, in seconds.
     */
    static final int TIME_LIMIT_SECONDS = 30;
    public static final int SEARCH_BY_PERSONAL_NAME = 1;
    public static final int SEARCH_BY_PHONE_NUMBER = 2;
    /**
     * Static, so all instances and subclasses share one server, replaced whenever a constructor
     * runs.
     */
    protected static ServerInstance server;
    private static GeneralAccount generalAccount;

    private static LdapMain instance;

    protected LdapMain() {
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        server = createLdapInstance();
    }

    public static LdapMain getInstance() {
        if (instance == null) {
            instance = new LdapMain();
        }
        return instance;
    }

    public static Filter createLdapFilter(String phoneNumber, int searchType) {
        // Reloaded here so field names follow the current preferences even though the server may
        // have been built earlier.
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        Filter filter;
        try {
            // escape filter special characters so the query cannot change the filter's structure
            String query = phoneNumber != null ? Filter.encodeValue(phoneNumber) : null;
            // Personal-name search ORs prefix tests on four name fields: with query Ana and a
            // display name field cn, one term is (cn=Ana*).
            if (searchType == SEARCH_BY_PERSONAL_NAME) {
                //display name, first name, last name, middle name
                filter = Filter.create(
                        "(|(" + generalAccount.getLdapDisplayNameField() + "=" + query + "*)" +
                                "(" + generalAccount.getLdapFirstNameField() + "=" + query + "*)" +
                                "(" + generalAccount.getLdapLastNameField() + "=" + query + "*)" +
                                "(" + generalAccount.getLdapMiddleNameField() + "=" + query + "*)" +
                                ")"
                );
            } else if (searchType == SEARCH_BY_PHONE_NUMBER) {
                //mobile and phone numbers, full and short
                //a substring filter is used, so an entry matches if any of these attributes contains the number,
                //which also works when the stored numbers are formatted
                filter = Filter.create(
                        "(|(" + generalAccount.getLdapMobileNumberField() + "=*" + query + "*)" +
                                "(" + generalAccount.getLdapShortMobileNumberField() + "=*" + query + "*)" +
                                "(" + generalAccount.getLdapPhoneNumberField() + "=*" + query + "*)" +
                                "(" + generalAccount.getLdapShortNumberField() + "=*" + query + "*)" +
                                ")");

            } else {
                // Any other search type gives a presence filter matching every entry that has the
                // display name attribute.
                filter = Filter.create("(" + generalAccount.getLdapDisplayNameField() + "=*" + ")");
            }
            return filter;
        } catch (Exception e) {
			// Filter.create throws LDAPException when the built string is not a valid filter, for
			// example if a configured field name contains parentheses; null is then returned, so
			// callers must check it.
			Log.i(TAG, "filter ex: " + e.getMessage());
        }

        return null;
    }

    public SearchResult search(Filter f, int maxHits, boolean getPhoto) {
        LDAPConnection conn = null;
        SearchResult ldapResults = null;

        String photoAttribute;
        // With getPhoto only the photo attribute is requested; otherwise * asks for all user
        // attributes.
        if (getPhoto) {
            photoAttribute = EvberenSipClient.getGeneralAccountPreferences().getLdapPhotoField();
        } else {
            photoAttribute = "*";
        }

        // Connect to server
        try {
            // A new connection is opened for each search and closed in finally, so none is kept
            // between calls.
            conn = server.getConnection();
            Log.i(TAG, "conn: " + conn);
            SearchRequest searchRequest = new SearchRequest(server.getBaseDN(), SearchScope.SUB, f, photoAttribute);
            searchRequest.setSizeLimit(maxHits);
            searchRequest.setTimeLimitSeconds(TIME_LIMIT_SECONDS);
            // The SDK throws LDAPSearchException for any non-success result, including a size
            // limit exceeded after entries were returned, so results are read from the exception
            // below.
            ldapResults = conn.search(searchRequest);

            Log.i(TAG, "LDAP search result code: " + ldapResults.getResultCode());

        } catch (LDAPSearchException lse) {
            Log.i(TAG, "LDAP search exception: " + lse.getMessage());
            // The exception carries the entries received before the failure, e.g. the single entry
            // of a size-1 search with many matches.
            ldapResults = lse.getSearchResult();
        } catch (LDAPException le) {
            Log.i(TAG, "LDAP exception: " + le.getMessage());
            //a manual procedure - the same one that is done automatically when exception is raised
            ldapResults = new LDAPSearchException(le).getSearchResult();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return ldapResults;
    }


    /**
     * Creates a ServerInstance object with parameters read from the general account preferences
     *
     * @return newly created ServerInstance with the parameters with which a test/normal connection will be made
     * @throws java.lang.NumberFormatException
     */
    private ServerInstance createLdapInstance() throws java.lang.NumberFormatException {
        String ldapInstanceName = generalAccount.getLdapName();
        String ldapHost = generalAccount.getLdapServer();
        int ldapPort = generalAccount.getLdapPort();
        String authenticationMethod = generalAccount.getLdapAuthenticationMethod();
        boolean useSSL = false;
        // Flags come from substrings of the method name: a value containing both SSL and TLS sets
        // both, and one containing anonymous drops the user name and password.
        if (authenticationMethod.contains("SSL")) {
            useSSL = true;
        }
        boolean useStartTLS = false;
        if (authenticationMethod.contains("TLS")) {
            useStartTLS = true;
        }
        String bindDN = generalAccount.getLdapUserName();
        String bindPW = generalAccount.getLdapPassword();
        if (authenticationMethod.contains("anonymous")) {
            bindDN = null;
            bindPW = null;
        }
        String baseDN = generalAccount.getLdapBaseDn();

        ServerInstance testLdapServer = new ServerInstance(
                ldapInstanceName,
                ldapHost,
                ldapPort,
                useSSL,
                useStartTLS,
                bindDN,
                bindPW,
                baseDN);

        return testLdapServer;
    }

    /**
     * Attempts to connect to the specified LDAP server
     *
     * @return A boolean indicating if the operation was successful
     */
    private static boolean testConnection() {
        boolean result = false;

        if (server != null) {
            try {
                server.getConnection();

                result = true;
            } catch (LDAPException le) {
                result = false;
            }
        }

        return result;
    }

}

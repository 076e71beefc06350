/*
 * Sorts LDAP search entries with the UnboundID EntrySorter, choosing the sort keys from attribute
 * names configured in the general account preferences. Department and Title sort first by their
 * own attribute and then by display name, so entries with the same department or title come out in
 * name order. Alphabetically sorts by display name alone.
 */
package si.evberen.sip.client.data;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.EntrySorter;
import com.unboundid.ldap.sdk.controls.SortKey;

import java.util.List;
import java.util.SortedSet;

import si.evberen.sip.client.EvberenSipClient;

public class LdapEntrySorter {

    /**
     * Created eagerly when the class loads, so the constructor fetches the account object only
     * once.
     */
    private static LdapEntrySorter ourInstance = new LdapEntrySorter();

    private GeneralAccount generalAccount;

    public static LdapEntrySorter getInstance() {
        return ourInstance;
    }

    private LdapEntrySorter() {
        generalAccount = EvberenSipClient.getGeneralAccountPreferences();
    }

    public SortedSet<Entry> sortEntries(LdapSortOptions sortOptions, List<Entry> data) {

        // Null input gives a null result, not an empty set.
        if (data == null)
            return null;

        EntrySorter entrySorter = null;

        // sortOptions must be non-null, because a switch on a null enum throws.
        switch (sortOptions) {
            case Alphabetically:
                // Passing false turns off ordering by DN hierarchy, so only the sort keys decide
                // the order.
                entrySorter = new EntrySorter(false, new SortKey(generalAccount.getLdapDisplayNameField()));
                break;
            case Department:
                entrySorter = new EntrySorter(false,
                        new SortKey(generalAccount.getLdapDepartmentField()),
                        new SortKey(generalAccount.getLdapDisplayNameField()));
                break;
            case Title:
                entrySorter = new EntrySorter(false,
                        new SortKey(generalAccount.getLdapTitleField()),
                        new SortKey(generalAccount.getLdapDisplayNameField()));
                break;
        }

        return entrySorter.sort(data);
    }
}

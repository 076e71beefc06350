/*
 * Callback interface whose single method receives a loaded LDAP Entry.
 */
package si.evberen.sip.client.listener;

import com.unboundid.ldap.sdk.Entry;

public interface OnLdapEntryLoadListener {
    public void finished(Entry ldapEntry);
}

package si.evberen.sip.client.data;

/**
 * Enum class for Ldap sort options
 * Alphabetically is used for alphabetical sort
 * Title is used for title sort with Title and Display Name preserving
 * Department is used for Department sort with Display Name preserving
 */
public enum LdapSortOptions {
    /**
     * The order of these values does not affect sorting.
     */
    Alphabetically, Title, Department
}

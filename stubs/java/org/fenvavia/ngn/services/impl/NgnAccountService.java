// Stand-in for the SIP/IMS stack library (its services), written from the app's callers.
package org.fenvavia.ngn.services.impl;

import org.fenvavia.ngn.services.INgnAccountService;

/** One account's settings, kept like the configuration under a name of the account's own. */
public class NgnAccountService extends NgnConfigurationService implements INgnAccountService {

    public NgnAccountService(int accountIndex) {
        super("ngn_account_" + accountIndex);
    }
}

/*
 * Maps navigation constants to fragment classes and builds fresh fragment instances by reflection,
 * optionally with an argument bundle. Each constant's tag is its class's simple name. Every
 * constant currently maps to LdapDialogFragment, so all of them share one tag.
 */
package si.evberen.sip.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import si.evberen.sip.client.dialogs.LdapDialogFragment;

public enum Navigation {

    SHOW_MAIN_MENU(LdapDialogFragment.class),
    CREATE_MANAGER(LdapDialogFragment.class),
    SELECT_STARTING_CLUB(LdapDialogFragment.class),
    SHOW_PLAYERS_LIST(LdapDialogFragment.class),
    SHOW_NEWS_SECTION(LdapDialogFragment.class),
    SHOW_LEAGUE_TABLE(LdapDialogFragment.class),
    SHOW_CLUB_DETAILS(LdapDialogFragment.class),
    SHOW_TRAINING_PAGER(LdapDialogFragment.class),
    SHOW_STRATEGY_PAGER(LdapDialogFragment.class);

    Class<? extends Fragment> mBaseFragmentClass;

    Navigation(final Class<? extends Fragment> baseFragmentClass) {
        this.mBaseFragmentClass = baseFragmentClass;
    }

    public Fragment newInstance() {
        return newInstance(null);
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor. On failure it logs and
     * returns null, so callers must check. A null args leaves the fragment's arguments unset.
     */
    public Fragment newInstance(final Bundle args) {
        try {
            Fragment f = mBaseFragmentClass.newInstance();

            if (args != null) {
                f.setArguments(args);
            }

            return f;
        } catch (InstantiationException e) {
            Log.e("Navigation", "::newInstance", e);
        } catch (IllegalAccessException e) {
            Log.e("Navigation", "::newInstance", e);
        }

        return null;
    }

    public String getTag() {
        return mBaseFragmentClass.getSimpleName();
    }

}

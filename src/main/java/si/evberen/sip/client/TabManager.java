/*
 * Builds the action-bar tabs for the main screen and swaps the matching fragment into the
 * container when a tab is chosen. One instance serves the app. init must run first, because it
 * stores the activity and action bar that every other method uses; it then adds the tabs and
 * selects the one for the fragment already displayed. Tabs are recognised by their localized
 * label, fragments by the tags passed to displayFragment, and the string-based refresh by the
 * short names stored in MainActivity.selectedItem.
 */
package si.evberen.sip.client;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.util.Log;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.fragments.ContactsScreenFragment;
import si.evberen.sip.client.fragments.HistoryScreenFragment;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.fragments.PhoneScreenFragment;

public class TabManager implements ActionBar.TabListener {
    private static final String TAG = TabManager.class.getCanonicalName();
    private static TabManager ourInstance;
    private MainActivity mainActivity;
    private ActionBar actionBar;
    private ActionBar.Tab contactsTab, historyTab, addressBookTab, keypadTab;
    private GeneralAccount generalAccount;

    public static TabManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new TabManager();
        }
        return ourInstance;
    }

    private TabManager() {
    }

    /**
     * Must be called before any refresh or tab callback; it replaces any earlier activity and
     * action bar.
     */
    public void init(MainActivity activity, ActionBar bar) {
        mainActivity = activity;
        actionBar = bar;
        // Create tabs.
        makeTabs();
        // Mark the tab of the currently displayed fragment as selected.
        refreshTabSelection();
    }

    private void makeTabs() {
        generalAccount = EvberenSipClient.getGeneralAccountPreferences();

        //Clear tabs in case this was prev active
        actionBar.removeAllTabs();

        // Make "Keypad" (phone) tab
        keypadTab = actionBar.newTab().setText(MainActivity.getActivity().getString(R.string.phone_tab)).setTabListener(this);
        // Tabs are added unselected; the selection is set afterwards from the displayed fragment.
        actionBar.addTab(keypadTab, false);

        // Make "Address book" (contacts) tab
        contactsTab = actionBar.newTab().setText(MainActivity.getActivity().getString(R.string.contacts_tab)).setTabListener(this);
        actionBar.addTab(contactsTab, false);

        // Make "History" (call log) tab
        historyTab = actionBar.newTab().setText(MainActivity.getActivity().getString(R.string.history_tab)).setTabListener(this);
        actionBar.addTab(historyTab, false);


        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    /**
     * Maps the short names that onTabSelected writes into MainActivity.selectedItem to their tabs.
     * A null name does nothing, and an unknown name tries to clear the selection, logging any
     * exception.
     */
    public void refreshTabSelection(String tag) {
        if (tag != null) {
            switch (tag) {
                case "keypad":
                    actionBar.selectTab(keypadTab);
                    break;
                case "ldap":
                    actionBar.selectTab(addressBookTab);
                    break;
                case "history":
                    actionBar.selectTab(historyTab);
                    break;
                case "contacts":
                    actionBar.selectTab(contactsTab);
                    break;
                default:
                    try {
                        actionBar.selectTab(null);
                    } catch (Exception e) {
                        Log.i(TAG, "unselect tab exception");
                    }
                    break;
            }
        }
    }

    /**
     * Maps the tag of the fragment now in the container to its tab. A fragment must already be
     * displayed, and its tag is one of those onTabSelected passes to displayFragment.
     */
    public void refreshTabSelection() {
        // Mark proper tab as selected
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String tag = fragment.getTag();
        switch (tag) {
            case "phone_screen":
                actionBar.selectTab(keypadTab);
                break;
            case "ldap_screen":
                actionBar.selectTab(addressBookTab);
                break;
            case "history_screen":
                actionBar.selectTab(historyTab);
                break;
            case "contacts_screen":
                actionBar.selectTab(contactsTab);
                break;
            default:
                try {
                    actionBar.selectTab(null);
                } catch (Exception e) {
                    Log.i(TAG, "unselect tab exception");
                }
                break;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tabs are identified by comparing their text with the localized labels, so these strings
        // must match the ones used in makeTabs. Each branch shows the progress spinner, displays a
        // new fragment and records the short name used by refreshTabSelection(String).
        if (tab.getText().equals(MainActivity.getActivity().getString(R.string.phone_tab))) {
            mainActivity.showProgressSpinner();

            PhoneScreenFragment fragment = PhoneScreenFragment.newInstance();
            mainActivity.displayFragment(fragment, "phone_screen");
            MainActivity.selectedItem = "keypad";
        } else if (tab.getText().equals(MainActivity.getActivity().getString(R.string.ldap_tab))) {
            mainActivity.showProgressSpinner();

            LdapScreenFragment fragment = LdapScreenFragment.newInstance();
            mainActivity.displayFragment(fragment, "ldap_screen");
            MainActivity.selectedItem = "ldap";
        } else if (tab.getText().equals(MainActivity.getActivity().getString(R.string.contacts_tab))) {
            mainActivity.showProgressSpinner();

            ContactsScreenFragment fragment = ContactsScreenFragment.newInstance();
            mainActivity.displayFragment(fragment, "contacts_screen");
            MainActivity.selectedItem = "contacts";
        } else if (tab.getText().equals(MainActivity.getActivity().getString(R.string.history_tab))) {
            mainActivity.showProgressSpinner();

            HistoryScreenFragment fragment = HistoryScreenFragment.newInstance();
            mainActivity.displayFragment(fragment, "history_screen");
            MainActivity.selectedItem = "history";
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Reselecting a tab rebuilds and shows its fragment again instead of being ignored.
        onTabSelected(tab, ft);
    }
}

/*
 * Shows the address book as a list, filled either from an LDAP directory search or, for an empty
 * query, from the favourite contacts saved in the local database, and lets the user call, message,
 * inspect or star each entry. fillData cancels the current Search task and starts a new one. Its
 * background step builds an LDAP filter or reads the favourites cursor, and onPostExecute replaces
 * the static entries list in the chosen sort order and notifies the adapter, which schedules a
 * presence subscription for the visible rows one second later. The static fields ldapScreen,
 * listView, entries, db and generalAccount are shared with the static findContact and updateView
 * methods, which paint incoming presence onto visible rows. db must be opened in onCreateView
 * before onActivityCreated counts favourites, and it is closed in onDestroyView under the class
 * lock that the background photo updates also take.
 */
package si.evberen.sip.client.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.EntrySorter;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldif.LDIFException;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;

import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

import si.evberen.sip.client.CroutonNotification;
import si.evberen.sip.client.Engine;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.LdapEntrySorter;
import si.evberen.sip.client.data.LdapSortOptions;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.dialogs.LdapDetailsDialogFragment;
import si.evberen.sip.client.dialogs.LdapDialogFragment;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.StringUtils;

public class LdapScreenFragment extends ListFragment implements AbsListView.OnScrollListener
{
    /**
     * The instance last made by newInstance. findContact paints presence only while this instance
     * is active.
     */
    static LdapScreenFragment ldapScreen;
    /**
     * Kept static so that the static updateView can walk the rows currently on screen.
     */
    private static ListView listView;
    /**
     * The rows the adapter shows. The adapter reads this list directly, and only onPostExecute
     * clears and refills it, on the main thread.
     */
    private static List<Entry> entries = new ArrayList<>();

    public static final int DIALOG_SELECTION_ID = 1;
    private static final String TAG = "LdapScreenFragment";
    private static GeneralAccount generalAccount;
    private static CustomArrayAdapter customArrayAdapter;
    /**
     * Opened in onCreateView, then closed and set to null in onDestroyView. The background photo
     * loop and the favourites branch check it for null before use.
     */
    public static DbAdapter db;
    /**
     * Filled by the background favourites branch and read by onPostExecute once that task has
     * finished.
     */
    private List<Entry> dbEntries = new ArrayList<>();
    /**
     * Latest search-box text. The delayed runnable reads it when it fires, so it searches for
     * whatever was typed last, not the text at scheduling time.
     */
    private String queryString;
    private SearchView searchView;
    /**
     * Passed to the details dialog. A message on it reloads the list through
     * DialogFragmentDismissHandler.
     */
    private final Handler dismissHandler = new Handler(new DialogFragmentDismissHandler());
    /**
     * Tag given to the subscription session. onPause compares it with presenceChangedBy to decide
     * whether this screen still owns the presence subscriptions.
     */
    private String screenName = "Address Book";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a presence refresh is already scheduled after scrolling stopped, so idle events
     * in that second add no second refresh.
     */
    private boolean inScrolling = false;
    private final Engine engine = Engine.getInstance();
    private TextView emptyTextView;
    /**
     * The one Search task that is current. fillData cancels it before replacing it, and onPause
     * and onDestroyView cancel it.
     */
    private Search search;
    /**
     * Written by the LDAP branch on the background thread and copied into entries in
     * onPostExecute. It is cleared when the directory returns no hits, so stale hits are not
     * shown.
     */
    private SortedSet<Entry> sortedEntries;
    private View.OnClickListener onClickFavouriteListener;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the fragment.
     * onQueryTextChange clears its pending runnables to debounce typing.
     */
    private Handler queryHandler;

    public LdapScreenFragment()
    {
        // Loads the general account settings that name every LDAP attribute this screen reads,
        // such as the phone, photo, unique-id and sort fields.
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        // One listener is shared by the star of every row. The row is found from the star's tag,
        // not from the listener.
        onClickFavouriteListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleStarClick(v);
            }
        };

        queryHandler = new Handler();
    }

    public static LdapScreenFragment newInstance()
    {
        // Stored in the static field so the static presence callbacks can reach this screen. The
        // options menu is enabled so that onPrepareOptionsMenu builds the search and sort items.
        ldapScreen = new LdapScreenFragment();
        ldapScreen.setHasOptionsMenu(true);
        return ldapScreen;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Opened here, before onActivityCreated asks it for the favourites count and before any
        // Search task reads it.
        db = new DbAdapter();
        db.open();

        View v = inflater.inflate(R.layout.fragment_contacts_screen, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        emptyTextView = (TextView) v.findViewById(android.R.id.empty);

        // This message stays visible through the list's empty view until a search puts rows into
        // entries.
        setEmptyMessage(R.string.ldap_use_search);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pulling down reloads with an empty query, which takes the favourites branch of
                // Search, not the directory.
                fillData("");
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.brand_color);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling makes the background loops stop at their next isCancelled check, and
        // onCancelled runs instead of onPostExecute.
        search.cancel(true);
        // A search that is already updating photos holds this lock, so db is not closed under it.
        synchronized (LdapScreenFragment.class)
        {
            db.close();
            db = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The title-bar spinner is hidden until a Search task's onPreExecute shows it again.
        getActivity().setProgressBarIndeterminateVisibility(false);
        // Wraps the shared static entries list. Its getCount and getItem read that list, so
        // refilling entries and notifying the adapter is enough to redraw.
        customArrayAdapter = new CustomArrayAdapter(getActivity(), entries);
        setListAdapter(customArrayAdapter);
        registerForContextMenu(getListView());

        // With no saved favourites, a "*" search loads the directory, limited to the configured
        // maximum hits. Otherwise the favourites are shown first.
        if (db.getAllFavouriteContacts().getCount() == 0)
        {
            search = new Search();
            search.execute("*");
        }
        else
        {
            fillData("");
        }
        // Scroll events refresh presence subscriptions for whichever rows end up visible.
        getListView().setOnScrollListener(this);

        Log.i(TAG, "activity created");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops a search still running, so that it does not fill the list while the screen is
        // away.
        search.cancel(true);
        // After 3 s, this screen's subscriptions are dropped only if no other screen has set
        // presenceChangedBy since this one's onResume. For example, if a tab that sets it in its
        // own onResume is opened within those 3 s, unsubscribeAll is skipped. The call runs on a
        // separate thread so the main thread is not blocked by it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (MySubscriptionSession.getInstance().presenceChangedBy.equals(screenName)) {
                    new Thread() {
                        public void run() {
                            MySubscriptionSession.getInstance().unsubscribeAll(screenName);
                        }
                    }.start();
                }
            }
        }, 3000);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Marks this screen as the presence owner. The delayed check in onPause reads this value.
        MySubscriptionSession.getInstance().presenceChangedBy = screenName;
        getActivity().setProgressBarIndeterminateVisibility(false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.ldap_tab));
        HockeyApp.sendShowScreen(screenName);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The four null checks match getPhoneNumber returning null. A row that passes them always
        // has a number to act on.
        String phoneNumber;
        //standard: phone_number and short_number
        //mobile: mobile_number and short_mobile_number
        if (entries.get(position).getAttributeValue(generalAccount.getLdapPhoneNumberField()) == null
                && entries.get(position).getAttributeValue(generalAccount.getLdapShortNumberField()) == null
                && entries.get(position).getAttributeValue(generalAccount.getLdapMobileNumberField()) == null
                && entries.get(position).getAttributeValue(generalAccount.getLdapShortMobileNumberField()) == null)
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.ldap_entry_no_number), Toast.LENGTH_LONG).show();
        }
        else
        {
            phoneNumber = getPhoneNumber(entries.get(position));
            // The action comes from the user's default click setting. A setting value that matches
            // none of the cases does nothing.
            switch (generalAccount.getDefaultLdapClickAction())
            {
                case R.id.contact_action_always_ask:
                    // The dialog gets the whole entry, so it can offer every number and action
                    // itself.
                    LdapDialogFragment ldapDialog = LdapDialogFragment.newInstance(entries.get(position));
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ldapDialog.show(ft, "LdapDialogFragment");
                    break;
                case R.id.contact_action_audio:
                    EvberenSipClient.startAudioCall(getActivity(), phoneNumber, engine, generalAccount.getActiveSipAccount());
                    break;
                case R.id.contact_action_video:
                    EvberenSipClient.startVideoCall(getActivity(), phoneNumber, engine, generalAccount.getActiveSipAccount());
                    break;
                case R.id.contact_action_remote:
                    ft = getFragmentManager().beginTransaction();
                    engine.makeRemoteCall(getActivity(), ft, engine, phoneNumber, generalAccount.getActiveSipAccount());
                    break;
                case R.id.contact_action_message:
                    try
                    {
                        // The number is normalised before the name lookup. Any exception, for
                        // example from trimming a null name, is logged and the list stays on
                        // screen.
                        String contactNumber = engine.validateNumber(phoneNumber).trim();
                        String contactName = EvberenSipClient.resolveDisplayNameByNumber(contactNumber).trim();
                        MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(contactNumber, contactName, Constants.INSTANT_MESSAGE, 0, false);
                        FragmentTransaction frag = getFragmentManager().beginTransaction();
                        frag.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
                        frag.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        frag.commit();
                        getActivity().setTitle(getString(R.string.messages_im_tab));
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "Dialog Fragment|imBtn: " + e.toString());
                    }
                    break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared and inflated again on each prepare, so the checked sort item always
        // follows the shared sortOptions value.
        menu.clear();

        final MenuItem item;
        getActivity().getMenuInflater().inflate(R.menu.menu_ldap_screen, menu);

        if(EvberenSipClient.sortOptions == LdapSortOptions.Alphabetically)
        {
            item = menu.findItem(R.id.sort_alphabetically);
        }
        else if(EvberenSipClient.sortOptions == LdapSortOptions.Department)
        {
            item = menu.findItem(R.id.sort_by_department);
        }
        else
        {
            // Any sort option other than Alphabetically or Department checks the title item.
            item = menu.findItem(R.id.sort_by_title);
        }

        item.setChecked(true);

        // The query listener is attached again on every prepare, because the SearchView comes from
        // the freshly inflated menu.
        searchView = (SearchView) menu.findItem(R.id.searchcontacts).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting searches at once and hides the keyboard by clearing focus.
                fillData(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Debounces typing: each change drops the pending runnable and cancels the running
                // search, then waits 1 s. Typing "ann" quickly leads to a single search for "ann",
                // one second after the last key. Empty text loads the favourites.
                queryString = newText;
                queryHandler.removeCallbacksAndMessages(null);
                search.cancel(true);
                queryHandler.postDelayed(new Runnable() {
                    public void run() {
                        fillData(queryString);
                    }
                }, 1000);
                // Returning false leaves the SearchView's own default handling of the change in
                // place.
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.exit:
                ((MainActivity) getActivity()).onLogout();
                return true;

            case R.id.sort_alphabetically:
                // Sorting changes the shared sortOptions and reloads the favourites with an empty
                // query, whatever was searched before. The new order appears when that Search
                // finishes.
                EvberenSipClient.sortOptions = LdapSortOptions.Alphabetically;
                item.setChecked(true);
                fillData("");
                // Redraws the current rows at once and, through the adapter's override, schedules
                // a presence refresh.
                customArrayAdapter.notifyDataSetChanged();
                return true;

            case R.id.sort_by_department:
                EvberenSipClient.sortOptions = LdapSortOptions.Department;
                item.setChecked(true);
                fillData("");
                customArrayAdapter.notifyDataSetChanged();
                return true;

            case R.id.sort_by_title:
                EvberenSipClient.sortOptions = LdapSortOptions.Title;
                item.setChecked(true);
                fillData("");
                customArrayAdapter.notifyDataSetChanged();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void fillData(String queryString)
    {
        // Skipped when the fragment has no activity, for example when a delayed runnable fires
        // after it was detached.
        if(getActivity() != null)
        {
            try
            {
                // When the messages screen has replaced this list and is visible, no search is
                // started. Any error in this lookup is ignored and the search goes ahead.
                MessagesScreenFragment fragment = (MessagesScreenFragment) getFragmentManager().findFragmentByTag("messages_screen_fragment");

                if (fragment != null && fragment.isVisible())
                {
                    return;
                }
            }
            catch (Exception e){}

            // Only the latest search is kept, so the one it replaces is stopped here; otherwise it
            // would go on after onPause or onDestroyView cancels the latest.
            if (search != null)
            {
                search.cancel(true);
            }
            search = new Search();
            search.execute(queryString);
        }
    }

    private void clearSearchRefreshAdapter()
    {
        // Clearing a non-empty query fires onQueryTextChange with "", which schedules the
        // favourites reload itself. Only an already empty query needs the direct fillData call.
        if (searchView.getQuery().length() != 0)
        {
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
        else
        {
            fillData("");
        }
        customArrayAdapter.notifyDataSetChanged();
    }

    private void setEmptyMessage(int id)
    {
        emptyTextView.setText(id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // When scrolling settles, presence is refreshed once after 1 s, on the main thread, which
        // owns the list view and entries. inScrolling stops further idle events from scheduling
        // more refreshes during that second.
        if (scrollState == SCROLL_STATE_IDLE)
        {
            if (!inScrolling)
            {
                inScrolling = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        inScrolling = false;
                        updatePresenceContacts();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    /**
     * Subscribes to presence for the rows on screen, and only while the fragment is visible.
     */
    private void updatePresenceContacts() {
        if (isVisible()) {
            Map<String, NgnSubscriptionSession.EventPackageType> newUris = new HashMap<>();
            ListView listView = getListView();
            // Only visible positions are used. With rows 10 to 18 on screen, at most 9 URIs are
            // collected.
            int firstVisibleRow = listView.getFirstVisiblePosition();
            int lastVisibleRow = listView.getLastVisiblePosition();
            for (int i = firstVisibleRow; i <= lastVisibleRow; i++)
            {
                // Rows with none of the four number attributes are skipped. Others use the same
                // first-found number as a call would.
                String number = getPhoneNumber(entries.get(i));

                if(number != null)
                {
                    String uri = NgnUriUtils.makeValidSipUri(number);
                    // The user's own URI and duplicate URIs are left out, so two entries sharing a
                    // number give one subscription.
                    if (!uri.equals(MySubscriptionSession.getInstance().myUri) && !newUris.containsKey(uri))
                    {
                        newUris.put(uri, NgnSubscriptionSession.EventPackageType.Presence);
                    }
                }
            }

            // A new subscription is sent only when the set of URIs differs from the current one,
            // so repeated idle events with the same rows cost nothing.
            if (MySubscriptionSession.getInstance().presenceUrisChanged(newUris)) {
                MySubscriptionSession.getInstance().subscribe(newUris, screenName);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The order index grows with each added item, so optional items keep their place after the
        // mandatory ones.
        int idx = 0;
        menu.setHeaderTitle(getString(R.string.contactopt));
        menu.add(Menu.NONE, R.id.contact_action_details, idx, getString(R.string.detailscontact));
        idx++;
        menu.add(Menu.NONE, R.id.contact_action_audio, idx, getString(R.string.audio_call));
        idx++;
        // Video is offered only when the active SIP account has video codecs enabled. Remote call
        // needs PBX, and messaging needs RCS.
        if (EvberenSipClient.getAllAccountPreferences().get(EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount()).isVideoCodecsEnabled())
        {
            menu.add(Menu.NONE, R.id.contact_action_video, idx, getString(R.string.video_call));
            idx++;
        }

        if(EvberenSipClient.isAccountPbxEnabled())
        {
            menu.add(Menu.NONE, R.id.contact_action_remote, idx, getString(R.string.remote_call));
            idx++;
        }

        if(EvberenSipClient.isAccountRcsEnabled())
        {
            menu.add(Menu.NONE, R.id.contact_action_message, idx, getString(R.string.im));
            idx++;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // An entry without the main phone number is called on its first other number.
        String phoneNumber = getPhoneNumber(entries.get(info.position));

        switch (item.getItemId())
        {
            case R.id.contact_action_details:
                // The dialog gets dismissHandler, so closing it reloads the list and redraws any
                // star or data it changed.
                LdapDetailsDialogFragment detailsDialog = LdapDetailsDialogFragment.newInstance(entries.get(info.position), dismissHandler);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                detailsDialog.show(ft, "LdapDetailsDialogFragment");
                return true;

            case R.id.contact_action_audio:
                EvberenSipClient.startAudioCall(getActivity(), phoneNumber, engine, generalAccount.getActiveSipAccount());
                return true;

            case R.id.contact_action_video:
                EvberenSipClient.startVideoCall(getActivity(), phoneNumber, engine, generalAccount.getActiveSipAccount());
                return true;

            case R.id.contact_action_remote:
                ft = getFragmentManager().beginTransaction();
                engine.makeRemoteCall(getActivity(), ft, engine, phoneNumber, generalAccount.getActiveSipAccount());
                return true;

            case R.id.contact_action_message:
                try
                {
                    String contactNumber = engine.validateNumber(phoneNumber).trim();
                    String contactName = EvberenSipClient.resolveDisplayNameByNumber(contactNumber).trim();
                    MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(contactNumber, contactName, Constants.INSTANT_MESSAGE, 0, false);
                    FragmentTransaction frag = getFragmentManager().beginTransaction();
                    frag.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
                    frag.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    frag.commit();
                    getActivity().setTitle(getString(R.string.messages_im_tab));
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Dialog Fragment|imBtn: " + e.toString());
                }
                return true;
        }

        // Item ids not handled here are left to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * The entry's first number in the order phone, short, mobile, short mobile, or null when it has
     * none.
     */
    private static String getPhoneNumber(Entry entry)
    {
        // Example: with no phone attribute but a short number "123", the result is "123" and the
        // mobile fields are not read.
        String number = entry.getAttributeValue(generalAccount.getLdapPhoneNumberField());
        if (number == null)
        {
            number = entry.getAttributeValue(generalAccount.getLdapShortNumberField());
        }
        if (number == null)
        {
            number = entry.getAttributeValue(generalAccount.getLdapMobileNumberField());
        }
        if (number == null)
        {
            number = entry.getAttributeValue(generalAccount.getLdapShortMobileNumberField());
        }
        return number;
    }

    /**
     * Returns null after onDestroyView has closed the database.
     */
    public static DbAdapter getDbAdapter()
    {
        return LdapScreenFragment.db;
    }

    /**
     * Static entry point for presence notifications. It paints only while the last created
     * instance is active and turns the IMPU into the plain number that the rows hold.
     */
    public static void findContact(String impu, String presenceStatus, String note, String timestamp)
    {
        if(EvberenSipClient.isFragmentActive(LdapScreenFragment.ldapScreen))
        {
            if (LdapScreenFragment.ldapScreen != null)
            {
                String key = StringUtils.getNumberFromImpu(impu);
                updateView(key, presenceStatus, note, timestamp);
            }
        }
    }

    /**
     * Paints presence directly onto visible row views, without rebinding the adapter. Rows not on
     * screen are redrawn from PresenceManager in getView when they appear.
     */
    public static void updateView(String id, String status, String note, String timestamp)
    {
        if(listView != null)
        {
            int childCount = listView.getChildCount();

            // A missing note also clears the timestamp, so a row never shows a date without a
            // note.
            if (note == null || note.isEmpty())
            {
                note = "";
                timestamp = "";
            }

            for(int i = 0; i < childCount; i++)
            {
                View view = listView.getChildAt(i);

                if (view.getVisibility() == View.VISIBLE)
                {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();

                    // ViewHolder.number holds the number taken from the contact's phone
                    // attribute. Matching stops at the first visible row with that number.
                    if (viewHolder.number != null)
                    {
                        if (viewHolder.number.equals(id))
                        {
                            // Without RCS on the active account, no presence icon is shown,
                            // whatever the status.
                            if (EvberenSipClient.getActiveSipAccount().isRcsEnabled())
                            {
                                if (status != null)
                                {
                                    viewHolder.presenceIcon.setBackgroundResource(Presence.getStatusIcon(status));
                                }
                                else
                                {
                                    viewHolder.presenceIcon.setBackgroundResource(0);
                                }
                            }
                            else
                            {
                                viewHolder.presenceIcon.setBackgroundResource(0);
                            }
                            viewHolder.note.setText(note);
                            // An "Available" status hides the timestamp.
                            if (!Presence.Status.Available.toString().equalsIgnoreCase(status))
                            {
                                viewHolder.date.setText(timestamp);
                            }
                            else
                            {
                                viewHolder.date.setText("");
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    private void handleStarClick(View starImageView)
    {
        // The tag is "uid,position", set in getView on every bind. For example, "42,7" gives id
        // "42" and row 7 of entries.
        String[] idAndPosition = ((String) starImageView.getTag()).split(",");
        String id = idAndPosition[0];
        int position = Integer.parseInt(idAndPosition[1]);

        // A saved contact is removed and its star turned off. No limit check is needed for
        // removal.
        if (db.isContactSaved(id))
        {
            db.deleteContact(id);
            starImageView.setBackgroundResource(R.drawable.star_off);
        }
        else
        {
            if (isBelowFavoritesLimit())
            {
                // The contact is built from the entry at the tagged position. Notifying the
                // adapter redraws rows, since the presence icon depends on whether a contact is
                // saved.
                db.saveContact(db.prepareContact(entries.get(position)));
                starImageView.setBackgroundResource(R.drawable.star_on);
                customArrayAdapter.notifyDataSetChanged();
            }
            else
            {
                // The notice shows the configured limit, for example "10" when ten favourites are
                // allowed.
                String message = String.format(getString(R.string.favorites_limitation_notice), String.valueOf(EvberenSipClient.getGeneralAccountPreferences().getFavoritesLimit()));
                CroutonNotification.getInstance().showCroutonMessage(message, Style.ALERT);
            }
        }
    }

    private boolean isBelowFavoritesLimit()
    {
        // The cursor is used only for its count and is closed before returning.
        Cursor cursor = db.getAllFavouriteContacts();
        int favoriteContactsCount = cursor.getCount();
        int limit = EvberenSipClient.getGeneralAccountPreferences().getFavoritesLimit();
        cursor.close();

        // A limit of 0 means no limit. With a limit of 10, 9 saved favourites allow one more and
        // 10 refuse it.
        return limit == 0 || favoriteContactsCount < limit;
    }

    public Handler getDismissHandler()
    {
        return dismissHandler;
    }

    /**
     * Binds rows from the shared entries list and reads the favourites table for each row's star
     * and presence icon.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Entry>
    {
        private final Context context;

        public CustomArrayAdapter(Context context, List<Entry> objects)
        {
            super(context, R.layout.fragment_contacts_screen_contact_item, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The holder's number is refreshed on every bind, because recycled rows otherwise keep
            // the number of the entry shown earlier. updateView matches on it.
            String contactId = StringUtils.getNumberFromLdapString(entries.get(position).getAttributeValue(generalAccount.getLdapPhoneNumberField()));
            ViewHolder viewHolder;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fragment_contacts_screen_contact_item, parent, false);
                // The holder caches the row's child views, so recycled rows skip findViewById.
                viewHolder = new ViewHolder();

                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
                viewHolder.presenceIcon = (ImageView) convertView.findViewById(R.id.presence_icon);
                viewHolder.contact = (TextView) convertView.findViewById(R.id.screen_tab_contacts_item_textView_displayname);
                viewHolder.date = (TextView) convertView.findViewById(R.id.presence_date);
                viewHolder.note = (TextView) convertView.findViewById(R.id.presence_note);
                viewHolder.capital = (TextView) convertView.findViewById(R.id.screen_tab_contacts_item_textView_capital);
                viewHolder.star = (ImageView) convertView.findViewById(R.id.ldap_contact_star);
                viewHolder.number = contactId;

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.number = contactId;
                convertView.setTag(viewHolder);
            }

            // The unique-id attribute keys the saved contact. The star and presence icon both
            // depend on whether it is saved.
            String contactUid = entries.get(position).getAttributeValue(generalAccount.getLdapUniqueIdField());
            boolean dbContact = db.isContactSaved(contactUid);
            String photo = entries.get(position).getAttributeValue(generalAccount.getLdapPhotoField());
            EvberenSipClient.setAvatar(photo, viewHolder.avatar);
            // Presence is looked up by the raw phone attribute. Note and timestamp below use the
            // same key.
            String status = PresenceManager.getInstance().getStatus(entries.get(position).getAttributeValue(generalAccount.getLdapPhoneNumberField()));
            if (EvberenSipClient.getActiveSipAccount().isRcsEnabled())
            {
                // With RCS, a saved contact shows its known status, or the offline icon when there
                // is none. A contact that is not saved shows no icon.
                if (status != null && dbContact)
                {
                    viewHolder.presenceIcon.setBackgroundResource(Presence.getStatusIcon(status));
                }
                else if (dbContact)
                {
                    viewHolder.presenceIcon.setBackgroundResource(Presence.getStatusIcon("offline"));
                }
                else
                {
                    viewHolder.presenceIcon.setBackgroundResource(0);
                }
            }
            else
            {
                viewHolder.presenceIcon.setBackgroundResource(0);
            }
            String key = entries.get(position).getAttributeValue(generalAccount.getLdapPhoneNumberField());
            viewHolder.note.setText(PresenceManager.getInstance().getNote(key));
            viewHolder.date.setText(PresenceManager.getInstance().getTimestamp(key));
            EvberenSipClient.setTypeface(viewHolder.date);
            EvberenSipClient.setTypeface(viewHolder.note);
            EvberenSipClient.setTypeface(viewHolder.capital);
            // Hidden first because a recycled row may still show the header of the entry it held
            // before.
            viewHolder.capital.setVisibility(View.GONE);
            String currentString = "";
            String previousString = "";


            // The header key depends on the sort order, and rows compare their key with the
            // previous row's key.
            if(EvberenSipClient.sortOptions == LdapSortOptions.Alphabetically)
            {
                // The first-letter header uses the first character of the display name. An empty
                // or missing name gives an empty header.
                String name = entries.get(position).getAttributeValue(generalAccount.getLdapDisplayNameField());
                currentString = StringUtils.isNullOrEmpty(name) ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
                if (position != 0)
                {
                    name = entries.get(position - 1).getAttributeValue(generalAccount.getLdapDisplayNameField());
                    previousString = StringUtils.isNullOrEmpty(name) ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
                }
            }
            else if(EvberenSipClient.sortOptions == LdapSortOptions.Title)
            {
                // Title and department values may be null. A null previous value becomes empty
                // below.
                currentString = entries.get(position).getAttributeValue(generalAccount.getLdapTitleField());
                if (position != 0)
                {
                    previousString = entries.get(position - 1).getAttributeValue(generalAccount.getLdapTitleField());
                }
            }
            else
            {
                currentString = entries.get(position).getAttributeValue(generalAccount.getLdapDepartmentField());
                if (position != 0)
                {
                    previousString = entries.get(position - 1).getAttributeValue(generalAccount.getLdapDepartmentField());
                }
            }

            if(previousString == null)
            {
                previousString = "";
            }

            // The first row always shows a header. Later rows show one only where the key changes.
            // With names Ana, Andrej and Boris, row 0 shows "A", row 1 none and row 2 "B".
            if (position == 0)
            {
                viewHolder.capital.setVisibility(View.VISIBLE);
                viewHolder.capital.setText(currentString);
            }
            else
            {
                if (!previousString.equals(currentString))
                {
                    viewHolder.capital.setVisibility(View.VISIBLE);
                    viewHolder.capital.setText(currentString);
                }
            }
            EvberenSipClient.setTypeface(viewHolder.contact);

            viewHolder.contact.setText(StringUtils.getLdapContactName(entries.get(position)));

            // The listener and the "uid,position" tag are set on every bind, because recycled star
            // views would otherwise point at their earlier row.
            viewHolder.star.setOnClickListener(onClickFavouriteListener);
            viewHolder.star.setTag(contactUid + "," + position);
            if (dbContact)
            {
                viewHolder.star.setBackgroundResource(R.drawable.star_on);
            }
            else
            {
                viewHolder.star.setBackgroundResource(R.drawable.star_off);
            }


            return convertView;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public Entry getItem(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Every notify, whether from a search, a star or a sort change, also schedules a
            // presence refresh 1 s later for the rows then visible.
            super.notifyDataSetChanged();

            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    updatePresenceContacts();
                }
            }, 1000);
        }
    }

    /**
     * Cached child views of one row. number is the key that updateView matches presence against.
     */
    static class ViewHolder
    {
        ImageView avatar;
        ImageView presenceIcon;
        TextView contact;
        TextView capital;
        TextView date;
        TextView note;
        String number;
        ImageView star;
    }

    /**
     * Runs when the details dialog sends its message. Like clearSearchRefreshAdapter, it lets the
     * cleared query trigger the reload, or reloads directly when the query is already empty.
     */
    private class DialogFragmentDismissHandler implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            Log.i(TAG, "handleMessage");
            if (searchView.getQuery().length() != 0)
            {
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
            else
            {
                fillData("");
            }
            return true;
        }
    }

    /**
     * Loads rows off the main thread. It returns the source type so onPostExecute knows whether to
     * read sortedEntries or dbEntries, and returns null when no filter could be built.
     */
    private class Search extends AsyncTask<String, Void, Integer>
    {

        @Override
        protected Integer doInBackground(String... params)
        {
            int retValue;

            Filter f;

            // A non-empty query searches the directory. An empty query reads the local favourites.
            if (params[0].length() > 0)    //filter not empty, make LDAP filter
            {
                retValue = Constants.LDAP_SEARCH_TYPE_LDAP;
                // "*" gets its own filter. An all-digit query searches by phone number, and
                // anything else searches by personal name.
                if (params[0].equals("*"))
                {
                    f = LdapMain.createLdapFilter(params[0], 0);
                }
                else if (StringUtils.isNumeric(params[0]))
                {
                    f = LdapMain.createLdapFilter(params[0], LdapMain.SEARCH_BY_PHONE_NUMBER);
                }
                else
                {
                    f = LdapMain.createLdapFilter(params[0], LdapMain.SEARCH_BY_PERSONAL_NAME);
                }
                if (f == null)
                {
                    // Null makes onPostExecute skip loading any rows.
                    return null;
                }

                // The number of hits is capped by the account's maximum-hits setting.
                SearchResult searchResult = LdapMain.getInstance().search(f, generalAccount.getLdapMaxHits(), false);

                if (searchResult == null || searchResult.getSearchEntries() == null || searchResult.getSearchEntries().isEmpty())
                {
                    if (sortedEntries != null)
                    {
                        sortedEntries.clear();
                    }
                }
                else
                {
                    // The hits are sorted by "cn" here, and onPostExecute sorts them again by the
                    // user's chosen order.
                    EntrySorter sorter = new EntrySorter(false, new SortKey("cn"));
                    sortedEntries = sorter.sort(searchResult.getSearchEntries());
                    // The set is non-empty in this branch, so the first next() is valid. The loop
                    // ends after the last hit or as soon as the task is cancelled; three hits give
                    // three photo updates unless cancelled.
                    for (Iterator<Entry> it = sortedEntries.iterator(); !isCancelled(); )
                    {
                        Entry entry = it.next();
                        String uid = entry.getAttributeValue(generalAccount.getLdapUniqueIdField());
                        String photo = entry.getAttributeValue(generalAccount.getLdapPhotoField());
                        // Each hit's photo is written back to the saved contact keyed by the
                        // unique-id attribute. This keeps favourites' avatars current with the
                        // directory. onDestroyView closes and nulls db under the same lock.
                        synchronized (LdapScreenFragment.class)
                        {
                            if (db != null)
                            {
                                db.updatePhoto(uid, photo);
                            }
                        }

                        if (!it.hasNext())
                        {
                            break;
                        }
                    }

                    Log.i(TAG, "search ldap");
                }

            }
            else
            {
                // The favourites branch stops early when cancelled or when the database has
                // already been closed.
                retValue = Constants.LDAP_SEARCH_TYPE_DB;

                if (isCancelled())
                {
                    return retValue;
                }

                if (db == null)
                {
                    return retValue;
                }

                Cursor cursor = db.getAllFavouriteContacts();

                // dbEntries is emptied in both cases, so a reload never keeps rows from an earlier
                // load.
                if (cursor.getCount() == 0)
                {
                    dbEntries.clear();
                }
                else
                {
                    dbEntries.clear();

                    for (; !isCancelled(); )
                    {
                        try
                        {
                            // Each favourites row becomes an LDIF entry under the base DN. Columns
                            // 1 to 14 map in order to display name, first, last and middle name,
                            // department, the four numbers, mail, unique id, presence id, photo
                            // and title, and a null column gives an empty value. A row that fails
                            // to parse is logged and left out.
                            Entry entry = new Entry(
                                    "dn: " + generalAccount.getLdapBaseDn(),
                                    generalAccount.getLdapDisplayNameField() + ": " + (cursor.isNull(1) ? "" : cursor.getString(1)),
                                    generalAccount.getLdapFirstNameField() + ": " + (cursor.isNull(2) ? "" : cursor.getString(2)),
                                    generalAccount.getLdapLastNameField() + ": " + (cursor.isNull(3) ? "" : cursor.getString(3)),
                                    generalAccount.getLdapMiddleNameField() + ": " + (cursor.isNull(4) ? "" : cursor.getString(4)),
                                    generalAccount.getLdapDepartmentField() + ": " + (cursor.isNull(5) ? "" : cursor.getString(5)),
                                    generalAccount.getLdapPhoneNumberField() + ": " + (cursor.isNull(6) ? "" : cursor.getString(6)),
                                    generalAccount.getLdapShortNumberField() + ": " + (cursor.isNull(7) ? "" : cursor.getString(7)),
                                    generalAccount.getLdapMobileNumberField() + ": " + (cursor.isNull(8) ? "" : cursor.getString(8)),
                                    generalAccount.getLdapShortMobileNumberField() + ": " + (cursor.isNull(9) ? "" : cursor.getString(9)),
                                    generalAccount.getLdapMailField() + ": " + (cursor.isNull(10) ? "" : cursor.getString(10)),
                                    generalAccount.getLdapUniqueIdField() + ": " + (cursor.isNull(11) ? "" : cursor.getString(11)),
                                    generalAccount.getLdapPresenceIdField() + ": " + (cursor.isNull(12) ? "" : cursor.getString(12)),
                                    generalAccount.getLdapPhotoField() + ": " + (cursor.isNull(13) ? "" : cursor.getString(13)),
                                    generalAccount.getLdapTitleField() + ": " + (cursor.isNull(14) ? "" : cursor.getString(14))
                            );

                            dbEntries.add(entry);

                        } catch (LDIFException e)
                        {
                            Log.w(TAG, "LDIF exception: " + e.getMessage());
                        }

                        // Moving past the last row ends the loop, as does a cancellation checked
                        // before each row.
                        if (!cursor.moveToNext())
                        {
                            break;
                        }
                    }

                    cursor.close();
                }
            }
            return retValue;
        }

        @Override
        protected void onPreExecute()
        {
            if(getActivity() != null)
            {
                // The spinner shows while the search runs. onPostExecute or onCancelled hides it
                // again.
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Runs on the main thread after a search that was not cancelled. The old rows are
            // always dropped, even when the result is null.
            entries.clear();

            if (result != null)
            {
                if (result == Constants.LDAP_SEARCH_TYPE_LDAP)
                {
                    if (sortedEntries != null)
                    {
                        List<Entry> listOfEntries = new ArrayList<>();
                        listOfEntries.addAll(sortedEntries);
                        // Directory hits are copied to a list and ordered by the shared
                        // sortOptions before they become the visible rows.
                        entries.addAll(LdapEntrySorter.getInstance().sortEntries(EvberenSipClient.sortOptions, listOfEntries));
                    }
                }
                else if (result == Constants.LDAP_SEARCH_TYPE_DB)
                {
                    entries.addAll(LdapEntrySorter.getInstance().sortEntries(EvberenSipClient.sortOptions, dbEntries));
                }

                // Redraws and, through the adapter's override, schedules a presence refresh for
                // the new visible rows.
                customArrayAdapter.notifyDataSetChanged();

                getActivity().setProgressBarIndeterminateVisibility(false);
                // Ends the pull-to-refresh animation started by a swipe.
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled task does not reach onPostExecute, so the indicators are reset here,
            // while the old rows stay on screen.
            if(getActivity() != null)
            {
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}

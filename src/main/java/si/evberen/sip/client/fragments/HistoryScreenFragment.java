/*
 * Shows the engine's call history in a list with search, a call-type filter, per-row delete and
 * contact editing, and presence icons for the visible rows. fillData loads events from the engine
 * into a new CustomArrayAdapter, and that adapter's filter swaps the list it shows.
 * History-service notifications, EventBus presence events and scroll stops all redraw or refresh
 * the rows. Tapping a row reduces its SIP URI to a number, then either starts a balance USSD query
 * or asks LdapIntentService for an entry; when the entry arrives through onLdapEntryLoaded, the
 * account's default click action runs. onResume/onPause pair the history observer, and
 * onStart/onStop pair EventBus registration.
 */
package si.evberen.sip.client.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.dialogs.LdapDialogFragment;
import si.evberen.sip.client.ldap.LdapIntentService;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.TimeAndDateUtils;
import si.evberen.sip.client.util.Ussd;

/**
 * Observer receives history-service change notifications. OnScrollListener refreshes presence
 * subscriptions once the list stops moving.
 */
public class HistoryScreenFragment extends ListFragment implements Observer, AbsListView.OnScrollListener {
    private static final String TAG = HistoryScreenFragment.class.getCanonicalName();
    private final Engine engine = Engine.getInstance();
    /**
     * Serves as the owner tag for presence subscriptions and is written to
     * MySubscriptionSession.presenceChangedBy, so onPause can tell whether another screen has
     * since claimed the subscriptions.
     */
    private String screenName = "Call History";
    /**
     * The list last loaded from the engine; the adapter is built on it and its filter searches it.
     */
    private List<NgnHistoryEvent> historyEvents;
    private CustomArrayAdapter customArrayAdapter;
    private SearchView searchView;
    /**
     * The action-bar item that shows the chosen call type's icon. It is set only in
     * onPrepareOptionsMenu and is null before the menu is first prepared, which is why onResume
     * checks it.
     */
    private MenuItem logType;
    /**
     * Menu id of the last entry picked in the call-type popup, or null while the full history is
     * shown; used to skip reloading when the same entry is picked again.
     */
    private Integer selectedCallType;
    /**
     * True while a delayed presence refresh is pending, so further idle-scroll events within that
     * second do not start a second thread.
     */
    private boolean inScrolling = false;
    /**
     * Kept in a field because the LDAP result for the tapped row arrives later, through EventBus,
     * and onLdapEntryLoaded needs the number then.
     */
    private String selectedNumber;
    /**
     * Maps call-type popup item ids to history status types. An id missing from the map returns
     * null from get, and the popup handler then loads the whole history.
     */
    private static final SparseArray<NgnHistoryEvent.StatusType> callTypes;

    public HistoryScreenFragment() {
    }

    /**
     * setHasOptionsMenu(true) is what makes the host call onPrepareOptionsMenu and
     * onOptionsItemSelected on this fragment.
     */
    public static HistoryScreenFragment newInstance() {
        HistoryScreenFragment historyScreen = new HistoryScreenFragment();
        historyScreen.setHasOptionsMenu(true);
        return historyScreen;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_history_screen, container, false);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after onCreateView has inflated the layout, so the scroll
        // listener is attached here rather than earlier.
        getListView().setOnScrollListener(this);
    }

    /**
     * Loads the complete history and installs a fresh adapter, so any search text or type filter
     * applied to the previous adapter no longer applies. setNotifyOnChange is overridden to
     * schedule a presence refresh two seconds later.
     */
    private void fillData() {
        historyEvents = engine.getHistoryEvents();

        EvberenSipClient.getGeneralAccountPreferences();

        customArrayAdapter = new CustomArrayAdapter(getActivity(), historyEvents);
        customArrayAdapter.setNotifyOnChange(true);
        setListAdapter(customArrayAdapter);
    }

    /**
     * Same as fillData() but with the engine's events for one status type; used by the call-type
     * popup.
     */
    private void fillData(NgnHistoryEvent.StatusType statusType) {
        historyEvents = engine.getHistoryEvents(statusType);
        customArrayAdapter = new CustomArrayAdapter(getActivity(), historyEvents);
        customArrayAdapter.setNotifyOnChange(true);
        setListAdapter(customArrayAdapter);
    }

    /**
     * The observable may notify from a non-UI thread, so the redraw is posted to the UI thread.
     * getActivity() is null once the fragment is detached, in which case nothing is posted.
     */
    public void update(Observable observable, Object data) {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        customArrayAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            ;
        }

    }

    public void onResume() {
        super.onResume();
        // Claims the presence subscriptions for this screen; onPause compares against this value
        // three seconds after leaving.
        MySubscriptionSession.getInstance().presenceChangedBy = screenName;

        ((MainActivity) getActivity()).setTitle(this.getString(R.string.history_tab));
        engine.getHistoryService().getObservableEvents().addObserver(this);
        // fillData below always shows the full history, so the popup icon and selectedCallType are
        // reset to match it.
        if (logType != null) {
            logType.setIcon(R.drawable.ic_menu_log_all_calls);
            selectedCallType = null;
        }

        fillData();
        // Enables the long-press menu built in onCreateContextMenu for the list rows.
        this.registerForContextMenu(getListView());
        this.getActivity().setProgressBarIndeterminateVisibility(false);

        engine.cancelMCNotif();
        try {
            // Activity.dismissDialog throws when no dialog with that id was ever shown; the
            // exception is caught so resuming continues either way.
            getActivity().dismissDialog(1);
        } catch (Exception e) {
            ;
        }
        HockeyApp.sendShowScreen(screenName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the observer while paused so update() no longer posts redraws for this screen.
        engine.getHistoryService().getObservableEvents().deleteObserver(this);

        // The delay gives the next screen time to write its own name into presenceChangedBy in its
        // onResume. If the value still equals this screen's name after 3000 ms, no other screen
        // has taken over, so this screen's subscriptions are dropped on a separate thread.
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

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means onLdapEntryLoaded and
        // onNewPresenceStatus are delivered only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Shows a progress dialog, then polls every 500 ms on a worker thread until no tunnel reset is
     * running and connectivity is reported. After that, it dismisses the dialog and runs func on
     * the main thread. The loop has no time limit, and an interrupt only prints a trace and keeps
     * polling.
     */
    private void inRegistrationAction(final Runnable func) {

        final ProgressDialog proDialog = ProgressDialog.show(getContext(), "title", "");
        proDialog.setContentView(R.layout.progress_dialog);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until the tunnel reset is finished and the connection is up
                while (!(!EvberenSipClient.resetingTunelInProcess() && Engine.getInstance().checkConnectivity())) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The handler is bound to the main looper, so the dismiss and func run on the UI
                // thread even though this code runs on the polling thread.
                Handler mainHandler = new Handler(proDialog.getContext().getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        proDialog.dismiss();
                        // The action needs the activity, which is gone if the screen was left.
                        if (getActivity() != null) func.run();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }


    /**
     * Three routes: if the tunnel is enabled and being reset, the action waits in
     * inRegistrationAction; otherwise, with connectivity, it runs at once; without connectivity
     * the tap is ignored.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount
                .getPreferencesTag(1));
        if (generalAccount.isTsmTunelEnabled() && EvberenSipClient.resetingTunelInProcess()) {
            // The number is read from the row's number text view, which holds the display name
            // with "%23" shown as "#".
            selectedNumber = (((TextView) v.findViewById(R.id.screen_tab_history_item_av_textView_number))
                    .getText().toString());
            inRegistrationAction(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Strips the scheme and domain, for example "sip:1234@domain" becomes
                        // "1234". A value without "@" comes back unchanged apart from the removed
                        // prefix.
                        selectedNumber = selectedNumber.replaceFirst("sip:", "").split("@")[0];
                    } catch (Exception e) {
                    }
                    LdapIntentService.startActionGetLdapEntry(
                            getActivity(),
                            selectedNumber);
                }
            });
        } else if (engine.checkConnectivity()) {
            selectedNumber = (((TextView) v.findViewById(R.id.screen_tab_history_item_av_textView_number))
                    .getText().toString());
            try {
                selectedNumber = selectedNumber.replaceFirst("sip:", "").split("@")[0];
            } catch (Exception e) {
            }
            // The account's balance and remaining-minutes numbers start USSD queries, which use
            // the row's progress bar, instead of an LDAP lookup.
            if (selectedNumber.equals(generalAccount.getBalanceNumber())) {
                Ussd.getInstance().callBalance(getActivity(), (ProgressBar) v.findViewById(R.id.row_progress_bar));
            } else if (selectedNumber.equals(generalAccount.getRemainingMinutesNumber())) {
                Ussd.getInstance().callMinuteBalance(getActivity(), (ProgressBar) v.findViewById(R.id.row_progress_bar));
            } else {
                // The lookup result comes back through EventBus to onLdapEntryLoaded, which reads
                // selectedNumber set above.
                LdapIntentService.startActionGetLdapEntry(
                        getActivity(),
                        selectedNumber);
            }

        } else {
            return;
        }

    }


    /**
     * Caches a row's child views so getView looks them up only once per inflated row, not on every
     * recycle.
     */
    static class ViewHolder {
        private ImageView avatar;
        private ImageView presenceIcon;
        private TextView remote;
        private TextView number;
        private TextView date;
        private ImageView image;

    }

    /**
     * Reacts only to the list becoming idle. It waits one second on a worker thread, clears
     * inScrolling and refreshes presence subscriptions for the rows then visible.
     * updatePresenceContacts is therefore called from that worker thread, not the UI thread.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE || inScrolling) {
            return;
        }

        inScrolling = true;
        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    inScrolling = false;
                    updatePresenceContacts();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    /**
     * Builds a map of the visible rows' remote parties, excluding the user's own URI and anything
     * not judged an LDAP contact, and resubscribes only when that set differs from the current
     * one.
     */
    private void updatePresenceContacts() {
        // do nothing if not visible - e.g. if another tab is on focus
        if (!isVisible()) return;

        Map<String, NgnSubscriptionSession.EventPackageType> newUris = new HashMap <String, NgnSubscriptionSession
                .EventPackageType>();

        final ListView listView = getListView();
        // Both are adapter positions; for an empty list the last position is -1, so the loop body
        // never runs and an empty map is compared.
        int firstVisibleRow = listView.getFirstVisiblePosition();
        int lastVisibleRow = listView.getLastVisiblePosition();
        String uri;

        for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
            uri = customArrayAdapter.getItem(i).getRemoteParty();
            if (!uri.equals(MySubscriptionSession.getInstance().myUri)) {
                if (isLdapContact(i)) {
                    // The same caller often appears in several rows; containsKey keeps one entry
                    // per URI.
                    if (!newUris.containsKey(uri)) {
                        newUris.put(uri, NgnSubscriptionSession.EventPackageType.Presence);
                    }
                }
            }
        }

        // For example, if rows for A, B and B are visible and the session already watches exactly
        // A and B, presenceUrisChanged is expected to report no change and no new subscription is
        // sent.
        if (MySubscriptionSession.getInstance().presenceUrisChanged(newUris)) {
            MySubscriptionSession.getInstance().subscribe(newUris, screenName);
        }
    }

    private boolean isLdapContact(int i) {
        boolean ldap = true;
        NgnHistoryEvent event = customArrayAdapter.getItem(i);
        if (event.isLdapContact() != null) {
            ldap = event.isLdapContact();
        } else {
            String number = NgnUriUtils.getValidPhoneNumber(event.getRemoteParty());
            if (event.getDisplayName() != number) {
                event.setLdapContact(true);
            } else {
                ldap = EvberenSipClient.isLdapContact(number);
                event.setLdapContact(ldap);
            }
        }
        return ldap;
    }

    /**
     * DELETE_ID and ADD_EDIT_ID are the context-menu item ids; EDIT_CONTACT_REQUEST is the request
     * code for the contact editor.
     */
    private static final int DELETE_ID = Menu.FIRST;
    private static final int ADD_EDIT_ID = Menu.FIRST + 1;
    private static final int EDIT_CONTACT_REQUEST = 101;
    public static final int DIALOG_SELECTION_ID = 1;


    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.historyentryopt));
        menu.add(0, DELETE_ID, 0, getString(R.string.deletehistoryentry));
        menu.add(0, ADD_EDIT_ID, 1, getString(R.string.editcontact));
    }

    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        boolean handled;

        switch (item.getItemId()) {
            case DELETE_ID:
                // setCancelable(false) means the dialog closes only through its yes or no button.
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.deletehistorydialogtitle))
                        .setCancelable(false).setPositiveButton(getString(R.string.deletehistorydialogyes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                        .getMenuInfo();
                                // The position is the row's index in the adapter, which may
                                // show a filtered list, so its event is found in the engine's.
                                engine.removeHistoryEvent(engine.getHistoryEvents().indexOf(customArrayAdapter.getItem(info.position)));
                                // Rebuilding the adapter shows the removal, but it also drops any
                                // search text or call-type filter in effect.
                                fillData();
                            }
                        }).setNegativeButton(getString(R.string.deletehistorydialogno), null).show();
                handled = true;
                break;
            case ADD_EDIT_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                NgnHistoryEvent event = customArrayAdapter.getItem(info.position);
                // With no existing contact, an insert-or-edit screen opens with the phone number
                // and resolved name filled in. With an existing contact, that contact's edit
                // screen opens by URI. In both cases, the editor is asked to finish once saving
                // completes.
                String contactId = EvberenSipClient.getContactId(event.getDisplayName());
                Uri uri;
                if (contactId == null) {
                    i = new Intent("android.intent.action.INSERT_OR_EDIT");
                    i.setType("vnd.android.cursor.item/contact");
                    i.putExtra("finishActivityOnSaveCompleted", true);
                    i.putExtra("phone",event.getDisplayName());
                    i.putExtra("name",MainService.phoneNumberResolver.get(event.getDisplayName()));
                } else {
                    uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                    i = new Intent(Intent.ACTION_EDIT);
                    i.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    i.putExtra("finishActivityOnSaveCompleted", true);
                }
                startActivityForResult(i, EDIT_CONTACT_REQUEST);
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }


    /**
     * The menu is cleared and reinflated on every prepare, so items from another screen do not
     * remain. The search listener filters whatever adapter is current when the text changes.
     */
    public void onPrepareOptionsMenu(Menu menu) {

        menu.clear();

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_history_screen, menu);

        searchView = (SearchView) menu.findItem(R.id.searchhistory).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                customArrayAdapter.getFilter().filter(newText);
                // Returning false leaves the change to SearchView's default handling as well;
                // submit returns true, marking it handled, and clears focus from the field.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                customArrayAdapter.getFilter().filter(query);
                searchView.clearFocus();

                return true;
            }
        });
        // Stored for the popup handler, which changes its icon, and for onResume, which resets it.
        logType = menu.findItem(R.id.log_type);
    }


    static {
        // An anonymous SparseArray subclass whose instance initializer fills the four entries when
        // the class is loaded.
        callTypes = new SparseArray<NgnHistoryEvent.StatusType>() {
            {
                this.put(R.id.type_dialed_calls, NgnHistoryEvent.StatusType.Outgoing);
                this.put(R.id.type_missed_calls, NgnHistoryEvent.StatusType.Missed);
                this.put(R.id.type_received_calls, NgnHistoryEvent.StatusType.Incoming);
                this.put(R.id.type_elsewhere_calls, NgnHistoryEvent.StatusType.AnsweredElsewhere);
            }
        };
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exit:
                ((MainActivity) getActivity()).onLogout();
                return true;

            case R.id.delete_history:
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.deleteentirehistorydialogtitle))
                        .setCancelable(false).setPositiveButton(getString(R.string.deleteentirehistorydialogyes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // removeAllHistory empties the engine's history; fillData then
                                // installs an adapter over the resulting list.
                                engine.removeAllHistory();
                                fillData();
                            }
                        }).setNegativeButton(getString(R.string.deleteentirehistorydialogno), null).show();

                return true;
            case R.id.log_type:

                // The popup is anchored on the action-bar view of the call-type item, found by the
                // same id in the activity.
                PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.log_type));
                popup.inflate(R.menu.menu_call_history_type);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {

                        // Picking the entry already selected does nothing. Otherwise the icon and
                        // list change: picking the missed-calls entry maps to Missed and calls
                        // fillData(Missed), while an id missing from callTypes reloads everything.
                        if (selectedCallType == null || item.getItemId() != selectedCallType) {
                            logType.setIcon(item.getIcon());
                            if (callTypes.get(item.getItemId()) != null) {
                                fillData(callTypes.get(item.getItemId()));
                            } else {
                                fillData();
                            }
                            selectedCallType = item.getItemId();
                        }

                        return true;
                    }
                });

                // force the popup to show item icons
                try {

                    // Uses reflection to reach PopupMenu's private mPopup field and calls
                    // setForceShowIcon(true) on it. If any step fails, the exception is swallowed
                    // and the popup shows without icons.
                    Field menuFieldPopup = popup.getClass().getDeclaredField("mPopup");
                    menuFieldPopup.setAccessible(true);
                    Object menuPopupHelper = menuFieldPopup.get(popup);

                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);

                    setForceIcons.invoke(menuPopupHelper, true);

                } catch (Exception exp) {
                }

                popup.show();


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Holds two lists: historyEvents, the full set it was built with, and objects, the set
     * currently shown. Filtering replaces only objects, and getCount, getItem and getView read
     * objects, so every position refers to the shown list.
     */
    private class CustomArrayAdapter extends ArrayAdapter<NgnHistoryEvent> implements Filterable {
        private final Context context;
        private final List<NgnHistoryEvent> historyEvents;
        private Filter filter;
        /**
         * Starts as the same list as historyEvents and is replaced by publishResults after each
         * filter run.
         */
        public List<NgnHistoryEvent> objects;

        public CustomArrayAdapter(Context context, List<NgnHistoryEvent> historyEvents) {
            super(context, R.layout.fragment_history_screen_history_item, historyEvents);
            this.context = context;
            this.historyEvents = historyEvents;
            objects = historyEvents;
        }


        /**
         * Inflates a row and its ViewHolder only when no recycled view is supplied, then fills
         * every field from the event at this position of the shown list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.fragment_history_screen_history_item, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
                viewHolder.presenceIcon = (ImageView) rowView.findViewById(R.id.presence_icon);

                viewHolder.remote = (TextView) rowView.findViewById(R.id.screen_tab_history_item_av_textView_remote);
                EvberenSipClient.setTypeface(viewHolder.remote);

                viewHolder.number = (TextView) rowView
                        .findViewById(R.id.screen_tab_history_item_av_textView_number);

                EvberenSipClient.setTypeface(viewHolder.number);

                viewHolder.date = (TextView) rowView.findViewById(R.id.screen_tab_history_item_av_textView_date);
                EvberenSipClient.setTypeface(viewHolder.date);

                viewHolder.image = (ImageView) rowView.findViewById(R.id.screen_tab_history_item_av_imageView_type);
                EvberenSipClient.setTypeface(viewHolder.image);

                rowView.setTag(viewHolder);
            }


            ViewHolder holder = (ViewHolder) rowView.getTag();
            // phoneNumberResolver maps a display name to a contact name. A null result falls back
            // to the display name with "%23", the URL-encoded '#', turned back into "#".
            String resolvedNumber = MainService.phoneNumberResolver.get(objects.get(position).getDisplayName());
            EvberenSipClient.setContactAvatar(getActivity(), objects.get(position).getDisplayName(), holder.avatar);

            // An icon is shown only when RCS is enabled on the active account and a status is
            // known. Setting the background to 0 clears it, so a recycled row does not keep the
            // previous row's icon.
            String status = PresenceManager.getInstance().getStatus(objects.get(position).getDisplayName());
            if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
                if (status != null) {
                    holder.presenceIcon.setBackgroundResource(Presence.getStatusIcon(status));

                } else {
                    holder.presenceIcon.setBackgroundResource(0);

                }
            } else {
                holder.presenceIcon.setBackgroundResource(0);
            }


            holder.remote.setText(resolvedNumber == null ? objects.get(position).getDisplayName().replace("%23", "#") :
                    resolvedNumber);
            holder.number.setText(objects.get(position).getDisplayName().replace("%23", "#"));
            // Gives the formatted start time, which may be today or yesterday, followed by the
            // call duration in parentheses.
            holder.date.setText(TimeAndDateUtils.formatDateForDisplay(objects.get(position).getStartTime(),
                    getString(R.string.today), getString(R.string.yesterday)) + " (" + TimeAndDateUtils
                    .calculateDuration(objects.get(position).getStartTime(),
                            objects.get(position).getEndTime()) + ")");


            // An AnsweredElsewhere status matches both the check at 591 and the one at 603; the
            // later one runs last, so sym_call_elsewhere is the icon that remains.
            NgnHistoryEvent.StatusType comResult = objects.get(position).getStatus();

            if (comResult == NgnHistoryEvent.StatusType.Missed) {
                holder.image.setImageResource(R.drawable.sym_call_missed);
            }

            if (comResult == NgnHistoryEvent.StatusType.AnsweredElsewhere) {
                holder.image.setImageResource(R.drawable.sym_call_incoming_blue);
            }

            if (comResult == NgnHistoryEvent.StatusType.Incoming) {
                holder.image.setImageResource(R.drawable.sym_call_incoming);
            }

            if (comResult == NgnHistoryEvent.StatusType.Outgoing) {
                holder.image.setImageResource(R.drawable.sym_call_outgoing);
            }

            if (comResult == NgnHistoryEvent.StatusType.AnsweredElsewhere) {
                holder.image.setImageResource(R.drawable.sym_call_elsewhere);
            }

            return rowView;
        }

        public int getCount() {
            return objects.size();
        }

        public NgnHistoryEvent getItem(int position) {
            return objects.get(position);
        }

        /**
         * The position itself serves as the id, so ids change whenever the shown list is filtered
         * or reloaded.
         */
        public long getItemId(int position) {
            return position;
        }


        /**
         * Created lazily and reused for the adapter's lifetime, so successive searches share one
         * filter.
         */
        public Filter getFilter() {
            if (this.filter == null) {
                this.filter = new CustomFilter();
            }

            return this.filter;
        }

        /**
         * Each call also posts updatePresenceContacts to run 2000 ms later on the calling thread's
         * looper. fillData calls this, so every reload refreshes presence subscriptions once the
         * new rows are laid out.
         */
        @Override
        public void setNotifyOnChange(boolean notifyOnChange) {

            super.setNotifyOnChange(notifyOnChange);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updatePresenceContacts();
                }
            }, 2000);

        }



        private class CustomFilter extends Filter {
            /**
             * Runs on the filter's worker thread and always searches the full historyEvents, never
             * the current subset. A row matches if its raw display name contains the typed text
             * exactly, or if its resolved name, lowercased, contains the lowercased text. For
             * example, "off" matches a resolved name of "Main Office". An empty query returns the
             * full list.
             */
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
                if (constraint != null && constraint.length() != 0) {
                    List<NgnHistoryEvent> newValues = new ArrayList<>();

                    for (int i = 0; i < historyEvents.size(); i++) {
                        NgnHistoryEvent item = historyEvents.get(i);

                        if (item.getDisplayName().contains(constraint)
                                || EvberenSipClient.resolveDisplayNameByNumber(item.getDisplayName())
                                .toLowerCase(Locale.getDefault()).contains(constraintStr)) {
                            newValues.add(item);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    results.values = historyEvents;
                    results.count = historyEvents.size();
                }
                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; swapping objects and notifying makes getCount and getView
                // use the filtered list.
                objects = (List<NgnHistoryEvent>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Drops events whose URL-decoded display name equals the balance or remaining-minutes number.
     * Removal goes through the iterator, which is the only way to delete while iterating without a
     * ConcurrentModificationException.
     */
    private void removeBalanceEventsFromHistory() {

        historyEvents = engine.getHistoryEvents();
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        if (!historyEvents.isEmpty()) {
            for (Iterator<NgnHistoryEvent> iterator = historyEvents.iterator(); iterator.hasNext(); ) {
                NgnHistoryEvent event = iterator.next();
                String displayName = StringUtils.decodeUrlCharacters(event.getDisplayName());
                if (displayName != null && (displayName.equals(generalAccount.getBalanceNumber())
                        || displayName.equals(generalAccount.getRemainingMinutesNumber()))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null entry is ignored. Otherwise the account's default click action decides what follows
     * for selectedNumber: a dialog, an audio call, a video call or a remote call. The message
     * action falls through to the audio call.
     */
    @Subscribe
    public void onLdapEntryLoaded(Entry entry) {
        if (entry != null) {
            GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();

            switch (generalAccount.getDefaultLdapClickAction()) {
                case R.id.contact_action_always_ask:
                    LdapDialogFragment ldapDialog = LdapDialogFragment.newInstance(entry, selectedNumber);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ldapDialog.show(ft, "LdapDialogFragment");
                    break;
                case R.id.contact_action_message:
                case R.id.contact_action_audio:
                    EvberenSipClient.startAudioCall(getActivity(), selectedNumber, engine,
                            generalAccount.getActiveSipAccount());
                    break;
                case R.id.contact_action_video:
                    EvberenSipClient.startVideoCall(getActivity(), selectedNumber, engine,
                            generalAccount.getActiveSipAccount());
                    break;
                case R.id.contact_action_remote:
                    FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                    engine.makeRemoteCall(getActivity(), ft2, engine, selectedNumber,
                            generalAccount.getActiveSipAccount());
                    break;
            }
        }
    }

    @Subscribe
    public void onNewPresenceStatus(PresenceData presenceData) {
        // Presence icons are read from PresenceManager in getView, so a redraw is enough; it is
        // skipped while another tab hides this screen.
        if (isVisible()) customArrayAdapter.notifyDataSetChanged();
    }
}

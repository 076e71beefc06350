/*
 * Shows the message threads of one type from DbAdapter.fetchThreads, binds each row through
 * MyViewBinder, and opens a MessagesScreenFragment for the tapped thread. onResume opens the
 * database and fills the list. Two seconds later it subscribes to presence for the SIP URIs of the
 * visible rows, and each scroll that comes to rest repeats that subscription. Presence events from
 * the EventBus redraw the rows, and onPause unsubscribes three seconds later unless another screen
 * has claimed presenceChangedBy in the meantime. A broadcast receiver reloads the list when a
 * message arrives, and the menus delete one thread, delete all threads of the type, or start a new
 * message.
 */
package si.evberen.sip.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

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
import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.Chat;
import si.evberen.sip.client.util.TimeAndDateUtils;

public class MessagesHistoryFragment extends ListFragment implements AbsListView.OnScrollListener {

    /**
     * Id of the only context-menu item, used both to add it and to recognize it in
     * onContextItemSelected.
     */
    private static final int DELETE_ID = Menu.FIRST;
    private static String TAG = MessagesHistoryFragment.class.getCanonicalName();
    private SimpleCursorAdapter threadsAdapter;
    /**
     * Selects the thread kind passed to fetchThreads, deleteAllThreads and the new-message
     * chooser; onResume titles 1 as the SMS tab and 2 as the IM tab. It is set only through
     * setType.
     */
    private int type;
    private DbAdapter dbAdapter;
    /**
     * Names this screen to MySubscriptionSession as the owner of presence subscriptions, and to
     * HockeyApp.
     */
    private String screenName = "Messages History";
    private BroadcastReceiver mSmsGet;
    private boolean inScrolling = false;
    /**
     * Paired by index with to. contact_num feeds both the avatar and the presence icon, chat_name
     * and contact_name both feed the remote name view, and content and com_result both feed the
     * last-message view. SimpleCursorAdapter binds in array order, so contact_name is applied
     * after chat_name and com_result after content.
     */
    String from[] = {"contact_num", "contact_num", "chat_name", "contact_name",
            "content", "created_date", "com_result"};
    int to[] = {R.id.avatar, R.id.presence_icon, R.id.screen_tab_messages_item_textView_remote, R.id.screen_tab_messages_item_textView_remote,
            R.id.screen_tab_messages_item_textView_lastMessage, R.id.screen_tab_messages_item_textView_date,
            R.id.screen_tab_messages_item_textView_lastMessage};
    private EventBus bus = EventBus.getDefault();
    private final Engine engine = Engine.getInstance();

    private ListView listView;

    public MessagesHistoryFragment() {
    }

    public static MessagesHistoryFragment newInstance(int type) {
        MessagesHistoryFragment f = new MessagesHistoryFragment();
        // Enabling the options menu here is what makes onPrepareOptionsMenu and
        // onOptionsItemSelected run for this fragment.
        f.setHasOptionsMenu(true);
        f.setType(type);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages_history_screen, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);

        // The receiver only vibrates while the fragment is hidden. When visible, it also reloads
        // the threads of this fragment's own type. A rebuilt view (Back from a thread) replaces
        // the receiver of the one before, which is unregistered first.
        if (mSmsGet != null) getActivity().unregisterReceiver(mSmsGet);
        mSmsGet = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EvberenSipClient.vibrateNotification();
                if (isVisible()){
                    //if fragment visible don't show notification bar notification
                    if (EvberenSipClient.isAppVisible) {
                        // Notifications are cleared only when the app itself is in the foreground,
                        // while the vibration above happens in every case.
                        Engine.getInstance().cancelAllNotif();
                    }

                    Cursor cursor = dbAdapter.fetchThreads(type);
                    threadsAdapter.changeCursor(cursor);
                    threadsAdapter.notifyDataSetChanged();
                    setListAdapter(threadsAdapter);
                }
            }
        };

        IntentFilter intentFilterGet = new IntentFilter();
        intentFilterGet.addAction("si.evberen.sip.smsget");
        getActivity().registerReceiver(mSmsGet, intentFilterGet);


        // The ListFragment default view is discarded, so the inflated layout must itself contain
        // android.R.id.list for getListView to work.
        super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because registration spans only onStart to onStop, onNewPresenceData fires only while
        // the fragment is started.
        bus.register(this);
    }
    @Override public void onStop() {
        bus.unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A long press on a row opens the delete menu built in onCreateContextMenu, and the scroll
        // listener drives the presence refreshes.
        registerForContextMenu(getListView());
        getListView().setOnScrollListener(this);
    }

    /**
     * Builds a fresh adapter over the threads of the current type each time it runs, so callers
     * use it after any change to the table. If the database was closed, a new DbAdapter is opened
     * first and replaces the field.
     */
    private void fillData() {
        if (!dbAdapter.getDatabase().isOpen()) {
            dbAdapter = new DbAdapter();
            dbAdapter.open();
        }
        Cursor cursor = dbAdapter.fetchThreads(type);
        android.util.Log.i(TAG, "MessageHistoryFragment|fillData: cursor count = " + cursor.getCount());

        threadsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.fragment_messages_history_screen_chat_item, cursor, from,
                to, 0);
        threadsAdapter.setViewBinder(new MyViewBinder());
        setListAdapter(threadsAdapter);
    }

    /**
     * Subscribes to presence for the rows on screen. Example: visible positions 3 to 6 hold two
     * threads to the same number and one to the user's own URI; the map ends with two entries. The
     * subscription is sent only when presenceUrisChanged reports a different set, so a scroll that
     * ends on the same contacts sends nothing.
     */
    private void updatePresenceContacts() {

        if (isVisible()) {
            Map<String, NgnSubscriptionSession.EventPackageType> newUris = new HashMap<>();

            int firstVisibleRow = listView.getFirstVisiblePosition();
            int lastVisibleRow = listView.getLastVisiblePosition();

            for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
                // getItemAtPosition returns the adapter's cursor moved to that row, so the read
                // below comes from row i.
                Cursor cursor = (Cursor) listView.getItemAtPosition(i);
                String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow("contact_num"));
                String uri = NgnUriUtils.makeValidSipUri(contactNumber);
                if (!uri.equals(MySubscriptionSession.getInstance().myUri)) {
                    if (!newUris.containsKey(uri)) {
                        newUris.put(uri, NgnSubscriptionSession.EventPackageType.Presence);
                    }
                }
            }

            if (MySubscriptionSession.getInstance().presenceUrisChanged(newUris)) {
                MySubscriptionSession.getInstance().subscribe(newUris, screenName);
            }
        }
    }

    @Subscribe
    public void onNewPresenceData(PresenceData presence) {
        // Presence icons read PresenceManager on every bind, so a redraw is enough to show the new
        // status.
        if (isVisible()) {
            threadsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Claiming ownership here is what lets the delayed check in onPause tell whether another
        // screen has since taken over presence.
        MySubscriptionSession.getInstance().presenceChangedBy = screenName;

        getActivity().setProgressBarIndeterminateVisibility(false);

        if (type == 1) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.messages_sms_tab));
        } else if (type == 2) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.messages_im_tab));
        }
        engine.cancelSMSNotif();

        dbAdapter = new DbAdapter();
        dbAdapter.open();
        fillData();

        // Runs 2000 ms after resume on this thread's Handler, using whichever rows are visible at
        // that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePresenceContacts();
            }
        }, 2000);

        HockeyApp.sendShowScreen(screenName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mSmsGet);
        dbAdapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Three seconds after pausing, subscriptions are dropped only if presenceChangedBy still
        // names this screen; a screen that resumed meanwhile and set its own name keeps them.
        // unsubscribeAll runs on a separate thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MySubscriptionSession.getInstance().presenceChangedBy.equals(screenName)) {
                    new Thread() {
                        @Override
                        public void run() {
                            MySubscriptionSession.getInstance().unsubscribeAll(screenName);
                        }
                    }.start();
                }
            }
        }, 3000);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // id is the row id the adapter took from the cursor; the thread's fields are read again
        // from the database by that id.
        Cursor cursor = dbAdapter.fetchThreadFromRow(id);

        int chatId = cursor.getInt(cursor.getColumnIndexOrThrow("chat_id"));
        String chatName = cursor.getString(cursor.getColumnIndexOrThrow("chat_name"));
        String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow("contact_num"));
        String contactName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
        // This local type is the thread's com_type and shadows the field.
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("com_type"));
        int group = cursor.getInt(cursor.getColumnIndexOrThrow("group_chat"));

        MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(chatId, chatName, contactNumber, contactName, type, group);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Replaces this screen in the activity's container and adds it to the back stack, so Back
        // returns to this list.
        ft.replace(R.id.fragment_container, messagesScreenFragment, "sms_thread_screen");
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.history_msg_entry_option));
        menu.add(0, DELETE_ID, 0, getString(R.string.delete_msg_history_entry));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();

                // info.id is the long-pressed row's id; the chat_id read from it deletes the whole
                // thread, and fillData then rebuilds the list.
                Cursor cursor = dbAdapter.fetchThreadFromRow(info.id);

                int chatId = cursor.getInt(cursor.getColumnIndexOrThrow("chat_id"));
                dbAdapter.deleteThread(chatId);

                fillData();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first leaves only this screen's chat menu, dropping items added before.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_chat_screen, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.new_message:
                // The chooser is started through the activity, so its result arrives at the
                // activity's onActivityResult, not at this fragment. CHAT_TYPE carries this list's
                // type and NUMBER_ONE is set to true.
                Intent intent = new Intent(EvberenSipClient.getContext(),
                        ChooseContactNumbersActivity.class);
                intent.putExtra(Constants.CHAT_TYPE, type);
                intent.putExtra(Constants.NUMBER_ONE, true);
                getActivity().startActivityForResult(intent,
                        Constants.GET_LIST_OF_NUMBERS_REQUEST);
                break;

            case R.id.exit:
                ((MainActivity) getActivity()).onLogout();
                return true;

            case R.id.delete_messages_history:
                // Removes every thread of this list's type, then rebuilds the list from the now
                // empty query.
                dbAdapter.deleteAllThreads(type);
                fillData();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // inScrolling lets only one pending refresh exist at a time. Further idle events are
        // ignored until the worker clears the flag, 1 s later. The refresh is then posted back to
        // the main thread.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !inScrolling) {
            inScrolling = true;
            new Thread() {
                public void run() {
                    try {
                        sleep(1000);
                        inScrolling = false;
                        // The list and its cursor belong to the main thread.
                        absListView.post(new Runnable() {
                            @Override
                            public void run() {
                                updatePresenceContacts();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Handles each mapped view itself and always returns true, so SimpleCursorAdapter never
     * applies its default binding; a view matching none of the ids below is left unchanged.
     */
    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int viewId = view.getId();

            if (viewId == R.id.avatar) {
                ImageView image = (ImageView) view;
                String number = cursor.getString(columnIndex);

                EvberenSipClient.setContactAvatar(getActivity(), number, image);
            }

            if (viewId == R.id.presence_icon) {
                String number = cursor.getString(columnIndex);
                // findViewById on the view returns the view itself, since it carries this id.
                ImageView presenceImage = (ImageView) view.findViewById(R.id.presence_icon);

                String status = PresenceManager.getInstance().getStatus(number);

                // The icon shows only when the active account has RCS enabled and PresenceManager
                // knows a status. Otherwise the background is set to 0, which also clears an icon
                // left on a recycled row.
                if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
                    if (status != null) {
                        presenceImage.setBackgroundResource(Presence.getStatusIcon(status));
                    } else {
                        presenceImage.setBackgroundResource(0);
                    }
                } else {
                    presenceImage.setBackgroundResource(0);
                }
            }

            if (viewId == R.id.screen_tab_messages_item_textView_remote) {
                TextView contact = (TextView) view;
                EvberenSipClient.setTypeface(contact);

                if (contact != null) {
                    String contactId = cursor.getString(columnIndex);

                    // A digits-only id is looked up in MainService.phoneNumberResolver first and
                    // otherwise handed, with the view, to queryLdapForDisplayName; any other id is
                    // shown as stored.
                    if (TextUtils.isDigitsOnly(contactId)) {
                        if (MainService.phoneNumberResolver.containsKey(contactId)) {
                            String displayName = MainService.phoneNumberResolver.get(contactId);

                            contact.setText(displayName);
                        } else {
                            EvberenSipClient.queryLdapForDisplayName(getActivity(), contactId, contact);
                        }

                    } else {
                        String contactNumber = cursor.getString(columnIndex);
                        contact.setText(contactNumber);
                    }

                }
            }

            if (viewId == R.id.screen_tab_messages_item_textView_date) {

                android.util.Log.i(TAG, Integer.toString(columnIndex));

                TextView date = (TextView) view;
                EvberenSipClient.setTypeface(date);
                String messageDate = cursor.getString(columnIndex);
                date.setText(TimeAndDateUtils.formatDateForDisplay(messageDate, getString(R.string.today),
                        getString(R.string.yesterday)));
            }

            if (viewId == R.id.screen_tab_messages_item_textView_lastMessage) {
                TextView content = (TextView) view;
                EvberenSipClient.setTypeface(content);

                // A null column becomes an empty string, so the equals check below cannot throw.
                String s = cursor.getString(columnIndex) == null ? "" : cursor.getString(columnIndex);
                // The checks take cursor column 5 as content and column 7 as com_result, relying
                // on the column order fetchThreads returns. Content is shown with emoticon text
                // replaced by icons, in normal weight and grey. Because com_result binds after
                // content, a row whose com_result is incoming-fresh is then turned bold, and any
                // other row keeps the normal weight set here.
                if (columnIndex == 5) {
                    content.setText(Chat.getInstance().replaceEmotionTextWithEmotionIcons(s));
                    content.setTypeface(null, Typeface.NORMAL);
                    content.setTextColor(getResources().getColor(R.color.grey_font));
                }

                if (columnIndex == 7 && s.equals("incoming-fresh")) {
                    content.setTypeface(null, Typeface.BOLD);
                }


            }
            return true;
        }

    }
}

/*
 * Shows one SMS or IM thread from the local database as a list of chat bubbles, and lets the user
 * send, resend from the field, and delete messages in it. The arguments from either newInstance
 * are read once in onCreate, and chatId is the shared key: identifyThread settles it, markAsRead,
 * fillData, sendMessage and the delete all act on it. onResume fixes the thread, marks it read,
 * fills the list and registers two broadcast receivers that refill it while shown, and onPause
 * unregisters them. The DbAdapter opened in onCreate serves every query until onDestroy closes it.
 */
package si.evberen.sip.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import si.evberen.sip.client.EmotionIconsPopUpWindow;
import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.util.Chat;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.TimeAndDateUtils;

/**
 * One message thread. contact_num of a group thread holds its numbers joined by commas, as
 * MainService stores them; a message is sent to each of them.
 */
public class MessagesScreenFragment extends ListFragment {

    /**
     * Id of the one item in the long-press menu, checked in onContextItemSelected.
     */
    private static final int DELETE_ID = Menu.FIRST;
    private static final String TAG = MessagesScreenFragment.class.getCanonicalName();
    private SimpleCursorAdapter messagesAdapter;
    /**
     * Zero means the thread is not yet known; onResume then asks identifyThread for it.
     */
    private int chatId;
    private String chatName;
    private String contactNumber;
    private String contactName;
    /**
     * 1 sends and titles as SMS, 2 as IM; any other value sends nothing and stores the message as
     * failed.
     */
    private int type;
    /**
     * 1 marks a group thread, which has no call button.
     */
    private int group;
    private boolean fromCallScreen;
    private DbAdapter dbAdapter;
    private String screenName = "Messages Screen";
    private BroadcastReceiver mSmsGet;
    private BroadcastReceiver mSmsOk;
    private EditText editCompose;
    private EmotionIconsPopUpWindow emotionIconsPopUpWindow;
    /**
     * Paired by index with to: column i is bound to view i, and MyViewBinder handles each by view
     * id. com_result is listed twice because it sets both the bubble side and the status text.
     */
    String from[] = {"com_result", "content", "com_result", "created_date"};
    int to[] = {R.id.chat_screen_bubble_all, R.id.chat_screen_item_viewText_message,
            R.id.chat_screen_item_viewText_status, R.id.chat_screen_item_viewText_date};
    private final Engine engine = Engine.getInstance();

    public MessagesScreenFragment() {
    }

    /**
     * Opens a thread by number: chatName starts as the contact name and no chatId is stored, so
     * onCreate reads 0 and onResume looks the thread up.
     */
    public static MessagesScreenFragment newInstance(String contactNumber, String contactName, int chatType, int group, boolean fromCallScreen) {
        MessagesScreenFragment f = new MessagesScreenFragment();
        Bundle args = new Bundle();
        args.putString("chatName", contactName);
        args.putString("contactNumber", contactNumber);
        args.putString("contactName", contactName);
        args.putInt("type", chatType);
        args.putInt("group", group);
        args.putBoolean("fromCallScreen", fromCallScreen);
        f.setArguments(args);
        return f;
    }

    /**
     * Reuses the other factory, then overwrites chatName and adds chatId in the same Bundle it set
     * as arguments; such a thread is never opened from the call screen.
     */
    public static MessagesScreenFragment newInstance(int chatId, String chatName, String contactNumber, String contactName, int type, int group) {
        MessagesScreenFragment f = newInstance(contactNumber, contactName, type, group, false);
        f.getArguments().putInt("chatId", chatId);
        f.getArguments().putString("chatName", chatName);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Absent for a thread opened by number, so it defaults to 0.
        chatId = args.getInt("chatId", 0);
        chatName = args.getString("chatName");
        contactNumber = args.getString("contactNumber");
        contactName = args.getString("contactName");
        type = args.getInt("type");
        group = args.getInt("group");
        fromCallScreen = args.getBoolean("fromCallScreen");
        // The menu's exit needs MainActivity, which is not the host on top of a call
        setHasOptionsMenu(!fromCallScreen);

        // Kept open for the fragment's whole life; onDestroy closes it, so every query in between
        // shares it.
        dbAdapter = new DbAdapter();
        dbAdapter.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages_screen, container, false);

        // Only over a call does the bar show; tapping it pops this fragment off the back stack and
        // returns to the call.
        View returnCallBar = v.findViewById(R.id.return_call_bar_wrapper);
        if (fromCallScreen) {
            EvberenSipClient.setTypeface(v.findViewById(R.id.return_to_call_title));
            returnCallBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            });
        } else {
            returnCallBar.setVisibility(View.GONE);
        }

        TextView title = (TextView) v.findViewById(R.id.chat_screen_title);
        EvberenSipClient.setTypeface(title);
        // Falls back to the number when chatName is null or empty.
        title.setText(TextUtils.isEmpty(chatName) ? contactNumber : chatName);

        ImageButton callButton = (ImageButton) v.findViewById(R.id.chat_call_button);
        // A group thread's contactNumber holds several numbers, so there is no single one to call.
        if (fromCallScreen || group == 1) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EvberenSipClient.startAudioCall(getActivity(), contactNumber, engine,
                            EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount());
                }
            });
        }

        editCompose = (EditText) v.findViewById(R.id.screen_chat_editText_compose);
        EvberenSipClient.setTypeface(editCompose);
        Button sendButton = (Button) v.findViewById(R.id.screen_chat_button_send);
        EvberenSipClient.setTypeface(sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // Used by sendMessage to turn picked icons into text and hidden again in onPause.
        emotionIconsPopUpWindow = new EmotionIconsPopUpWindow(v, this);

        // Back closes the emoticon picker before it leaves the screen.
        editCompose.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // While the picker is shown both the down and up of Back are consumed, so the
                // screen is not left; the picker is hidden on the up only.
                if (keyCode == KeyEvent.KEYCODE_BACK && emotionIconsPopUpWindow.isVisible()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        emotionIconsPopUpWindow.hide();
                    }
                    return true;
                }
                return false;
            }
        });

        // Created here but registered only between onResume and onPause.
        mSmsGet = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips the refresh while the fragment is hidden.
                if (isVisible()) {
                    // A thread with no messages yet takes the chat id MainService gave the new one
                    if (messagesAdapter.getCount() == 0) {
                        identifyThread();
                    }
                    // Only when the app is in front are the new messages marked read and the
                    // notification cancelled.
                    if (EvberenSipClient.isAppVisible) {
                        markAsRead();
                    }
                    fillData();
                }
            }
        };

        // Refreshes the list so the stored status of a sent message shows.
        mSmsOk = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isVisible()) {
                    fillData();
                }
            }
        };

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Long-pressing a message opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setProgressBarIndeterminateVisibility(false);

        // The cast to MainActivity is only done when that is the host, that is, when not opened
        // over a call.
        if (!fromCallScreen) {
            if (type == 1) {
                ((MainActivity) getActivity()).setTitle(getString(R.string.messages_sms_tab));
            } else if (type == 2) {
                ((MainActivity) getActivity()).setTitle(getString(R.string.messages_im_tab));
            }
        }

        // The lookup runs before markAsRead and fillData because both query by chatId.
        if (chatId == 0) {
            identifyThread();
        }
        markAsRead();
        fillData();

        // Paired with the unregisters in onPause, so each resume registers each receiver once.
        getActivity().registerReceiver(mSmsGet, new IntentFilter(MainService.CUSTOM_INTENT_SMSGET));
        getActivity().registerReceiver(mSmsOk, new IntentFilter(MainService.CUSTOM_INTENT_SMSOK));

        HockeyApp.sendShowScreen(screenName);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mSmsGet);
        getActivity().unregisterReceiver(mSmsOk);
        if (emotionIconsPopUpWindow.isVisible()) {
            emotionIconsPopUpWindow.hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbAdapter.close();
    }

    /**
     * A thread opened by number uses the chat id of its stored messages, as MainService finds it
     * for incoming ones, or a new random id.
     */
    private void identifyThread() {
        // Takes the chat_id of the first matching row. With no row, an id already set is kept and
        // only 0 is replaced by a random one, so a thread made on open keeps its id until
        // MainService stores a message for that number.
        Cursor cursor = dbAdapter.fetchThreadIdentify(contactNumber, type, group);
        if (cursor.moveToFirst()) {
            chatId = cursor.getInt(cursor.getColumnIndexOrThrow("chat_id"));
        } else if (chatId == 0) {
            chatId = new Random().nextInt();
        }
        // Closed here because the cursor is read only for the one id.
        cursor.close();
        Log.i(TAG, "MessagesScreenFragment|identifyThread: " + chatId);
    }

    private void markAsRead() {
        // The notification is cancelled only when the update reports it changed the thread.
        if (dbAdapter.updateThreadEntries(chatId)) {
            engine.cancelSMSNotif();
        }
    }

    private void fillData() {
        // fetchThread has no order, so rows come in insertion order; the list stacks from the
        // bottom, so the newest is shown last.
        Cursor cursor = dbAdapter.fetchThread(chatId);

        // The adapter is built once; later calls swap in the new cursor with changeCursor, which
        // closes the old one. Flag 0 means no automatic requery, so the list changes only through
        // fillData.
        if (messagesAdapter == null) {
            messagesAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.fragment_messages_screen_item, cursor, from,
                    to, 0);
            messagesAdapter.setViewBinder(new MyViewBinder());
        } else {
            messagesAdapter.changeCursor(cursor);
        }
        setListAdapter(messagesAdapter);
    }

    private void sendMessage() {
        // Icons in the field are turned into their text codes, and that text is both sent and
        // stored.
        String message = emotionIconsPopUpWindow.convertEmotionIconsToStrings(editCompose.getText());
        // Empty or whitespace-only input is ignored, and the field is left as it is.
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }

        // For a group thread this gives every number in the comma-joined string, so one send
        // reaches all of them.
        ArrayList<String> contactNumbers = StringUtils.GetArrayFromString(contactNumber);
        int accNum = EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount();
        Boolean sent = false;
        if (type == 1) {
            sent = engine.sendSMS(message, contactNumbers, accNum);
        } else if (type == 2) {
            sent = engine.sendIM(message, contactNumbers, accNum);
        }
        Log.i(TAG, "MessagesScreenFragment|sendMessage: type " + type + ", sent " + sent);

        // The message is stored whether or not it went out, with "sent" or "failed" for
        // MyViewBinder's status line, under the full contactNumber string and the group flag.
        dbAdapter.createEntry(chatId, chatName, contactNumber, contactName, type, sent ? "sent" : "failed", message, group);
        // Cleared only after the entry is stored, then the list is refilled to show it.
        editCompose.setText("");
        fillData();
    }

    public void showKeyboard() {
        // Focus comes first because the input method shows the keyboard for the focused view.
        editCompose.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editCompose, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.delete_msg_options_title));
        menu.add(0, DELETE_ID, 0, getString(R.string.delete_msg_options));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case DELETE_ID:
                // This cast holds because the context menu was registered on the list view.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();

                // info.id is the _id of the long-pressed message
                dbAdapter.deleteEntry(info.id);
                fillData();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears items left by other screens before adding this screen's menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_chat_thread_screen, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.exit:
                ((MainActivity) getActivity()).onLogout();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds each of the four to-views by its id and returns true for all, so the adapter never
     * sets their text itself.
     */
    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int viewId = view.getId();
            // A null column becomes "", so the checks below never meet null; a null com_result
            // puts the bubble on the right and hides the status.
            String s = cursor.getString(columnIndex) == null ? "" : cursor.getString(columnIndex);

            // Incoming messages ("incoming", "incoming-fresh") sit on the left, sent ones on the right
            if (viewId == R.id.chat_screen_bubble_all) {
                View bubble = view.findViewById(R.id.chat_screen_bubble);
                // Any com_result starting with "incoming" goes left with the incoming bubble;
                // everything else, such as "sent" or "failed", goes right.
                if (s.startsWith("incoming")) {
                    ((LinearLayout) view).setGravity(Gravity.LEFT);
                    bubble.setBackgroundResource(R.drawable.bubble_inc);
                } else {
                    ((LinearLayout) view).setGravity(Gravity.RIGHT);
                    bubble.setBackgroundResource(R.drawable.bubble_out);
                }
            }

            if (viewId == R.id.chat_screen_item_viewText_message) {
                TextView content = (TextView) view;
                EvberenSipClient.setTypeface(content);
                // Text codes are turned back into icons, the reverse of the conversion in
                // sendMessage.
                content.setText(Chat.getInstance().replaceEmotionTextWithEmotionIcons(s));
            }

            if (viewId == R.id.chat_screen_item_viewText_status) {
                TextView status = (TextView) view;
                EvberenSipClient.setTypeface(status);
                // A status line shows only for "sent" and "failed"; incoming rows hide it.
                if (s.equals("sent")) {
                    status.setText(getString(R.string.message_sent));
                    status.setVisibility(View.VISIBLE);
                } else if (s.equals("failed")) {
                    status.setText(getString(R.string.message_not_sent));
                    status.setVisibility(View.VISIBLE);
                } else {
                    status.setText("");
                    status.setVisibility(View.GONE);
                }
            }

            if (viewId == R.id.chat_screen_item_viewText_date) {
                TextView date = (TextView) view;
                EvberenSipClient.setTypeface(date);
                // The stored date is formatted with the localized words for today and yesterday
                // passed in.
                date.setText(TimeAndDateUtils.formatDateForDisplay(s, getString(R.string.today),
                        getString(R.string.yesterday)));
            }
            return true;
        }

    }
}

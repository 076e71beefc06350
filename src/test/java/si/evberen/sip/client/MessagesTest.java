package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventTypes;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.fragments.MessagesScreenFragment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void freshEngine() {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
    }

    /** The rows look up their avatars on threads of their own; these end before the test's application is torn down. */
    @After
    public void avatarLookupsEnd() throws Exception {
        // Every live thread's stack is scanned on each poll, so the wait ends only when no thread
        // is inside an avatar lookup, or after 5000 ms.
        AppHarness.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(MessagesTest::looksUpAvatar), 5000);
    }

    /**
     * J20: an incoming IM lands in its thread with a notification; a reply goes out as an IM, and
     * one in the number's SMS thread as an SMS, each stored and shown as sent; an empty one is not.
     */
    @Test
    public void imAndSmsThreads() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        receive("text/plain", "Hello");
        // The notification names the sender by the user part of its URI, 1002.
        assertEquals("New message: 1002", AppHarness.notification(19820413));

        AppHarness.menu(main, "im");
        ListView threads = AppHarness.screenList(main);
        // performItemClick needs a row view, so the adapter builds one for position 0, the only
        // thread after a single incoming IM.
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, threads.getAdapter().getItemId(0));
        AppHarness.idle();
        assertEquals("[Hello]", shown(main));
        // Opening the thread marks it read, which removes the notification under the same id.
        assertNull("read", AppHarness.notification(19820413));
        // A whitespace-only text is sent first, and neither the bubbles nor sent() below show it,
        // so it goes nowhere.
        send(main, "  ");
        send(main, "Hi back");
        assertEquals("[Hello, Hi back Sent]", shown(main));

        receive("application/vnd.3gpp.sms", "Sms hello");
        // As the directory dialog's SMS button opens it: by number, type 1.
        main.displayFragment(MessagesScreenFragment.newInstance("1002", "", 1, 0, false), "messages_screen_fragment");
        AppHarness.idle();
        send(main, "Sms back");
        assertEquals("[Sms hello, Sms back Sent]", shown(main));
        // Both replies go to the same URI and differ only in content type: text/plain from the IM
        // thread, application/vnd.3gpp.sms from the SMS thread.
        assertEquals("[sip:1002@127.0.0.1 text/plain Hi back, sip:1002@127.0.0.1 application/vnd.3gpp.sms Sms back]", sent().toString());
    }

    /** J20: the tap on a received SMS's notification lists the SMS threads, where its thread opens with the text. */
    @Test
    public void smsNotificationOpensTheSmsThreads() throws Exception {
        AppHarness app = new AppHarness().login();
        MainActivity main = app.resumed();
        receive("application/vnd.3gpp.sms", "Sms hello");
        android.app.Notification notification = shadowOf((android.app.NotificationManager) main
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(19820413);
        // The notification's saved intent is delivered to the running MainActivity as a new
        // intent, as a tap on the notification would deliver it.
        app.main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        AppHarness.idle();
        // A title equal to the SMS tab's string shows that the SMS list came up, not the IM list.
        assertEquals(main.getString(R.string.messages_sms_tab), main.getTitle().toString());
        ListView threads = AppHarness.screenList(main);
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, threads.getAdapter().getItemId(0));
        AppHarness.idle();
        assertEquals("[Sms hello]", shown(main));
    }

    /** A thread opened by number with no messages yet (new message) joins the thread the first incoming one starts. */
    @Test
    public void newThreadJoinsTheIncomingOne() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        AppHarness.menu(main, "im");
        shadowOf(main).clickMenuItem(R.id.new_message);
        // The picker's answer is supplied by hand: a single number, 1002, with chat type 2,
        // returned as RESULT_OK for the activity the menu item started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Constants.NUMBERS_SEND, new ArrayList<>(Arrays.asList("1002"))).putExtra(Constants.CHAT_TYPE, 2));
        AppHarness.idle();
        // The thread opened by number starts empty.
        assertEquals("[]", shown(main));
        receive("text/plain", "Hello");
        assertEquals("[Hello]", shown(main));
        send(main, "Hi back");
        AppHarness.menu(main, "im");
        // One row in the IM list means the thread opened by number and the thread the incoming IM
        // started are the same.
        assertEquals(1, AppHarness.screenList(main).getAdapter().getCount());
    }

    /** J20: back from a thread the IM list has one new-message receiver, and an SMS coming in leaves it listing the IM threads. */
    @Test
    public void imListAfterBackFromThread() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        receive("text/plain", "Hello");
        AppHarness.menu(main, "im");
        ListView threads = AppHarness.screenList(main);
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, threads.getAdapter().getItemId(0));
        AppHarness.idle();
        main.onBackPressed();
        AppHarness.idle();
        receive("application/vnd.3gpp.sms", "Sms hello");
        // Counting receivers for CUSTOM_INTENT_SMSGET after going back checks that the list
        // registered its receiver once, not once per visit.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(MainService.CUSTOM_INTENT_SMSGET)).size());
        threads = AppHarness.screenList(main);
        // The SMS does not replace the IM list: it still has one thread, whose last message is the
        // IM's "Hello".
        assertEquals(1, threads.getAdapter().getCount());
        assertEquals("Hello", ((TextView) threads.getAdapter().getView(0, null, threads)
                .findViewById(R.id.screen_tab_messages_item_textView_lastMessage)).getText().toString());
    }

    /**
     * A frame counts when its class is nested in EvberenSipClient, shown by the "$" after the
     * name, and was declared inside setContactAvatar or queryLdapForContactAvatar, which is how
     * the threads started by those methods show in a stack.
     */
    private static boolean looksUpAvatar(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith(EvberenSipClient.class.getName() + "$")) {
                try {
                    // getEnclosingMethod is null for member classes and for classes declared
                    // outside any method; both are passed over.
                    java.lang.reflect.Method method = Class.forName(frame.getClassName()).getEnclosingMethod();
                    if (method != null && method.getName().matches("setContactAvatar|queryLdapForContactAvatar")) return true;
                } catch (ClassNotFoundException e) {
                    // A class named on a live frame is expected to load, so a failure to load it
                    // fails the test rather than reading as "no lookup".
                    throw new AssertionError(e);
                }
            }
        }
        return false;
    }

    private static void receive(String contentType, String text) {
        NgnMessagingSession.receiveMessage(Engine.getInstance().getSipStack(), "sip:1002@127.0.0.1", contentType, text.getBytes());
        // Lets the app handle the incoming message before the caller asserts.
        AppHarness.idle();
    }

    private static void send(MainActivity main, String text) {
        ((TextView) main.findViewById(R.id.screen_chat_editText_compose)).setText(text);
        main.findViewById(R.id.screen_chat_button_send).performClick();
        AppHarness.idle();
    }

    /** The thread's bubbles: text, and status where one shows. */
    private static String shown(MainActivity main) {
        // Rows are built fresh from the adapter with a null convert view, so the result follows
        // the data rather than what happens to be on screen.
        ListView list = AppHarness.screenList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView status = (TextView) row.findViewById(R.id.chat_screen_item_viewText_status);
            // The status is added only when it is visible: a received "Hello" gives "Hello", and a
            // sent "Hi back" gives "Hi back Sent".
            rows.add(((TextView) row.findViewById(R.id.chat_screen_item_viewText_message)).getText()
                    + (status.getVisibility() == View.VISIBLE ? " " + status.getText() : ""));
        }
        return rows.toString();
    }

    /** The MESSAGEs the core accepted: recipient, content type and text. */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        // Walks every broadcast sent so far, in order; only messaging events of type SUCCESS
        // count, so a send that failed or never went out is absent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Broadcasts with other actions give null args and are skipped.
            NgnMessagingEventArgs args = NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(intent.getAction())
                    ? (NgnMessagingEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED) : null;
            if (args != null && args.getEventType() == NgnMessagingEventTypes.SUCCESS) {
                sent.add(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY) + " " + args.getContentType() + " " + new String(args.getPayload()));
            }
        }
        return sent;
    }
}

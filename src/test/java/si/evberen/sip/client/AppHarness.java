package si.evberen.sip.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Xml;

import org.fenvavia.ngn.NgnApplication;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.function.UnaryOperator;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.idms.ParseXmlResult;
import si.evberen.sip.client.idms.ThreadedIdmsRequest;
import si.evberen.sip.client.standin.IdmsServer;
import si.evberen.sip.client.standin.LdapDirectory;

/**
 * Runs the program as it joins itself: MainActivity, the login screen, and, behind the licence
 * check (the licence server stand-in always refuses), the login's own success path fed with the
 * stand-in's provisioning reply through ThreadedIdmsRequest and ParseXmlResult.
 */
public class AppHarness {
    /**
     * Static, so the servers started by one test are reused by every later test in the same JVM.
     */
    public static IdmsServer idms;
    public static LdapDirectory ldap;

    public ActivityController<MainActivity> main;
    public LoginScreenActivity login;
    private Intent loginIntent;

    /** The device's network: Wi-Fi, connected or not, as a phone reports it (Robolectric's has no type name). */
    public static void network(boolean connected) {
        ConnectivityManager cm = NgnApplication.getConnectivityManager();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Code that reads getTypeName() then gets "WIFI", as on a phone.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        // When disconnected there is no active network at all, not a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        // The system's sticky broadcast of the change.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        // Sticky, so receivers registered after this call still get the latest state when they
        // register.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(change);
    }

    /** Starts the stand-in servers (once per JVM) and points the app at them. */
    public static void servers() throws Exception {
        // Runs on every call, not only the first, so each test starts connected even if an earlier
        // test cut the network.
        network(true);
        if (idms == null) {
            IdmsServer.installTrust();
            idms = new IdmsServer();
            idms.start();
            ldap = new LdapDirectory();
            ldap.start();
        }
        // Set on every call, so a test that changed the address doesn't carry it into the next
        // test.
        EvberenSipClient.idmsServerAddress = idms.getProvisioningUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, letting background threads run. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock time, since background threads really run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread; the sleep below gives background threads
            // time.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // Checked once more after the deadline, so a condition met during the last sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /** Waits (up to 25 s: the login's VPN wait is 20 s) until the activity's window shows the text (a Crouton, a label). */
    public static boolean shows(Activity activity, String text) throws InterruptedException {
        return waitFor(() -> find(activity.getWindow().getDecorView(), text) != null, 25000);
    }

    /** The view under the given one that shows the text, or null. */
    static android.view.View find(android.view.View view, String text) {
        // Only an exact full-text match counts. The first match in depth-first order is returned.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** MainActivity as the launcher starts it, and the login screen it asks for. */
    public AppHarness start() throws Exception {
        servers();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The login screen is built from the very intent MainActivity started, so registered() can
        // hand the result back under that intent.
        loginIntent = shadowOf(main.get()).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginScreenActivity.class, loginIntent).setup().get();
        idle();
        return this;
    }

    /** Logs in with the stand-in's reply, changed by the given edit, and registers. */
    public AppHarness login(UnaryOperator<String> edit) throws Exception {
        // login() without start() starts the app first.
        if (login == null) start();
        String reply = edit.apply(idms.provisioningReply(ldap.getPort()));
        Engine engine = Engine.getInstance();
        // A running engine is stopped and started again, so every login begins with a newly
        // started engine.
        if (engine.isStarted()) engine.stop();
        engine.start();
        ThreadedIdmsRequest request = new ThreadedIdmsRequest(EvberenSipClient.getIdmsServerAddress(),
                IdmsServer.USER, IdmsServer.PASSWORD, "");
        // A pull parser can be read only once, so each of the two parses gets its own parser over
        // the same text.
        ReflectionHelpers.callInstanceMethod(request, "generateMultipleAccounts",
                ClassParameter.from(XmlPullParser.class, parser(reply)));
        GeneralAccount result = request.getGeneralResults();
        ParseXmlResult.parseMultipleResult(parser(reply), result, ThreadedIdmsRequest.getResultsCollection());
        // What the request does after parsing a reply that names no realm: the registrar's.
        if (android.text.TextUtils.isEmpty(result.getSipRealm())) {
            result.setSipRealm(result.getSipRegistrar());
            for (si.evberen.sip.client.data.Account account : ThreadedIdmsRequest.getResultsCollection()) {
                account.setSipRealm(result.getSipRegistrar());
            }
        }
        // What the login's success branch does with a 200 reply.
        EvberenSipClient.setUserRegistrationState(true);
        result.setDmsUserName(IdmsServer.USER);
        result.setDmsPassword(IdmsServer.PASSWORD);
        // The field names must match LoginScreenActivity's private fields. Renaming one breaks
        // this at run time, not at compile time.
        ReflectionHelpers.setField(login, "result", result);
        ReflectionHelpers.setField(login, "accountCollection", ThreadedIdmsRequest.getResultsCollection());
        ReflectionHelpers.setField(login, "sipServiceCollection", request.getSipServiceCollection());
        ReflectionHelpers.setField(login, "currentNetworkInfo", NgnApplication.getConnectivityManager().getActiveNetworkInfo());
        // Only exactly two accounts lead to the choice dialog. Three, as from accounts("1002",
        // "1003"), go straight to checkUpdate with every account.
        if (ThreadedIdmsRequest.getResultsCollection().size() == 2) {
            // Two accounts: the user chooses one in the dialog, whose answer goes on to checkUpdate.
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putCharSequenceArray("incNumbers", new CharSequence[] {
                    ThreadedIdmsRequest.getResultsCollection().get(0).getDisplayName(),
                    ThreadedIdmsRequest.getResultsCollection().get(1).getDisplayName()});
            login.showSipAccountSelectorDialog(bundle);
        } else {
            ReflectionHelpers.callInstanceMethod(login, "checkUpdate");
        }
        idle();
        return this;
    }

    public AppHarness login() throws Exception {
        return login(UnaryOperator.identity());
    }

    /** Hands the login screen's result back to MainActivity, as the system does. */
    public MainActivity registered() {
        // These are the result code and intent the login screen gave setResult, sent under the
        // intent that started it.
        shadowOf(main.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
        return main.get();
    }

    /**
     * registered(), with MainActivity paused under the login screen and resumed after it, as the
     * system does (the sliding menu fills its items on resume), and MainService started.
     */
    public MainActivity resumed() {
        // Pausing first makes the result arrive between pause and resume, the order the system
        // uses.
        main.pause();
        registered();
        main.resume();
        idle();
        // Only a start MainService was asked for is served. The returned service is not kept.
        startService(MainService.class);
        return main.get();
    }

    /** The list of the screen MainActivity shows. */
    public static android.widget.ListView screenList(MainActivity main) {
        return (android.widget.ListView) main.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
    }

    /** The text of the app's notification with the id, or null when none shows. */
    public static String notification(int id) {
        android.app.Notification notification = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }

    /** Creates and starts the next service the app asked for, of the given class. */
    public static <T extends Service> T startService(Class<T> type) {
        Intent intent;
        // Queued services of other classes are taken off the queue and dropped while searching, so
        // a later call no longer finds them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0 and start id 1, as for the first start of the service.
                T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                idle();
                return service;
            }
        }
        return null;
    }

    /** An audio call from the number, with the caller's display name, reaches the registered account. */
    public static org.fenvavia.ngn.sip.NgnAVSession ring(String number, String displayName) {
        org.fenvavia.ngn.sip.NgnAVSession call = org.fenvavia.ngn.sip.NgnAVSession.receiveCall(
                Engine.getInstance().getSipStack(), "sip:" + number + "@127.0.0.1", displayName,
                org.fenvavia.ngn.media.NgnMediaType.Audio);
        idle();
        return call;
    }

    /** Creates the next activity of the given class the app started from any context, or null. */
    public static <T extends Activity> T started(Class<T> type) {
        Intent intent;
        // As in startService, other activities are drained from the queue. Intents with no
        // component are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        return null;
    }

    /** Opens the sliding menu with the action bar's home button and clicks the row of the tag. */
    public static void menu(MainActivity main, String tag) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        android.widget.ListView list = ((android.support.v4.app.ListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.sliding_menu)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (tag.equals(row.getTag())) {
                // The row clicked is the freshly built one, with position i and id i.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + tag);
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        // With namespaces off, tags are matched by the names written in the reply.
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // getBytes() uses the platform's default charset. A null input encoding lets the parser
        // work it out.
        xpp.setInput(new ByteArrayInputStream(xml.getBytes()), null);
        return xpp;
    }
}

/*
 * Drives the login screen through AppHarness by filling the username and password fields and
 * pressing the save button, then checks what the screen shows and whether the Engine ended up
 * registered. Each refusal path (licence, missing field, wrong password, no network) must leave
 * the button enabled and nothing registered. The links, the info button and the update prompts are
 * checked through the intents they start and the dialogs they raise. One test points the IDMS
 * address at a local HttpServer that answers 403. setUp clears NgnEngine's static instance, so no
 * test sees an engine left by an earlier one.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.fenvavia.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.idms.ParseXmlResult;
import si.evberen.sip.client.standin.IdmsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Static fields outlive a test in the same JVM, so the singleton field is cleared before
        // each test to keep one test's engine and registration out of the next.
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
    }

    /**
     * Both fields are set before the click, so the attempt uses exactly these values; an empty
     * password is how loginRefusals reaches the missing-field message.
     */
    private static void logIn(LoginScreenActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.saveCredentials).performClick();
    }

    /**
     * A refusal is checked three ways: its message is on screen, the save button is enabled again,
     * and the engine holds no registration. loginRefusals relies on the re-enabled button to make
     * its next attempt on the same screen.
     */
    private static void assertRefused(LoginScreenActivity login, int message) throws Exception {
        assertTrue(AppHarness.shows(login, login.getString(message)));
        assertTrue(login.findViewById(R.id.saveCredentials).isEnabled());
        assertFalse(Engine.getInstance().isRegisteredCollection());
    }

    /** J1: the right credentials pass the IDMS server's check and meet its licence refusal. */
    @Test
    public void rightCredentialsMeetTheLicenceCheck() throws Exception {
        LoginScreenActivity login = new AppHarness().start().login;
        logIn(login, IdmsServer.USER, IdmsServer.PASSWORD);
        assertRefused(login, R.string.licensewrong_dialog);
    }

    /** J1: a missing field, a wrong password and no network each stop the login with their message. */
    @Test
    public void loginRefusals() throws Exception {
        LoginScreenActivity login = new AppHarness().start().login;
        // The three attempts run in order on one screen, and each must leave the button enabled,
        // or the next click would not start another attempt.
        logIn(login, IdmsServer.USER, "");
        assertRefused(login, R.string.credentialsmissing_toast);
        logIn(login, IdmsServer.USER, "wrong");
        assertRefused(login, R.string.credentialswrong_dialog);
        // Only the network changes before the last attempt, so the right credentials now fail with
        // the no-connection message instead of reaching the server.
        AppHarness.network(false);
        logIn(login, IdmsServer.USER, IdmsServer.PASSWORD);
        assertRefused(login, R.string.noconnection_toast);
    }

    /** The text of a 403 reply is shown, also from indented XML; a reply with no account is a parse error. */
    @Test
    public void forbiddenTextAndNoAccount() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when building the address below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The error element sits on an indented line after a newline, so whitespace text comes
            // before it and must be passed over to reach the description that is shown.
            byte[] body = "<dmsresponse>\n  <error description=\"Account locked\"/>\n</dmsresponse>\n".getBytes();
            // The declared length must match the bytes written, so it is taken from body.length.
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LoginScreenActivity login = new AppHarness().start().login;
        // The address is replaced before the click, so this attempt goes to the local server
        // rather than the one the harness set up.
        EvberenSipClient.idmsServerAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        logIn(login, IdmsServer.USER, IdmsServer.PASSWORD);
        assertTrue(AppHarness.shows(login, "Account locked"));
        // stop(0) ends the server without waiting for open exchanges to finish.
        server.stop(0);

        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader("<dmsresponse>\n</dmsresponse>"));
        // The response holds only whitespace and no account element, and false is the parse-error
        // result the test expects.
        assertFalse(ParseXmlResult.parseMultipleResult(xpp, new GeneralAccount(), new ArrayList<>()));
    }

    /** J35: the login screen's links open the portal's pages and the info button shows the help. */
    @Test
    public void loginLinksAndHelp() throws Exception {
        LoginScreenActivity login = new AppHarness().start().login;
        View screen = login.getWindow().getDecorView();
        // The link is found by its visible text and then its id is checked, so a view with the
        // right text but the wrong id fails.
        View forgottenPassword = AppHarness.find(screen, login.getString(R.string.forgotten_password));
        assertEquals(R.id.forgotten_password, forgottenPassword.getId());
        forgottenPassword.performClick();
        // getNextStartedActivity removes each intent as it reads it, so the register link's check
        // below sees only the intent started after this one.
        assertEquals("https://portal.example/sa/wp/mobile/user-forgot-password.xhtml?l=en",
                shadowOf(login).getNextStartedActivity().getDataString());
        View register = AppHarness.find(screen, login.getString(R.string.register));
        assertEquals(R.id.register, register.getId());
        register.performClick();
        assertEquals("http://register.example", shadowOf(login).getNextStartedActivity().getDataString());
        ImageButton information = (ImageButton) login.findViewById(R.id.information_button);
        assertNotNull(information.getDrawable());
        information.performClick();
        // Pending work is run before the latest dialog is read, so the dialog opened by the click
        // is the one found.
        AppHarness.idle();
        assertEquals(String.format(login.getString(R.string.login_screen_information_help), "", ""),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** J38: an older app gets the optional update prompt; "no" goes on to register. */
    @Test
    public void optionalUpdatePrompt() throws Exception {
        AppHarness app = new AppHarness().login(reply -> reply.replace(">4.0.4.0<", ">4.0.10.0<"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.login.getString(R.string.optional_update_available), shadowOf(prompt).getTitle().toString());
        // Registration waits for the prompt's answer.
        assertFalse(Engine.getInstance().isRegisteredCollection());
        // Declining the optional update lets the login go on, after which the engine is
        // registered.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertTrue(Engine.getInstance().isRegisteredCollection());
    }

    /** J38: a mandatory update offers only the store, and the login does not go on. */
    @Test
    public void mandatoryUpdateOffersOnlyTheStore() throws Exception {
        AppHarness app = new AppHarness().login(reply -> reply.replace(">4.0.4.0<", ">4.1<")
                .replace(">optional<", ">mandatory<"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.login.getString(R.string.mandatory_update_available), shadowOf(prompt).getTitle().toString());
        // The decline button is GONE, not merely disabled, so a mandatory prompt offers no way
        // past it.
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // The positive button opens the store page of the app's own package.
        assertEquals("market://details?id=" + app.login.getPackageName(),
                shadowOf(app.login).getNextStartedActivity().getDataString());
        // The login neither registers nor closes, so the user stays on the login screen.
        assertFalse(Engine.getInstance().isRegisteredCollection());
        assertFalse(app.login.isFinishing());
    }
}

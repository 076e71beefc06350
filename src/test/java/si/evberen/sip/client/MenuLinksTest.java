/*
 * Logs in, picks the recharge and help items from MainActivity's sliding menu, and checks the
 * browser intents they start and the dialog they show. The recharge address is the harness IDMS's
 * https URL with a lang query, and the locale sets that value. The help dialog's FAQ address is
 * clicked through its URLSpan and must start the same kind of view intent as recharge.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;

/** J29 recharge and J36 help, from the sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {

    @Before
    public void freshEngine() {
        // Clears NgnEngine's static instance so each test logs in on a new engine.
        ReflectionHelpers.setStaticField(org.fenvavia.ngn.NgnEngine.class, "sInstance", null);
    }

    /** J29: recharge opens the provisioned link in the browser, in the app's language; the menu stays open. */
    @Test
    public void rechargeOpensLink() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        AppHarness.menu(main, "recharge");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppHarness.idms.getHttpsUrl() + "/recharge?lang=en", browser.getDataString());
        // The menu stays visible after recharge, unlike after help, where it is GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_menu_container).getVisibility());
    }

    /** J29: the recharge site knows Armenian as "am", not "hy". */
    @Test
    public void rechargeArmenian() throws Exception {
        // The locale is written into account 1's preferences before login, so the app reads "hy"
        // when it builds the link and must send "am".
        RuntimeEnvironment.getApplication().getSharedPreferences(GeneralAccount.getPreferencesTag(1), Context.MODE_PRIVATE)
                .edit().putString(GeneralAccount.PREFERENCE_LOCALE, "hy").commit();
        MainActivity main = new AppHarness().login().resumed();
        AppHarness.menu(main, "recharge");
        assertEquals("lang=am", shadowOf(main).getNextStartedActivity().getData().getQuery());
    }

    /** J36: help shows the app's name, version and FAQ link over the current screen, which stays selected. */
    @Test
    public void helpShowsAbout() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        AppHarness.menu(main, "help");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(help);
        assertEquals(main.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME
                + "\n\nAnswers to frequently asked questions: " + EvberenSipClient.FAQ_URL,
                shadowOf(help).getMessage().toString());
        assertEquals(View.GONE, main.findViewById(R.id.sliding_menu_container).getVisibility());
        // The screen that was selected before help, the keypad after login, is still recorded and
        // still has its fragment.
        assertEquals("keypad", MainActivity.selectedItem);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("phone_screen"));

        // The FAQ address is a link that opens in the browser.
        TextView text = (TextView) help.findViewById(android.R.id.message);
        // getSpans over the whole text finds every URLSpan; exactly one means only the FAQ address
        // became a link, not the name or the version.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        // Calling onClick directly does what a tap on the link would, starting the view intent
        // that is read back below.
        links[0].onClick(text);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(EvberenSipClient.FAQ_URL, browser.getDataString());
    }
}

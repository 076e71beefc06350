/*
 * Robolectric tests of features that call the HTTPS hosts named in the provisioning reply: the
 * personal avatar shown in the sliding menu, and the web portal opened with a login token. setUp
 * clears the engine singleton and the static avatar so that each test starts from a new login and
 * a new download.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.fenvavia.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.standin.IdmsServer;

/** The HTTPS hosts a provisioning reply names, called with the DMS credentials. */
@RunWith(RobolectricTestRunner.class)
public class WebHostsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // Without this, a bitmap left by an earlier test could satisfy the check before any
        // download.
        EvberenSipClient.personalAvatar = null;
        main = new AppHarness().login().resumed();
    }

    /** J22: the open menu downloads the personal avatar and shows it. */
    @Test
    public void personalAvatarDownloads() throws Exception {
        // The home item opens the sliding menu, which starts the avatar download.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.idle();
        ImageView avatar = main.findViewById(R.id.sliding_menu_avatar);
        // Checks that the menu shows the very Bitmap object stored in personalAvatar, not just any
        // bitmap.
        assertTrue(AppHarness.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == EvberenSipClient.personalAvatar, 8000));
        // 32 is the width of the image the test server returns.
        assertEquals(32, EvberenSipClient.personalAvatar.getWidth());
    }

    /** J30: the settings' web-portal button fetches the token and opens the portal with it. */
    @Test
    public void webPortalOpensWithToken() throws Exception {
        AppHarness.menu(main, "settings");
        main.findViewById(R.id.web_portal_settings).performClick();
        Intent[] browser = {null};
        // Polls for up to 8 s and skips any started activity that is not an ACTION_VIEW intent;
        // the array lets the lambda hand back the intent it found.
        assertTrue(AppHarness.waitFor(() -> (browser[0] = shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(browser[0].getAction()), 8000));
        // The expected URL is the HTTPS host, then /wp/login with the user's token and the
        // language parameter l=en.
        assertEquals(AppHarness.idms.getHttpsUrl() + "/wp/login?token=" + AppHarness.idms.tokenFor(IdmsServer.USER) + "&l=en",
                browser[0].getDataString());
    }
}

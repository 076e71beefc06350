/*
 * Robolectric tests of the VPN path of the login. The VPNManager service downloads an OpenVPN
 * profile from the provisioning server, stores it through ProfileManager and starts LaunchVPN with
 * its UUID. Robolectric cannot resolve bindService by itself, so each test binds the
 * OpenVPNService component by hand to the stub service's binder. The stub library opens no tunnel,
 * so the login's wait for one ends with the terminated dialog. The second test calls
 * VPNManager.onStartCommand directly.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.alrolin.Durai.Constants;
import com.alrolin.Durai.LaunchVPN;
import com.alrolin.Durai.VpnProfile;
import com.alrolin.Durai.core.OpenVPNService;
import com.alrolin.Durai.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import si.evberen.sip.client.standin.IdmsServer;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    /**
     * J5: a failed profile download stores no profile; a downloaded one is stored under
     * VPN_PROFILE_NAME and LaunchVPN starts with its UUID. No tunnel comes up, so the login's
     * wait for one runs out (both logins wait at once, so the 20 s are paid once).
     */
    @Test
    public void vpnProfileIsFetchedAndLaunched() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The system binds VPNManager to the VPN library's service.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(null));
        // The harness is started without logging in, so the credentials can be typed in first.
        AppHarness app = new AppHarness().start();
        ((EditText) app.login.findViewById(R.id.editUsername)).setText(IdmsServer.USER);
        ((EditText) app.login.findViewById(R.id.editPassword)).setText(IdmsServer.PASSWORD);

        // The reply turns the VPN on and changes the profile path from /vpn to /novpn, so the
        // download fails.
        app.login(reply -> reply.replace(">false</vpn_enabled>", ">true</vpn_enabled>").replace("/vpn<", "/novpn<"));
        VPNManager failed = AppHarness.startService(VPNManager.class);
        // A failure shows only in VPNManager's log, so the test polls the log for its error line
        // for up to 8 s.
        assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("VPNManager").stream()
                .anyMatch(log -> log.msg.equals("Error while accessing vpn profile.")), 8000));
        // After the failed download no profile is stored and LaunchVPN is not started.
        assertNull(ProfileManager.getInstance(failed).getProfileByName(Constants.VPN_PROFILE_NAME));
        assertNull(shadowOf(context).getNextStartedActivity());

        app.login(reply -> reply.replace(">false</vpn_enabled>", ">true</vpn_enabled>"));
        VPNManager vpn = AppHarness.startService(VPNManager.class);
        ProfileManager profiles = ProfileManager.getInstance(vpn);
        // The download runs off the test thread, so the test waits until a profile appears under
        // VPN_PROFILE_NAME.
        assertTrue(AppHarness.waitFor(() -> profiles.getProfileByName(Constants.VPN_PROFILE_NAME) != null, 8000));
        VpnProfile profile = profiles.getProfileByName(Constants.VPN_PROFILE_NAME);
        // The server name comes from the remote line of the downloaded configuration, which names
        // the local test server.
        assertEquals("127.0.0.1", profile.mServerName);
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        // The extra key is the one LaunchVPN reads its profile UUID from.
        assertEquals(profile.getUUID().toString(), launch.getStringExtra("com.alrolin.Durai.shortcutProfileUUID"));

        assertTrue(AppHarness.shows(app.login, app.login.getString(R.string.dialog_terminated)));
        // The count sits in an array because a lambda can only capture effectively final locals.
        // Stopped services are drained on each poll until both logins' VPNManager stops are seen;
        // the 25 s limit covers the 20 s tunnel wait.
        int[] stopped = {0};
        assertTrue(AppHarness.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(context).getNextStoppedService()) != null) {
                if (VPNManager.class.getName().equals(intent.getComponent().getClassName())) stopped[0]++;
            }
            return stopped[0] == 2;
        }, 25000));
        assertFalse(Engine.getInstance().isRegisteredCollection());
    }

    /** A sticky restart brings no intent; a 200 reply that holds no profile is an error, as a failed one is. */
    @Test
    public void restartAndReplyWithoutProfile() throws Exception {
        // Starts the test servers without logging in, because VPNManager is driven directly.
        AppHarness.servers();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(null));
        VPNManager vpn = Robolectric.buildService(VPNManager.class).create().get();
        // A null intent is what a sticky restart delivers; the service must not fail on it.
        vpn.onStartCommand(null, 0, 1);
        // The public-IP path answers 200 with a body that holds no profile, so the same error line
        // as for a failed download is expected.
        vpn.onStartCommand(new Intent().putExtra("url", AppHarness.idms.getHttpUrl() + IdmsServer.PUBLIC_IP_PATH)
                .putExtra("username", IdmsServer.USER).putExtra("password", IdmsServer.PASSWORD), 0, 2);
        assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("VPNManager").stream()
                .anyMatch(log -> log.msg.equals("Error while accessing vpn profile.")), 8000));
    }
}

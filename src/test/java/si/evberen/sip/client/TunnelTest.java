/*
 * Robolectric tests of logging in with an account whose provisioning reply turns on the tunnel.
 * Each test clears the NgnEngine singleton and logs in through AppHarness with the reply edited to
 * insert the tunnel settings. It then checks the general account that the app saved. The first
 * test sends a 903 unregistration broadcast and waits for the app to register again through the
 * tunnel. The second rewrites the public-IP path in the reply so that no address comes back.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.data.GeneralAccount;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * Tunnel settings spliced into the reply just ahead of the <vpn_enabled> tag; sip_server_ip is
     * the value expected as the SIP registrar once the tunnel is in use.
     */
    private static final String TUNNEL = "<tsm_enabled>true</tsm_enabled><port>443</port>"
            + "<redundancy_level>1</redundancy_level><transport_type>TCP</transport_type>"
            + "<sip_server_ip>192.0.2.20</sip_server_ip>";
    /**
     * Kept apart from TUNNEL because the second test leaves it out, so its reply names no tunnel
     * IP.
     */
    private static final String TUNNEL_IP = "<tunel_ip>192.0.2.10</tunel_ip>";

    @Before
    public void setUp() {
        // Clearing the singleton by reflection gives each test a new NgnEngine, so a registration
        // from an earlier test does not carry over.
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
    }

    /**
     * Reads slot 1 from preferences on every call, so each assert sees what the app saved most
     * recently.
     */
    private static GeneralAccount general() {
        return EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
    }

    /**
     * J4: a tunnel account registers directly first; when the core ends that registration with
     * 903 it registers through the tunnel with its public IP, and the next login on this Wi-Fi
     * goes through the tunnel at once.
     */
    @Test
    public void tunnelAccountRegistersWithItsPublicIp() throws Exception {
        // On the first login the tunnel is not used yet: the account registers directly, the
        // tunnel flag is still false and no public IP is stored.
        AppHarness app = new AppHarness().login(reply -> reply.replace("<vpn_enabled>", TUNNEL + TUNNEL_IP + "<vpn_enabled>"));
        assertTrue(Engine.getInstance().isRegisteredCollection());
        assertFalse(general().isTsmTunelEnabled());
        assertEquals("", general().getPublicIp());

        // The unregistration with code 903 is embedded in a registration broadcast, as the stack
        // would send it; this event is what switches the account to the tunnel.
        Intent unregistered = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        unregistered.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(
                NgnRegistrationEventTypes.UNREGISTRATION_OK, (short) 903, "Not allowed", "sip:1001@127.0.0.1", null));
        RuntimeEnvironment.getApplication().sendBroadcast(unregistered);
        assertTrue(AppHarness.waitFor(() -> "127.0.0.1".equals(general().getPublicIp())
                && Engine.getInstance().isRegisteredCollection(), 8000));
        assertTrue(general().isTsmTunelEnabled());
        assertEquals("192.0.2.10", general().getTsmTunelIp());
        assertEquals("192.0.2.20", general().getSipRegistrar());

        // Second login with the same reply: the tunnel flag is already set, so registration goes
        // through the tunnel without another 903.
        app.login(reply -> reply.replace("<vpn_enabled>", TUNNEL + TUNNEL_IP + "<vpn_enabled>"));
        assertTrue(general().isTsmTunelEnabled());
        assertTrue(AppHarness.waitFor(() -> Engine.getInstance().isRegisteredCollection(), 8000));
    }

    /** J4: when the public-IP service gives no address the login stops with public_ip_error. */
    @Test
    public void badPublicIpReplyStopsTheLogin() throws Exception {
        // Changing "/ip<" to "/none<" sends the public-IP lookup to a path that gives no address.
        AppHarness app = new AppHarness().login(reply -> reply.replace("<vpn_enabled>", TUNNEL + "<vpn_enabled>")
                .replace("/ip<", "/none<"));
        assertTrue(AppHarness.shows(app.login, app.login.getString(R.string.public_ip_error)));
        // The login stops before registering, and no public IP is stored.
        assertFalse(Engine.getInstance().isRegisteredCollection());
        assertEquals("", general().getPublicIp());
    }
}

package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.evberen.sip.client.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** J2: the provisioned account registers and the login hands back to MainActivity. */
    @Test
    public void provisionedAccountRegisters() throws Exception {
        AppHarness app = new AppHarness().login();
        assertTrue(Engine.getInstance().isRegisteredCollection());
        assertTrue(app.login.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(app.login).getResultCode());
        MainActivity main = app.registered();
        assertEquals(MainService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}

/*
 * Checks that an uncaught exception on any thread sets an RTC alarm to relaunch MainActivity one
 * second later and finishes the running activity. A custom runner instruments
 * DefaultExceptionHandler and intercepts its System.exit, so the handler's exit returns and the
 * test can still read the AlarmManager shadow afterwards.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import si.evberen.sip.client.activities.MainActivity;

/**
 * The stock runner would let the handler's exit end the JVM mid-test.
 */
@RunWith(CrashHandlerTest.NoExitRunner.class)
public class CrashHandlerTest {

    /**
     * Robolectric instruments DefaultExceptionHandler and intercepts its System.exit, which then
     * returns without exiting (an intercepted call with no interceptor does nothing).
     */
    public static class NoExitRunner extends RobolectricTestRunner {
        public NoExitRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Builds on the default configuration for each test method, adding the handler class to
         * the instrumented set and System.exit to the intercepted calls; both entries are needed
         * for the interception to apply to the handler's call.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(DefaultExceptionHandler.class.getName())
                    .addInterceptedMethod(new MethodRef(System.class, "exit"))
                    .build();
        }
    }

    /** J40: a crash on any thread schedules MainActivity's restart a second later and closes it. */
    @Test
    public void crashSchedulesRestart() throws Exception {
        // start() brings up MainActivity, which must be finishing by the end of the test.
        AppHarness app = new AppHarness().start();
        // The exception escapes a fresh thread with no handler of its own, so it goes to the
        // default uncaught-exception handler. join returns only after that handler has run,
        // because it runs on the dying thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();

        AlarmManager alarms = (AlarmManager) app.main.get().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // RTC means the trigger is wall-clock time rather than time since boot; with the clock
        // frozen, the expected trigger is exactly now plus 1000 ms.
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The instrumented handler reads Robolectric's clock, which stands still here.
        assertEquals(ShadowSystem.currentTimeMillis() + 1000, alarm.getTriggerAtMs());
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(app.main.get().isFinishing());
    }
}

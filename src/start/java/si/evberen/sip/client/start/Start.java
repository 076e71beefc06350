package si.evberen.sip.client.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import si.evberen.sip.client.AppHarness;
import si.evberen.sip.client.R;
import si.evberen.sip.client.standin.IdmsServer;

/**
 * Starts the program as Robolectric hosts it: the application class from the manifest, then the
 * launcher MainActivity, with the IDMS and LDAP stand-ins on 127.0.0.1. It signs in on the login
 * screen MainActivity opens, prints the texts of the screen it reaches and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs the test class through JUnit so the class can start as a plain program. The exit code
     * is 0 only when every test passed, and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Only the screen's texts are printed; the host's own notes are left out.
        PrintStream stdout = System.out;
        // Until stdout is restored, everything printed goes nowhere. If the run throws before
        // then, stdout stays silenced, but main still prints the failure trace on System.err.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        AppHarness app = new AppHarness().start();
        View screen = app.login.getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.editUsername)).setText(IdmsServer.USER);
        ((EditText) screen.findViewById(R.id.editPassword)).setText(IdmsServer.PASSWORD);
        final Button login = (Button) screen.findViewById(R.id.saveCredentials);
        login.performClick();
        // The wait result is ignored. After 10 s without the button enabled, the screen is still
        // printed and drawn as it stands.
        AppHarness.waitFor(login::isEnabled, 10000);
        System.setOut(stdout);
        print(screen);
        // The decor view must already be laid out: Bitmap.createBitmap rejects a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHarness.idms.stop();
        AppHarness.ldap.stop();
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed, so blank fields and labels add no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // As a person sees it: a password shows as dots.
            System.out.println(text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

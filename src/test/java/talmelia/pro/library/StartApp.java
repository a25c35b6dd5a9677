/*
 * Runs the app end to end outside a test suite: main starts StubServer in a child JVM, points this
 * process at it, then runs the single launch method through JUnit so RobolectricTestRunner
 * supplies the Android environment. launch takes the splash through to the main screen, and print
 * lists the visible text of its views.
 */
package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import stubserver.StubServer;

/**
 * The start (not a test): runs the stub server as its own process, then the app in Robolectric from
 * its launcher activity, the way a device starts it, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) throws Exception {
        // The child gets the same classpath and the argument "0"; its port is read back from the
        // first line it prints, taking the text after the last colon, so a line ending in ":41234"
        // gives 41234.
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubserver.StubServer", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.out.println(line);
        // The host setting and proxy are in place before JUnit starts, because the splash begins
        // loading during setup.
        System.setProperty("talmelia.host", "localhost");
        StubServer.proxyTo(Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
        // Request.method runs only launch, under the class's @RunWith runner; building activities
        // directly in main would have no Robolectric sandbox.
        Result result = new JUnitCore().run(Request.method(StartApp.class, "launch"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The child is stopped before exit so it does not outlive this JVM; the exit code is 0
        // only when launch passed.
        server.destroy();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashAndLoadParams splash = Robolectric.buildActivity(SplashAndLoadParams.class, launcher).setup().get();
        TestSupport.waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash handed over to " + next.getComponent().getShortClassName());
        MainScreen_Integrated main = Robolectric.buildActivity(MainScreen_Integrated.class, next).setup().get();
        // With a condition that already holds, waitFor skips its loop and only runs tasks already
        // queued on the main looper.
        TestSupport.waitFor(() -> true);
        System.out.println("The main screen shows:");
        print(main.getWindow().getDecorView(), "  ");
    }

    /**
     * Depth-first walk: a view that is not VISIBLE hides its whole subtree, and TextView
     * subclasses such as buttons and edit texts print their text, or their hint in brackets when
     * empty. The indent never grows, so the output is a flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty())
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}

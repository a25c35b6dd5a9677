/*
 * Gives every test class the shared server setup and a waitFor helper that advances Robolectric's
 * main looper while background threads run in real time.
 */
package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server runs in-process on a free port, and the app's JVM
 * reaches it as its proxy for the host the setting names. Its classes stay outside Robolectric's
 * sandboxes, so every test class, whatever its configuration, sees the one server and its data.
 */
@RunWith(TestSupport.Runner.class)
public abstract class TestSupport {
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Classes under stubserver. are loaded by the parent class loader instead of being
            // instrumented per sandbox, which keeps their static state common to all sandboxes.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubserver.").build();
        }
    }

    static {
        // The host property is set when this class is initialised, before any app class reads it.
        System.setProperty("talmelia.host", "localhost");
        StubServer.proxyTo(StubServer.shared());
    }

    /** Runs the main looper, its clock moving on, until the condition holds (at most 20 s of real time). */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass moves the looper clock 50 ms and sleeps 10 ms so worker threads make progress;
        // the 20-second limit is wall-clock, so it bounds real waiting and not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs tasks queued at the current clock once the condition holds, such as
        // callbacks posted by the step that made it true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

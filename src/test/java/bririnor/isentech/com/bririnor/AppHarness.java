/*
 * Gives the Robolectric tests a Device thread serving port 6688, a polling wait, and short
 * accessors for the newest toast and string resources. Tests start a Device, drive the app, then
 * call waitUntil so replies from background threads reach the UI before they assert.
 */
package bririnor.isentech.com.bririnor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.Device;

/**
 * What the tests share: the device stand-in, waiting for the app's background work, the latest
 * toast and the app's strings.
 */
public class AppHarness {

    public static Device startDevice() throws Exception {
        Device device = new Device(6688);
        new Thread(device).start();
        return device;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Robolectric runs main-looper tasks only when the looper is idled. Each round
            // therefore delivers what background threads posted before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

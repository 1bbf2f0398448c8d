/*
 * Checks that an uncaught exception on any thread ends up in exactly one file under external
 * storage's crash folder. The file must hold the version, build fields and stack trace, in
 * CRLF-ended lines.
 */
package bririnor.isentech.com.bririnor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aCrashWritesItsLogWithTheDeviceDetailsAndTheStackTrace() throws Exception {
        // The log is looked for on external storage, so the storage state is set to mounted before
        // the crash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join returns only after the thread has died, so the uncaught exception has been handled
        // before the folder is listed.
        crashing.join();

        File[] logs = new File(Environment.getExternalStorageDirectory(), "crash").listFiles();
        // Exactly one file is expected, so the crash folder must start empty.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith("_crash.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), "utf-8");
        assertTrue(log.contains("versionName=1.0\r\n"));
        assertTrue(log.contains("MODEL="));
        assertTrue(log.contains("java.lang.IllegalStateException: boom\r\n"));
    }
}

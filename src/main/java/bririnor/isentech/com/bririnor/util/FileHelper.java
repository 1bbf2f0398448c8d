/*
 * Creates an empty file at the given path if it does not exist, creating missing parent
 * directories first. An existing file is left as it is, and an IOException from file creation is
 * passed on to the caller.
 */
package bririnor.isentech.com.bririnor.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileHelper {
    public static void createFileIfMissing(String fileNamePath) throws IOException {
        Log.i("FileHelper", "checkOrCreateDirectory start ...");
        File file = new File(fileNamePath);
        if (!file.exists()) {
            Log.i("FileHelper", "checkOrCreateDirectory  fileNotExist ...");
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                Log.i("FileHelper", "checkOrCreateDirectory PArentFileNotExist ...");
                parentFile.mkdirs();
            }
            Log.i("FileHelper", "checkOrCreateDirectory createFile ...");
            // The result of createNewFile is not checked, so a race with another creator ends
            // quietly.
            file.createNewFile();
        } else {
            Log.i("FileHelper", "checkOrCreateDirectory file exist ...");
        }
    }
}

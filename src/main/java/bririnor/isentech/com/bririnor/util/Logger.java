/*
 * Writes log messages to Logcat and, for errors and file warnings, also appends them to a daily
 * text file on external storage.
 */
package bririnor.isentech.com.bririnor.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {

    public static boolean debugEnabled = true;

    // Log to file.
    private static void appendToFile(String tag, String info) {
        // Each line holds a yy-MM-dd,HH:mm:ss timestamp, the tag and the message. The writer opens
        // in append mode and is closed even if the write fails, and I/O errors are only printed.
        String field = FormatUtils.formatDate("yy-MM-dd,HH:mm:ss",System.currentTimeMillis());
        String logString = field + " " + tag + " : " + info + "\n";
        String filePath = getLogFilePath();
        try {
            FileWriter writer = new FileWriter(filePath, true);
            try {
                writer.write(logString);
            } finally {
                writer.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getLogFilePath() {
        // The file name carries only the month and day, so one file collects all entries of a
        // calendar day. If creating the file fails, the path is still returned, and the later
        // FileWriter error is caught in appendToFile.
        String date = FormatUtils.formatDate("_MM_dd_",System.currentTimeMillis());
        String path = Environment.getExternalStorageDirectory() + "/isentech/adwifi" + date + ".log";
        try {
            FileHelper.createFileIfMissing(path);
        } catch (IOException ex) {
            Log.e("TAG", "crearteFile fail," + ex.getMessage());
            ex.printStackTrace();
        }
        return path;
    }

    public static void warn(String tag, String warn) {
        Log.w(tag, warn);
    }

    public static void error(String tag, String error) {
        appendToFile(tag, error);
        Log.e(tag, error);
    }

    public static void verbose(String tag, String logInfo) {
        Log.v(tag, logInfo);
    }

    public static void info(String tag, String info) {
        Log.i(tag, info);
    }

    public static void debug(String tag, String info) {
        Log.d(tag, info);
    }

    public static void warnToFile(String tag, String warn) {
        Log.w("TAG", warn);
        appendToFile(tag, warn);
    }
}

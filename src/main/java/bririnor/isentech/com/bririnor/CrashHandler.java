/*
 * Installs a process-wide handler for uncaught exceptions that writes a crash report before
 * handing the exception on. init must run first: it stores the Context and the handler that was
 * installed before, then puts this handler in its place. On a crash, uncaughtException calls
 * handleException. That fills the shared deviceInfo map from package data and Build fields, then
 * has saveCrashLog write those pairs and the stack traces to a file on external storage.
 */
package bririnor.isentech.com.bririnor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.isentech.bririnor.routerads.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import bririnor.isentech.com.bririnor.util.FormatUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly when the class loads, so getInstance never returns null, and the private
     * constructor keeps this the single instance.
     */
    private static CrashHandler instance = new CrashHandler();
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // 程序的Context对象
    private Context context;
    // 用来存储设备信息
    private Map<String, String> deviceInfo = new HashMap<String, String>();

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        this.context = context;
        // Read before the replacement; reading it afterwards would make this handler forward to
        // itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    // 当UncaughtException发生时会转入该重写的方法来处理
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException always runs first, and both branches then forward the exception to
        // defaultHandler, so the earlier handler's behaviour follows once the report is written.
        if (!handleException(ex) && defaultHandler != null) {
            // 如果自定义的没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 自定义错误处理,收集错误信息并保存日志.
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    public boolean handleException(Throwable ex) {
        // A null throwable produces no report and returns false.
        if (ex == null) {
            return false;
        }
        // 收集设备参数信息
        collectDeviceInfo(context);
        // 保存日志文件
        saveCrashLog(ex);
        return true;
    }

    /**
     * 收集设备参数信息
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // versionCode becomes text through string concatenation, and a missing versionName is
            // stored as the literal text null.
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each Build field name becomes a key; the fields are static, so the argument to get is
        // ignored. Entries stay in deviceInfo across calls, and later values overwrite earlier
        // ones with the same key.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get("").toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @return 返回文件名称, 保存失败时返回null
     */
    private String saveCrashLog(Throwable ex) {
        // The report is plain text: one key=value line per deviceInfo entry in HashMap iteration
        // order, then the stack traces, all with CRLF line ends.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\r\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the full trace, each cause in the chain is printed again on its own, from nearest
        // to deepest.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        // Converts the writer's LF line ends to CRLF to match the header lines.
        sb.append(result.replaceAll("\n", "\r\n"));
        long timestamp = System.currentTimeMillis();
        // The name is the app_name string plus the timestamp formatted with the pattern
        // dd日_HH_mm_ss. Two crashes with the same formatted stamp get the same name, and the later
        // write replaces the earlier file.
        String fileName = context.getString(R.string.app_name) + FormatUtils.formatDate("dd日_HH_mm_ss", timestamp) + "_crash.log";
        // Nothing is written, and null is returned, unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            try {
                String pathString = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + "crash";
                File dir = new File(pathString);
                if (!dir.exists()) {
                    // mkdir creates only the crash folder itself, directly under the external
                    // storage root.
                    dir.mkdir();
                }
                FileOutputStream fos = new FileOutputStream(new File(dir,
                        fileName));
                try {
                    // The bytes use the platform default charset, and the finally block closes the
                    // stream even if the write throws.
                    fos.write(sb.toString().getBytes());
                } finally {
                    fos.close();
                }
                // Success returns only the file name, not the full path; I/O failures are printed
                // and fall through to null.
                return fileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

}

/*
 * Downloads a file over HTTP into the external download directory, shows progress and choice
 * dialogs, and hands finished .apk files to the package installer. download checks the disk first:
 * a finished file under a day old gets an install-or-redownload prompt, a fresh partial .temp file
 * gets a resume prompt, and otherwise a download starts at once. startDownloadThread runs a
 * DownloadThread that fills the .temp file with a Range request and posts messages. On the
 * handler's thread, updateDownloadState then refreshes the shared dialog views, renames the
 * finished file and notifies listeners. Running threads sit in a static map keyed by url.
 */
package bririnor.isentech.com.bririnor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.PermissionHelper;
import bririnor.isentech.com.bririnor.activity.ConfirmListener;

public class Downloader {
    /**
     * Gates every diagnostic Log call in this class except the one in the thread's cleanup block.
     */
    private boolean debugEnabled = true;
    /**
     * The progress bar, stateText and descText belong to the progress dialog's layout and are set
     * only when that dialog is built; updateDownloadState writes to them.
     */
    private ProgressBar progressBar;
    private TextView stateText, descText;
    private AlertDialog progressDialog;
    private AlertDialog promptDialog;

    /**
     * Used only as the connect timeout; reads from the stream have no timeout set here.
     */
    private final int timeoutMillis = 30000;
    /**
     * Stays null when external storage is not mounted, and new File(null, name) then resolves name
     * on its own.
     */
    private String downloadDir;
    private final String logTag = "Downloader";
    private final String tempSuffix = ".temp";
    private static Downloader instance;
    private Handler handler;
    /**
     * Static, so every Downloader instance shares one url-to-thread map; a later start for the
     * same url replaces the entry.
     */
    private static HashMap<String, DownloadThread> threadMap;
    private static ArrayList<DownloadListener> listeners;

    /**
     * Lazily creates one shared instance without locking, so it is meant to be called from a
     * single thread; the public constructor can still build more.
     */
    public static Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    /**
     * Must run on a thread with a Looper, because initHandler binds the handler to the
     * constructing thread and all progress updates are delivered there.
     */
    public Downloader() {
        initDownloadDir();
        initHandler();
    }

    /**
     * Returns null for an empty url, the url itself when write permission is missing, "" while
     * that url is downloading, the finished file path when a prompt is shown for it, the .temp
     * path when a resume prompt is shown, and null after a new download starts.
     */
    public String download(String url, final Activity activity, final boolean hideCancel, boolean isNewFile) {
        if (TextUtils.isEmpty(url)) return null;
        if (!PermissionHelper.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MyApplication.getInstance().showToastResource(R.string.permission_write_down);
            return url;
        }
        // getDownloadState reads the static map, so a url counts as downloading here even if
        // another instance started it.
        int currentDownState = getDownloadState(url);
        if (currentDownState == DownloadThread.DOWN_STATE_DOWNLOADING) {
            if (debugEnabled) Log.e(logTag, "正在下载");
            return "";
        } else {

            final String fileName = getFileName(url);
            final File existedFile = new File(downloadDir, fileName);

            // A file older than one day is not reused here: isFileFresh reports it stale, so the
            // code falls through to the .temp check.
            if (isFileFresh(existedFile)) {//已下载
                if (debugEnabled) Log.e(logTag, "已下载完成");
                // Both dialogs are closed first so that only the new prompt stays on screen.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                if (promptDialog != null) {
                    promptDialog.cancel();
                    promptDialog = null;
                }
                // getDownloadedInfo may return null when the file is not a readable package, and
                // buildCompleteMessage then falls back to a plain text.
                String message = buildCompleteMessage(getDownloadedInfo(activity, fileName), fileName);
                promptDialog = createDialog(activity.getString(R.string.downcomplete),
                        message, activity.getString(R.string.install), activity.getString(R.string.reDownload), activity, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                installApk(fileName, activity, "completeDialog - positiveAction");
                            }

                            @Override
                            public void onCancel() {
                                // Redownloading removes the finished file first, so the recursive
                                // download call no longer finds it fresh and moves on to the .temp
                                // check.
                                File file = new File(downloadDir, fileName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                download(url, activity, hideCancel, true);
                            }
                        });
                return existedFile.getPath();
            }
            File tempFile = new File(downloadDir, getTempFileName(url));
            // A missing or day-old .temp file starts a new download that truncates any leftover
            // data; a fresh one leads to the resume prompt instead.
            if (!isFileFresh(tempFile)) {
                startDownloadThread(activity, url, hideCancel, true);
            } else {
                if (debugEnabled) Log.e(logTag, "已下载部分");
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                if (promptDialog != null) {
                    promptDialog.cancel();
                    promptDialog = null;
                }
                promptDialog = createDialog(getResourceString(R.string.download),
                        getResourceString(R.string.download_part, fileName), getResourceString(R.string.goonDownload), getResourceString(R.string.reDownload), activity, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startDownloadThread(activity, url, hideCancel, false);
                            }

                            @Override
                            public void onCancel() {
                                // This deletes the finished file; the stale .temp file itself is
                                // removed by startDownloadThread because newFile is true.
                                File file = new File(downloadDir, fileName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                startDownloadThread(activity, url, hideCancel, true);
                            }
                        });
                return tempFile.getPath();
            }
            return null;
        }
    }

    /**
     * With newFile false and an existing .temp file, the thread resumes at its length, so a 3 MiB
     * partial file gives startPos 3145728 and a Range header of bytes=3145728-.
     */
    protected void startDownloadThread(Activity activity, String url, Boolean hideCancel, boolean newFile) {
        File existedFile = new File(downloadDir, getTempFileName(url));
        if (newFile && existedFile.exists()) {
            existedFile.delete();
        }
        if (threadMap == null) {
            threadMap = new HashMap<String, DownloadThread>();
        }
        DownloadThread downThread = new DownloadThread(url);
        downThread.startPos = 0;
        if (!newFile && existedFile != null) {
            downThread.startPos = existedFile.exists() ? existedFile.length() : 0;
        }
        if (debugEnabled)
            Log.e(logTag, "existSize = " + existedFile.length() + ",downThread.startPos=" + downThread.startPos);
        // The DownloadThread constructor stores nothing, so url must be assigned here before
        // start(), because run reads it to build the connection and the file name.
        downThread.url = url;
        // The map entry must exist before the first message arrives, because handleMessage looks
        // the thread up by url and reads its size fields.
        threadMap.put(url, downThread);
        downThread.start();
        if (debugEnabled) Log.e(logTag, "开始下载");
        showProgressDialog(activity, hideCancel, url);
    }

    /**
     * Builds a custom dialog from the alert_dialog layout, shows it, and routes the two buttons to
     * confirmListener; an empty title or negative label hides that view.
     */
    private AlertDialog createDialog(String title, String content, String positiveText, String negativeText, Context context, ConfirmListener confirmListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = inflater.inflate(R.layout.alert_dialog, null, false);
        TextView titleTextView = dialogView.findViewById(R.id.title);
        TextView contentTextView = dialogView.findViewById(R.id.msg);
        TextView positiveButton = dialogView.findViewById(R.id.yes);
        TextView negativeButton = dialogView.findViewById(R.id.no);

        if (title != null && !title.isEmpty()) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (content == "" || content == null) {
            contentTextView.setVisibility(View.GONE);
        } else {
            contentTextView.setText(content);
        }

        positiveButton.setText(positiveText);

        if (negativeText == "" || negativeText == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
        }
        // The content view is set after show() so that the custom layout replaces the one
        // AlertDialog installs when it is shown.
        alertDialog.show();
        alertDialog.setContentView(dialogView);

        // Width is 85% of the screen's pixel width, capped at 300dp; on a 1080px screen at density
        // 3 that is min(918, 900) = 900px.
        int maxWidthInDp = 300;
        int maxWidth = CommonUtils.dpToPx(context, maxWidthInDp);
        int currentWidthInDp = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
        int currentWidth = currentWidthInDp > maxWidth ? maxWidth : currentWidthInDp;
        alertDialog.getWindow().getAttributes().width = currentWidth;
        alertDialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(alertDialog.getWindow().getAttributes());

        // The dialog is dismissed before the callback runs, so a callback that opens another
        // dialog is not covered by this one.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
        return alertDialog;
    }

    /**
     * Any prompt dialog is closed here, so a prompt and the progress dialog are never both open.
     */
    private void showProgressDialog(Activity activity, boolean hideCancel, final String url) {
        if (promptDialog != null) {
            promptDialog.cancel();
            promptDialog = null;
        }
        final String desc = getFileName(url);
        // The progress dialog is built once and reused, so its click handlers keep the url,
        // activity and hideCancel of the call that built it; later calls only reset the
        // description text.
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(activity).create();
            View dView = LayoutInflater.from(activity).inflate(R.layout.softupdate_progress, null);
            progressDialog.show();
            progressDialog.setContentView(dView);

            progressBar = dView.findViewById(R.id.update_progress);
            descText = dView.findViewById(R.id.downDesc);

            if (hideCancel) {
                TextView yesTextView = dView.findViewById(R.id.yes);
                yesTextView.setVisibility(View.GONE);
            } else {
                TextView yesTextView = dView.findViewById(R.id.yes);
                yesTextView.setVisibility(View.VISIBLE);
                yesTextView.setText(R.string.cancle);
                yesTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling only pauses the thread; the .temp file stays, so a later
                        // download call for this url finds it and offers to resume.
                        pause(url);
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
            }
            stateText = dView.findViewById(R.id.no);
            stateText.setText(R.string.pauseDownload);
            stateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (debugEnabled) Log.e(logTag, "downStateTextView click");
                    // The same button pauses while the thread reports DOWNLOADING and otherwise
                    // calls download again, which resumes a fresh .temp file or starts a new one.
                    if (isDownloading(url)) {//正在下载，点击暂停下载
                        if (debugEnabled) Log.e(logTag, "downStateTextView click - ing");
                        stateText.setText(R.string.goonDownload);
                        pause(url);
                    } else {//下载 或者 继续下载
                        String path = download(url, activity, hideCancel, false);
                        // A null or empty result also covers a new download started inside
                        // download, which returns null; the label then goes back to the pause
                        // text.
                        if (TextUtils.isEmpty(path)) {
                            if (debugEnabled) Log.e(logTag, "downStateTextView click - fail ");
                            stateText.setText(R.string.pauseDownload);
                            return;
                        }
                        // Install runs only when the label shows the install string; nothing in
                        // this class writes that string to stateText.
                        if (stateText.getText().toString().equals(stateText.getContext().getString(R.string.install))) {
                            if (debugEnabled) Log.e(logTag, "downStateTextView click - complete ");
                            installApk(getFileName(url), activity, "downStateTextView onCLick  && text = install ");
                        }
                    }
                }
            });
            // The dialog can't be dismissed by touch or the back key, so it closes only through
            // the cancel button, a prompt or installApk.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        descText.setText(activity.getString(R.string.down_connecting, desc));
        // The file name is kept as the tag so that updateDownloadState can rebuild the description
        // text for every progress message.
        descText.setTag(desc);

        progressDialog.show();
    }


    /**
     * Returns true only while a progress dialog exists and the mapped thread is in DOWNLOADING; a
     * running download with no dialog counts as not downloading.
     */
    public boolean isDownloading(String url) {
        boolean isDownloading = (progressDialog != null && !TextUtils.isEmpty(url) && threadMap != null && threadMap.size() != 0
                && threadMap.containsKey(url)) ? (threadMap.get(url).state == DownloadThread.DOWN_STATE_DOWNLOADING)
                : false;
        return isDownloading;
    }

    /**
     * Unknown urls report DOWN_STATE_UNSTART; a thread whose run has not begun yet still holds its
     * initial value 1.
     */
    public int getDownloadState(String url) {

        return threadMap != null && threadMap.containsKey(url) ? threadMap.get(url).state : DownloadThread.DOWN_STATE_UNSTART;
    }

    /**
     * The url is not consulted; when a progress dialog exists its visibility decides the result,
     * even if a prompt dialog is open.
     */
    public boolean isDialogShowing(String url) {
        if (progressDialog != null) {
            return progressDialog.isShowing();

        }
        if (promptDialog != null) {
            return promptDialog.isShowing();
        }
        return false;
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String url = (String) msg.obj;
                DownloadThread thread = threadMap.get(url);
                // The sizes given to sendHandlerMessage are not carried in the message, so they
                // are read from the mapped thread here; after a resume from 3 MiB with a 206 reply
                // of 7 MiB, the total is 10 MiB.
                updateDownloadState(msg.what, url, thread.contentLength + thread.startPos, thread.completedSize);
            }

        };
    }

    /**
     * Sets downloadDir to the "download" folder at the root of external storage, and only when
     * that storage is mounted.
     */
    private void initDownloadDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String downloadPath = Environment.getExternalStorageDirectory() + "/";
            downloadDir = downloadPath + "download";
        }

    }

    /**
     * A file counts as fresh when its modification time is within one day of now in either
     * direction, so a clock moved backwards still counts as fresh.
     */
    private boolean isFileFresh(File file) {
        if (file != null && file.exists()) {
            long time = System.currentTimeMillis() - file.lastModified();
            if (Math.abs(time) < 1 * 24 * 60 * 60 * 1000) {//已下载,文件1天内有效
                return true;
            } else {
                // A stale file is only marked for deletion when the VM exits; it stays on disk for
                // now, and startDownloadThread or a rewrite replaces it.
                file.deleteOnExit();
            }
        }
        return false;

    }

    /**
     * Reads package info from an archive on disk with GET_ACTIVITIES; any exception is printed and
     * null is returned.
     */
    public PackageInfo getArchiveInfo(Context activity, String filePath) {
        PackageInfo info = null;
        try {
            PackageManager pm = activity.getPackageManager();
            info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public PackageInfo getDownloadedInfo(Context activity, String fileName) {
        PackageInfo info = null;
        try {
            File file = new File(downloadDir, fileName);
            info = getArchiveInfo(activity, file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * With package info, the message lists the file path, app label, package name and
     * versionName(versionCode); without it, a fixed text is used.
     */
    public String buildCompleteMessage(PackageInfo info, String fileName) {
        String mesText = fileName + " 已经下载完成.是否安装？";
        if (info != null) {
            PackageManager pm = MyApplication.getInstance().getPackageManager();
            String appName = pm.getApplicationLabel(info.applicationInfo).toString();
            mesText = MyApplication.getInstance().getString(R.string.content_downcom_desc, downloadDir + "/" + fileName, appName, info.packageName, info.versionName
                    + "(" + info.versionCode + ")");
        }
        return mesText;
    }

    /**
     * messageId is only logged. The progress dialog is closed even when the file turns out to be
     * missing, and a missing file shows a toast and returns false.
     */
    public boolean installApk(String fileName, Context context, String messageId) {
        if (debugEnabled) Log.v(logTag, "installApk :" + fileName + ", " + messageId);
        if (TextUtils.isEmpty(downloadDir)) {
            initDownloadDir();
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        File file = new File(downloadDir, fileName);
        if (!file.exists()) {
            MyApplication.getInstance().showToastResource(R.string.toast_apkMiss);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the context may be the application context, which has no
        // task of its own to start an activity in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        if (context == null) {
            context = MyApplication.getInstance();
        }
        context.startActivity(intent);
        return true;
    }

    public String getFileName(String url) {
        String fileName;
        // split drops trailing empty strings, so a url ending in "/" yields the segment before the
        // slash.
        String download_file_name[] = url.split("/");
        fileName = download_file_name[download_file_name.length - 1];

        // The query part is cut only when '?' sits at index 2 or later; for a segment like
        // "?f=app.apk" it stays, and the '=' step then gives "app.apk".
        int index = fileName.indexOf("?");
        if (index > 1) {
            fileName = fileName.substring(0, index);
        }
        index = fileName.lastIndexOf("=");
        if (index > 0) {
            fileName = fileName.substring(index + 1);
        }
        return fileName;
    }


    private String getTempFileName(String url) {
        return getFileName(url) + tempSuffix;
    }

    /**
     * An inner class, so it uses the outer downloadDir, handler, timeout and lastException; url
     * and startPos must be set by the outer class before start().
     */
    public class DownloadThread extends Thread {
        private String url;
        private long startPos;
        private long contentLength;
        private long completedSize;

        public static final int DOWN_STATE_UNSTART = 0;
        public static final int DOWN_STATE_FINISHED = 4;
        public static final int DOWN_STATE_ERROR = 5;
        public static final int DOWN_STATE_PAUSE = 6;
        public static final int DOWN_STATE_DOWNLOADING = 2;

        /**
         * Volatile because pauseTask sets it from the UI thread while run reads it in the download
         * loop.
         */
        private volatile int state = 1;

        public DownloadThread(String pathUrl) {
        }

        public void pauseTask() {
            state = DOWN_STATE_PAUSE;
        }

        @Override
        public void run() {
            RandomAccessFile fileAccess = null;
            InputStream inStream = null;
            HttpURLConnection connection = null;
            try {
                state = DOWN_STATE_DOWNLOADING;
                String file_name = getTempFileName(url);
                // completedSize starts at the resume offset so that progress counts bytes already
                // on disk.
                this.completedSize = this.startPos;
                if (debugEnabled)
                    Log.e(logTag, "start:" + this.startPos + ",completet:" + this.completedSize);
                connection = (HttpURLConnection) new URL(this.url).openConnection();
                connection.setConnectTimeout(timeoutMillis);
                connection.setRequestMethod("GET");
                // An open-ended range asks for everything from startPos onward; a 206 reply
                // continues the file, and any other code restarts at byte 0.
                connection.setRequestProperty("Range", "bytes=" + this.startPos + "-");
                connection.connect();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    // The server ignored the range and sends the whole file: write it from the start.
                    this.startPos = 0;
                    this.completedSize = 0;
                }
                // Content length is the size of this response only; it is -1 when the server sends
                // none, so totals are formed as startPos plus this value.
                this.contentLength = connection.getContentLength();
                if (debugEnabled)
                    Log.e(logTag, "end:" + contentLength);
                // Mode "rwd" writes file content to storage on every write, so bytes counted in
                // completedSize are on disk when a pause or failure happens.
                fileAccess = new RandomAccessFile(new File(downloadDir, file_name), "rwd");
                fileAccess.seek(this.startPos);

                inStream = connection.getInputStream();
                // One DOWNLOADING message is posted per read of up to 8192 bytes, and the pause
                // flag is checked only after that buffer is written.
                byte[] buffer = new byte[8192];
                int offset = 0;
                while ((offset = inStream.read(buffer)) != -1) {
                    fileAccess.write(buffer, 0, offset);
                    this.completedSize += offset;
                    Message message = new Message();
                    message.what = DOWN_STATE_DOWNLOADING;
                    message.obj = url;
                    handler.sendMessage(message);
                    if (state == DOWN_STATE_PAUSE) {
                        break;
                    }
                }
                // A pause is reported as DOWN_STATE_PAUSE; any other end of the stream is reported
                // as finished, and updateDownloadState then renames the .temp file.
                if (state != DOWN_STATE_PAUSE) {
                    state = DOWN_STATE_FINISHED;
                    sendHandlerMessage(state, url, this.startPos + this.contentLength, this.completedSize);
                } else {
                    if (debugEnabled)
                        Log.e(logTag, "pause:");
                    sendHandlerMessage(state, url, this.startPos + this.contentLength, this.completedSize);
                }
            } catch (Exception e) {
                // The exception is stored in the outer lastException, which the ERROR branch of
                // updateDownloadState uses to pick its message.
                state = DOWN_STATE_ERROR;
                lastException = e;
                Logger.warnToFile("down", this.url);
                Logger.warnToFile("down", e.toString());
                sendHandlerMessage(state, url, this.startPos + this.contentLength, this.completedSize);
                e.printStackTrace();
            } finally {
                // Stream, file and connection are closed in the order they wrap one another; a
                // failure while closing also replaces lastException.
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (fileAccess != null) {
                        fileAccess.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    lastException = e;
                    Log.e(logTag, "fail:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Only state and url travel in the message; the size parameters are used nowhere in this
     * method.
     */
    private void sendHandlerMessage(int state, String url, long startPos, long contentLength) {
        if (debugEnabled)
            Log.e(logTag, "sendHandler = " + state);
        Message message = new Message();
        message.what = state;
        message.obj = url;
        // The handler is recreated if missing, bound to the Looper of the calling thread.
        if (handler == null) {
            initHandler();
        }
        handler.sendMessage(message);
    }

    /**
     * Sets the pause flag on the mapped thread; the thread stops after its current buffer and then
     * reports DOWN_STATE_PAUSE. Unknown keys are only logged.
     */
    public void pause(String key) {
        if (debugEnabled) Log.e(logTag, "FAIL , do pause  ");
        if (threadMap != null && threadMap.containsKey(key)) {
            if (debugEnabled) Log.e(logTag, "PAUSE");
            DownloadThread thread = threadMap.get(key);
            thread.pauseTask();
        } else {
            if (threadMap == null) {
                if (debugEnabled) Log.e(logTag, "FAIL , threadMap == null");
            } else {
                if (debugEnabled) Log.e(logTag, "FAIL , threadMap == " + threadMap.size());
                Set<String> keySet = threadMap.keySet();
                if (debugEnabled) for (String existingKey : keySet) {
                    Log.e(logTag, "FAIL , s=" + existingKey);
                }
            }
        }
    }

    /**
     * Shared by all threads of this instance and never cleared, so after one failure a later error
     * without a new exception still shows the older message.
     */
    Exception lastException;

    /**
     * Callbacks run on the handler's thread with the same url and sizes that updateDownloadState
     * uses for the dialog, after the dialog views are updated.
     */
    public interface DownloadListener {
        void onProgress(String url, long totalSize, long completedSize);

        void onComplete(String url, long totalSize, long completedSize);

        void onFail(String url, long totalSize, long completedSize);
        void onPaused(String url, long totalSize, long completedSize);
    }

    /**
     * descText is read without a null check, so a progress dialog must have been built before any
     * message is handled.
     */
    private void updateDownloadState(int state, String url, long totalSize, long completedSize) {
        if (debugEnabled)
            Log.d(logTag, completedSize + "/" + totalSize + " - " + url);
        // A zero total becomes 1 so that the percentage never divides by zero, and listeners
        // receive 1 as well.
        if (totalSize == 0) {
            totalSize = 1;
        }
        String desc = (String) descText.getTag();
        if (desc == null) {
            desc = getFileName(url);
        }
        if (state == DownloadThread.DOWN_STATE_FINISHED) {
            String fileName = getFileName(url);
            // The finished .temp file is renamed to the plain file name, which is what download
            // and installApk look for next time.
            File file = new File(downloadDir, getTempFileName(url));
            if (file.exists()) {
                file.renameTo(new File(downloadDir, fileName));
            }
            if (stateText != null) {
                stateText.setText(R.string.complete);
            }
            // Only names ending in .apk are installed automatically, using the application context
            // because null is passed.
            if (fileName.endsWith(".apk")) {
                installApk(fileName, null, "notifyDown end");
            }
            if (descText != null) {
                descText.setText(descText.getContext().getString(R.string.down_complete, desc));
            }
        } else if (state == DownloadThread.DOWN_STATE_DOWNLOADING && progressBar != null) {
            // Completed bytes are scaled to a whole percent, so 5242880 of 10485760 bytes gives
            // 50.
            int progress = 0;
            if (totalSize != 0)
                progress = (int) ((completedSize * 100) / totalSize);
            if (debugEnabled) Log.e(logTag, completedSize + "/" + totalSize + "  %" + progress);
            progressBar.setProgress(progress);
            if (stateText != null) {
                stateText.setText(R.string.pauseDownload);
            }
            if (descText != null) {
                // Sizes are shown in MiB with three decimals, for example "app.apk:
                // 5.000M/10.000M".
                descText.setText(desc + ": " + formatSize(completedSize, "M") + "/" + formatSize(totalSize, "M"));
            }
        } else if (state == DownloadThread.DOWN_STATE_PAUSE) {
            if (stateText != null) {
                stateText.setText(R.string.goonDownload);
            }
        } else if (state == DownloadThread.DOWN_STATE_ERROR) {
            if (stateText != null) {
                stateText.setText(R.string.fail_goonDownload);
            }
            if (descText != null) {
                if (lastException == null) {
                    descText.setText(descText.getContext().getString(
                            R.string.down_fail, desc));
                } else {
                    // The exception text is searched for "Permission" so that storage-permission
                    // failures get the localized message instead of the raw exception.
                    if (lastException.toString().contains("Permission")) {
                        descText.setText(getResourceString(R.string.permission_no_write));
                    } else {
                        descText.setText(lastException.toString());
                    }
                }
            }
        }
        if (listeners != null) {
            for (DownloadListener l : listeners) {
                if (state == DownloadThread.DOWN_STATE_DOWNLOADING) {
                    l.onProgress(url, totalSize, completedSize);
                } else if (state == DownloadThread.DOWN_STATE_FINISHED) {
                    l.onComplete(url, totalSize, completedSize);
                } else if (state == DownloadThread.DOWN_STATE_ERROR) {
                    l.onFail(url, totalSize, completedSize);
                } else if (state == DownloadThread.DOWN_STATE_PAUSE) {
                    l.onPaused(url, totalSize, completedSize);
                }
            }
        }
    }

    /**
     * Converts bytes to MiB by dividing by 1024 twice and appends unit; 1572864 becomes "1.500M"
     * where the locale uses a dot.
     */
    private String formatSize(long l, String unit) {
        Double newSize;
        newSize = Double.valueOf(l) / 1024 / 1024;
        String sizeText = FormatUtils.formatNumber(newSize, "0.000") + unit;
        return sizeText;
    }

    /**
     * Resolves strings through the application context, so it works without an Activity.
     */
    public String getResourceString(int resId, Object... formatArgs) {
        return MyApplication.getInstance().getString(resId, formatArgs);
    }

}

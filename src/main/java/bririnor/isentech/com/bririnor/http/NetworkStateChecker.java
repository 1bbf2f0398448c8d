package bririnor.isentech.com.bririnor.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import bririnor.isentech.com.bririnor.MyApplication;

/**
 * 【检测网络是否可用】
 * 用ping命令检测网络
 */
public abstract class NetworkStateChecker {
    /**
     * Codes sit just below Integer.MAX_VALUE. Any other `what` falls to the default branch, which
     * reports success.
     */
    private final int msgInterrupted = Integer.MAX_VALUE - 1;
    private final int msgIoError = Integer.MAX_VALUE - 2;
    private final int msgSuccess = Integer.MAX_VALUE - 3;
    private final int msgFailure = Integer.MAX_VALUE - 4;
    private final int pingCount = 3;// ping的次数
    private final int packetSize = 3;// 数据包的大小
    private final int pingInterval = 1;// 每次ping之间的间隔
    private final String[] pingHosts = {"wap.baidu.com", "weibo.com", "www.qq.com"};// ping的主机
    private final String countOption = " -c " + pingCount + " ";
    private final String sizeOption = " -s " + packetSize + " ";
    private final String intervalOption = " -i " + pingInterval + " ";
    private boolean logEnabled = true;// 是否打印执行的过程

    /**
     * The ping starts as soon as the object is built, so the callbacks can fire without any
     * further call.
     */
    public NetworkStateChecker(Context c) {
        startPing(c);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case msgIoError:
                case msgInterrupted:
                case msgFailure:
                    // 网络不可用
                    onPingError();
                    break;
                case msgSuccess:
                    // 网络可用
                    onPingSuccess();
                    break;

                default:
                    onPingSuccess();
                    break;
            }
        }

        ;
    };

    public void onPingSuccess() {
    }

    /**
     * The default shows the disconnect toast. An override replaces it unless it calls super.
     */
    public void onPingError() {
        // 提醒用户，网络已断开
        MyApplication.getInstance().showNetworkDisconnectToast();
    }

    // 开启一个线程执行ping操作
    public void startPing(final Context c) {
        // The host is picked by uptime modulo 3. For example, 7 ms gives 7 % 3 = 1, the second
        // host.
        final String host = pingHosts[(int) (SystemClock.elapsedRealtime() % pingHosts.length)];
        // The options carry leading and trailing spaces. Runtime.exec(String) splits on
        // whitespace, so the doubled spaces do not become arguments.
        final String command = "ping" + countOption + intervalOption + sizeOption + host;
        new Thread() {
            @Override
            public void run() {
                Log.w("NetworkStateUtil", "ping : " + command);
                Process process = null;
                DataOutputStream dataOutputStream = null;
                BufferedReader successReader = null;
                BufferedReader errorReader = null;
                try {
                    process = Runtime.getRuntime().exec(command);
                    // 执行shell命令
                    dataOutputStream = new DataOutputStream(process.getOutputStream());
                    dataOutputStream.write(command.getBytes());
                    dataOutputStream.writeBytes("\n");
                    dataOutputStream.flush();
                    dataOutputStream.writeBytes("exit\n");
                    dataOutputStream.flush();
                    // This blocks until ping exits. With 3 pings 1 second apart, that is about 2
                    // seconds or more.
                    int status = process.waitFor();// 会阻塞等待执行结束返回值
                    successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    // With logging on, these reads consume the first line of each stream. The
                    // check below then sees the second stdout line.
                    if (logEnabled) {
                        Log.e("NetworkStateUtil", "status=" + status + ",successReader.readLine(): " + successReader.readLine());
                        Log.e("NetworkStateUtil", "status=" + status + ",errorReader.readLine(): " + errorReader.readLine());
                    }
                    // Only stdout decides the result; the exit status is not used. A null or empty
                    // line counts as failure.
                    if (TextUtils.isEmpty(successReader.readLine())) {
                        handler.sendEmptyMessage(msgFailure);
                    } else {
                        handler.sendEmptyMessage(msgSuccess);
                    }
                } catch (InterruptedException e) {
                    // Interruption and I/O errors are both reported as a failure.
                    handler.sendEmptyMessage(msgInterrupted);
                    e.printStackTrace();
                } catch (IOException e) {
                    handler.sendEmptyMessage(msgIoError);
                    e.printStackTrace();
                } finally {
                    try {
                        if (dataOutputStream != null)
                            dataOutputStream.close();
                        if (successReader != null)
                            successReader.close();
                        if (errorReader != null)
                            errorReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The process is destroyed even when closing a stream throws.
                    if (process != null)
                        process.destroy();
                }

            }
        }.start();

    }
}

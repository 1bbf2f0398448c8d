/*
 * Bridges one USB serial device to the app. openDriver opens the port at fixed line settings and
 * binds a SerialInputOutputManager to it, and writeData starts that manager on the shared thread
 * pool and queues commands. The manager's callbacks come back through ioListener, which posts each
 * received chunk or error to handler. handleMessage turns received text into a status code in
 * parseResponse and passes the code and text to every registered StatusListener. The singleton,
 * the io manager field and the authPending flag are shared by these paths, and the listener list
 * is static.
 */
package bririnor.isentech.com.bririnor.activity;

import android.os.Handler;
import android.os.Message;

import com.isentech.bririnor.routerads.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.ThreadPoolManager;
import bririnor.isentech.com.bririnor.util.Logger;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

public class UsbSerialManager {

    private final String tag = "UsbUtil";
    private final boolean debug = MyApplication.debugEnabled;


    /**
     * Null until createIoManager runs and null again after stopIoManager; writeData and openDriver
     * both branch on that null.
     */
    private SerialInputOutputManager serialIoManager;
    private static UsbSerialManager instance;
    /**
     * Message codes for handler: MSG_DATA carries a byte[] in msg.obj and MSG_ERROR carries an
     * Exception.
     */
    private final int MSG_DATA = 1;
    private final int MSG_ERROR = 11;
    private final int MSG_TIMEOUT = 12;

    /*************
     * const *
     *************/
    public final static int STATUS_OPEN = 3;
    public final static int STATUS_CLOSE = 4;
    public final static int STATUS_READ = 2;
    public final static int STATUS_VERSION = 5;
    public final static int STATUS_RESTORE = 6;
    public final static int STATUS_NO_AUTH = 7;
    public final static int STATUS_AUTH_OK = 8;
    public final static int STATUS_AUTH_ERROR = 9;
    public final static int STATUS_AUTH_PENDING = 10;
    public final static int STATUS_ILLEGAL_DATA = -1;
    public final static int STATUS_ILLEGAL_RESPONSE = -1;
    public final static int STATUS_START = 13;
    public final static int STATUS_UNKNOWN = 1;

    /**
     * Static, so one listener list is shared by the whole process and outlives any single caller;
     * it is created on the first addStatusListener.
     */
    private static ArrayList<StatusListener> listeners;

    /**
     * parseResponse reads this flag to tell a noauth reply during a pending authorization
     * (STATUS_NO_AUTH) from one outside it (STATUS_AUTH_ERROR). Every reply except openok, closeok
     * and empty text clears it.
     */
    private boolean authPending = false;

    private UsbSerialManager() {

    }

    /**
     * The handler field is built with the instance, so it binds to the Looper of the thread that
     * makes this first call, and that thread is where listeners later run.
     */
    public static UsbSerialManager getInstance() {
        if (instance == null) {
            synchronized (UsbSerialManager.class) {
                if (instance == null) {
                    instance = new UsbSerialManager();
                }
            }
        }
        return instance;
    }

    //###########################################################################
    //## Serial Operation ##
    //###########################################################################

    public void createIoManager(UsbSerialDriver driver) {

        // A null driver leaves the current io manager untouched.
        if (driver == null)
            return;

        if (debug) Logger.warn(tag, "Starting io manager ..");

        // This only builds the manager; it starts reading when writeData hands it to the thread
        // pool. A previous manager is overwritten without being stopped, so onDeviceStateChange
        // stops it before calling this.
        serialIoManager = new SerialInputOutputManager(driver, ioListener);

        Logger.verbose(tag, "threadCount = " + ThreadPoolManager.getInstance().getActiveThreadCount());
    }

    public void stopIoManager() {
        if (serialIoManager != null) {
            if (debug) Logger.info(tag, "Stopping io manager ..");
            // Stops the reader loop; clearing the field afterwards makes the next writeData or
            // openDriver build a new manager.
            serialIoManager.stop();
            serialIoManager = null;
        }
    }


    /**
     * Returns true when the manager is already running or the port opened now, and false for a
     * null driver or a failed open. The tag parameter only labels the log line; the field with the
     * same name is reached through UsbSerialManager.this.tag.
     */
    public boolean openDriver(UsbSerialDriver driver, String tag) {
        boolean result = false;
        if (debug) Logger.info(UsbSerialManager.this.tag, tag + " => openDriver ..");
        if (driver == null) {
            reportStatus(R.string.title_noDevices);
        } else {
            // Stored so that writeData can reopen the same driver later when no io manager exists.
            MyApplication.setCurrentDriver(driver);

            Logger.info(UsbSerialManager.this.tag, "  state = " + (serialIoManager == null ? "null" : serialIoManager.getState()));

            //1. opened ?
            if (serialIoManager != null && serialIoManager.getState() == SerialInputOutputManager.State.RUNNING) {
                result = true;
            }
            //2. don`t open yet ?
            else if (serialIoManager == null) {
                // After createIoManager the manager is non-null, so the recursive call takes another
                // branch and recurses no further.
                createIoManager(driver);
                result = openDriver(driver, "re -openDriver");
            }
            else {
                try {
                    driver.open();
                    // 115200 baud, 8 data bits, 1 stop bit, parity value 0.
                    driver.setParameters(115200, 8, 1, 0);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Listeners get the failure as STATUS_ILLEGAL_DATA, with the exception message
                    // appended to the text.
                    notifyListeners(STATUS_ILLEGAL_DATA, "设备打开失败:\n " + e.getMessage());
                    if (debug) Logger.error(UsbSerialManager.this.tag, "Error setting up device: " + e.getMessage());
                    try {
                        driver.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    result = false;
                }
                // Runs on success and on failure alike, replacing the io manager with a fresh one
                // bound to this driver.
                onDeviceStateChange(driver);
            }
        }
        return result;
    }

    public void onDeviceStateChange(UsbSerialDriver driver) {
        if (driver != null) {
            if (debug) Logger.info(UsbSerialManager.this.tag, "monDeviceStateChange ..");
            // Stopping first leaves only one manager bound to the driver; the new manager does not
            // run until writeData starts it.
            stopIoManager();
            createIoManager(driver);
        }
    }

    public void closeDriver(UsbSerialDriver driver) {
        if (debug) Logger.info(UsbSerialManager.this.tag, "closeDriver ..");
        // The reader loop is stopped before its port is closed.
        stopIoManager();
        if (driver != null) {
            try {
                driver.close();
            } catch (IOException e) {
                // Ignore.
                e.printStackTrace();
            }
        }
    }

    /**
     * Commands are ASCII text ended by CR LF. A reply that starts with g maps to STATUS_READ in
     * parseResponse.
     */
    public void sendGet() {
        writeData("g\r\n");
    }

    public void sendCheck() {
        writeData("check\r\n");
    }

    /**
     * Returns true only when the bytes were queued. With no io manager it tries to reopen the
     * stored driver and returns false, so this command is not sent on this call.
     */
    private boolean writeData(String data) {
        boolean result = false;
        byte[] command = null;
        try {
            // UTF-8 is always supported by Java, so the fallback to the platform default charset
            // is not expected to run.
            command = data.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            command = data.getBytes(); // default encode
        }
        if (serialIoManager != null) {
            if (debug) Logger.verbose(UsbSerialManager.this.tag, "setData:    mSerialIoManager.writeAsync :" + data);

            // A manager built by createIoManager is not running yet, so the first write submits it
            // to the thread pool and later writes reuse the running loop.
            if (serialIoManager.getState() != SerialInputOutputManager.State.RUNNING) {
                ThreadPoolManager.getInstance().execute(serialIoManager);
            }

            ThreadPoolManager.getInstance().getActiveThreadCount();

            // Only queues the bytes; the running loop writes them from its own thread.
            serialIoManager.writeAsync(command);
            result = true;
            return result;
        } else {
            // Uses the driver that openDriver last stored through
            // MyApplication.setCurrentDriver.
            openDriver(MyApplication.getCurrentDriver(), "setData:" + data);
        }
        return result;
    }

    /*****************************************************/
    /* Serial Event Listener */
    /*****************************************************/
    private final SerialInputOutputManager.Listener ioListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            if (debug) Logger.debug(tag, "Runner stopped: " + e.getMessage());
            Message msg = new Message();
            msg.what = MSG_ERROR;
            msg.obj = e;
            handler.sendMessage(msg);
        }

        @Override
        public void onNewData(byte[] data) {
            if (debug) Logger.debug(tag, "Runner onNewData: " + new String(data));
            Message msg = new Message();
            msg.obj = data;
            msg.what = MSG_DATA;
            handler.sendMessage(msg);
        }

    };


    /*****************************************************/
    /* Handler */
    /*****************************************************/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (debug) Logger.verbose(tag, "handleMessage: what=" + msg.what);

            super.handleMessage(msg);
            if (msg.what == MSG_DATA) {
                handleData(msg.obj);

            } else if (msg.what == MSG_ERROR) {
                String err = "null exception";
                // A null msg.obj keeps the fixed text. Otherwise the text is the localized
                // message, a newline, then the plain message; by default these two are equal, so
                // the text often repeats.
                Exception ex =  msg.obj == null ? null : (Exception)msg.obj;
                if (ex != null) {
                    err = ex.getLocalizedMessage() + "\n" + ex.getMessage();
                }
                notifyListeners(STATUS_ILLEGAL_DATA, err);
            } else if (msg.what == MSG_TIMEOUT) {
                // A timeout is reported only while an authorization is pending; once authok or
                // noauth arrives it is ignored.
                if (authPending) {
                    notifyListeners(STATUS_AUTH_PENDING, null);
                }
            }
        }
    };

    /**
     * 读取到数据
     */
    private void handleData(Object obj) {
        /**
         * 打开,关闭 设备返回 openok closeok
         */
        if (obj != null) {
            // Decoded with the platform default charset, not the UTF-8 used for sending. Each
            // chunk is classified on its own, so a reply split across two reads gives two
            // notifications.
            byte[] recv = (byte[]) obj;
            String rs = new String(recv);
            if (debug) Logger.verbose(UsbSerialManager.this.tag, "USB operation handle : " + rs);

            notifyListeners(parseResponse(rs), rs);
        }

    }

    /**
     * 协议类型
     */
    private int parseResponse(String response) {
        // Checks run in a fixed order and the first match wins: authok, noauth, openok and
        // closeok, then a first character of s or g, then ver and restore, then open or close
        // followed by CR LF. For example, "openok\r\n" returns STATUS_OPEN before the open test is
        // reached, "s1" returns STATUS_UNKNOWN, and "xyz" returns -1.
        int status = STATUS_UNKNOWN;

        // Null or empty text returns -1 and leaves authPending unchanged.
        if ((response == null) || (response.length() < 1)) {
            return STATUS_ILLEGAL_RESPONSE;
        }

        if (response.startsWith("authok")) { // auth success
            // Any reply to the authorization removes a queued timeout message.
            handler.removeMessages(MSG_TIMEOUT);
            status = STATUS_AUTH_OK;
            authPending = false;
            return status;
        }

        if (response.startsWith("noauth")) { // 无权限设备，需要重新授权..
            handler.removeMessages(MSG_TIMEOUT);
            if (authPending) {
                status = STATUS_NO_AUTH;
            } else {
                status = STATUS_AUTH_ERROR;
            }
            authPending = false;
            return status;
        }

        if (response.startsWith("openok")) {
            status = STATUS_OPEN;
            return status;
        }
        if (response.startsWith("closeok")) {
            status = STATUS_CLOSE;
            return status;
        }

        // Every remaining reply ends a pending authorization, so a later timeout is no longer
        // reported.
        authPending = false;

        // The length check above guarantees at least one character, so substring cannot throw
        // here.
        String standard = response.substring(0, 1);
        if (standard.equals("s")) {
            status = STATUS_UNKNOWN;
        } else if (standard.equals("g")) { // get
            status = STATUS_READ;
        } else if (response.startsWith("ver")) { // ver
            status =    STATUS_VERSION;
        } else if (response.startsWith("restore")) { // restore
            status = STATUS_RESTORE;
        } else {
            // Matches text that starts with open or close followed directly by CR LF.
            if (response.startsWith("open\r\n") || response.startsWith("close\r\n")) {
                status = STATUS_START;
            } else {
                status = STATUS_ILLEGAL_RESPONSE;
            }
        }

        return status;
    }

    /**
     * Does nothing when no listener is registered; otherwise each listener is called in
     * registration order on the calling thread.
     */
    private void notifyListeners(int code, String message) {
        if (listeners == null || listeners.size() == 0)
            return;

        for (StatusListener l : listeners) {
            l.onStatus(code, message);
        }
    }


    //############################################################
//## status event
//############################################################
    public interface StatusListener {
        void onStatus(int code, String message);
    }

    /**
     * Null listeners and listeners already registered are ignored, so each listener receives each
     * status once.
     */
    public static synchronized void addStatusListener(StatusListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<StatusListener>();
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Does nothing before the first addStatusListener, or for a listener that is not registered.
     */
    public static synchronized void removeStatusListener(StatusListener listener) {
        if (listeners == null)
            return;
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    //#############################################################
    private void reportStatus(int status) {
        // The argument is a string resource id shown as a toast, not one of the STATUS_ codes.
        MyApplication.getInstance().showToastResource(status);
    }

}

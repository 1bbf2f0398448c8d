/*
 * Holds process-wide app state and helpers: the static instance, the current USB serial driver,
 * the battery level and one reusable toast. onCreate must run before getInstance is used. It
 * installs the crash handler, registers a battery broadcast receiver, and turns on encryption and
 * uncaught-exception capture in the analytics agent. Every channel method reads the fixed text
 * routerads, so the app name, update address and channel checks each resolve to one fixed answer.
 * Server error codes are mapped to localized toast messages, with extractFileName shortening the
 * error text.
 */
package bririnor.isentech.com.bririnor;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.isentech.bririnor.routerads.R;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import bririnor.isentech.com.bririnor.activity.UsbSerialManager;
import bririnor.isentech.com.bririnor.http.ResultHttpClient;
import bririnor.isentech.com.bririnor.reciver.BatteryRecier;

public class MyApplication extends Application {
    /**
     * Set in onCreate; static callers get null until then.
     */
    private static MyApplication instance;
    private static UsbSerialDriver currentDriver;
    public Toast toast;
    public static boolean debugEnabled = false;
    /**
     * Static, so one value is shared even though its accessors are instance methods; it starts at
     * 0 until set.
     */
    private static int batteryLevel = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other setup steps, so getInstance returns this object from then on.
        instance = this;
        // 拦截程序崩溃信息
        CrashHandler.getInstance().init(this);
        registerBatteryReceiver();
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    public static UsbSerialDriver getCurrentDriver() {
        return currentDriver;
    }

    public static void setCurrentDriver(UsbSerialDriver driver) {
        // Passing null closes the stored driver through UsbSerialManager before clearing it. A
        // non-null driver replaces the stored one without closing the old one, and null with
        // nothing stored keeps it null.
        if(driver == null && MyApplication.currentDriver!=null){
            UsbSerialManager.getInstance().closeDriver(MyApplication.currentDriver);
            MyApplication.currentDriver = null;
        }else{
            MyApplication.currentDriver = driver;
        }
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void toggleLanguage(boolean updateBaseUrl) {
        Locale targetLocale;
        String language = getResources().getConfiguration().locale.getLanguage();
        // Swaps between only two languages: any language ending in zh becomes English, and every
        // other language becomes Chinese.
        if (language.endsWith("zh")) {
            targetLocale = new Locale("en");
        } else {
            targetLocale = new Locale("zh");
        }
        Log.d("app", "languageChange: =>" + targetLocale.getCountry());
        Configuration config = getResources().getConfiguration();
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // config is the live configuration object. It is changed in place and then applied with
        // the current display metrics, so resources resolve in the new locale.
        config.locale = targetLocale;
        resources.updateConfiguration(config, dm);
        // Runs after the locale update so that every open screen rebuilds in the new language.
        if (updateBaseUrl) {
            new ResultHttpClient().dispatchEmptyResult();
        }
    }

    public String getAppName() {
        // getChannel returns routerads, which matches none of the names below, so the result is
        // app_name.
        String channel = getInstance().getChannel();
        if (channel == null) {
            return getString(R.string.app_name);
        }
        if (channel.equalsIgnoreCase("zx")) {
            return getString(R.string.app_name2);
        } else if (channel.equalsIgnoreCase("wx")) {
            return getString(R.string.app_name_wx);
        } else if (channel.equalsIgnoreCase("dd")) {
            return getString(R.string.app_name_dd);
        } else if (channel.equalsIgnoreCase("qsb")) {
            return getString(R.string.app_name_qsb);
        } else if (channel.equalsIgnoreCase("rdlm")) {
            return getString(R.string.app_name_rdlm);
        } else if (channel.equalsIgnoreCase("wxb")) {
            return getString(R.string.app_name_wxb);
        } else if (channel.equalsIgnoreCase("ggst")) {
            return getString(R.string.app_name_ggst);
        } else if (channel.equalsIgnoreCase("ydk")) {
            return getString(R.string.app_name_ydk);
        } else if (channel.equalsIgnoreCase("ggsq")) {
            return getString(R.string.app_name_ggsq);
        } else if (channel.equalsIgnoreCase("ltb")) {
            return getString(R.string.app_name_ltb);
        }
        return getString(R.string.app_name);
    }

    /**
     * 按渠道返回升级地址
     */
    public String getUpdateUrl() {
        // With the channel fixed to routerads, neither the null check nor the common or zx test
        // passes, so the address in the last else branch is returned.
        String url = "http://s.updates.example/adv/app/update.do";
        String channel = "routerads";
        if (channel == null) {
            url = "http://s.updates.example/adv/app/update.do";
        } else {
            if (channel.equalsIgnoreCase("common")) {
                url = "http://s.updates.example/adv/app/update.do";
            } else if (channel.equalsIgnoreCase("zx")) {
                url = "http://s.updates.example/adv/app/proxyUpdate.do";
            } else {
                url = "http://nhs.updates.example/UpdateServer/update/app/proxyUpdate.do";
            }
        }
        return url;
    }

    public boolean isCommonChannel() {
        String channel = "routerads";
        // The fixed routerads value makes this check, and the two that follow, return false.
        return channel == null || channel.equalsIgnoreCase("common");
    }

    public boolean isDefaultChannel() {
        String channel = "routerads";
        return channel == null || channel.equalsIgnoreCase("common");
    }

    public boolean isCommonOrRdlmChannel() {
        String channel = "routerads";
        return channel == null || channel.equalsIgnoreCase("common") || channel.equalsIgnoreCase("rdlm");
    }

    public boolean isSpecialChannel() {
        String channel = "routerads";
        // Unlike the other names, zx is compared case-sensitively here; with routerads fixed, the
        // result is false.
        return channel == null ||
                channel.equalsIgnoreCase("common") ||
                channel.equals("zx") ||
                channel.equalsIgnoreCase("wxb") ||
                channel.equalsIgnoreCase("ggst") ||
                channel.equalsIgnoreCase("ydk") ||
                channel.equalsIgnoreCase("ltb");
    }

    public String getChannel() {
        String channel = "routerads";
        return channel;
    }

    public String getBuildTag() {
        String buildTag = "DoitAX_001";
        // A build tag of 0 is mapped to the literal text null; the fixed tag here is returned as
        // is.
        if ("0".equals(buildTag)) {
            return "null";
        }
        return buildTag;
    }

    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // soon after it is registered on the Application context.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(new BatteryRecier(), intentFilter);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void showToastResource(int resId) {
        displayToast(true, getString(resId), Toast.LENGTH_LONG);
    }

    public void showToast(String text) {
        displayToast(true, text, Toast.LENGTH_LONG);
    }

    /**
     * Cancels the previous toast first, so a new message replaces the old one instead of queuing
     * behind it.
     */
    private void displayToast(boolean immediate, String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    public void showNetworkDisconnectToast() {
        displayToast(false, getString(R.string.toast_disconnect_network), Toast.LENGTH_LONG);
    }

    public void showServerErrorToast(int code, String message, String what) {
        // Codes 400, 500, 99998 and any unlisted code pass code-dash-file text into their string.
        // 404 and 502 share one fixed message, and 0 shows fixed Chinese text saying the server
        // connection failed. Example: code 500 with message api/app/update.do gives the argument
        // 500-update.do.
        if (code == 0) {
            showToast("连接服务器失败");
        } else if (code == 400) {
            displayToast(false, getString(R.string.toast_disconnect_server_400, code + "-" + extractFileName(message)), Toast.LENGTH_LONG);
        } else if (code == 404) {
            displayToast(false, getString(R.string.toast_disconnect_server_502), Toast.LENGTH_LONG);
        } else if (code == 500) {
            displayToast(false, getString(R.string.toast_disconnect_server_500, code + "-" + extractFileName(message)), Toast.LENGTH_LONG);
        } else if (code == 502) {
            displayToast(false, getString(R.string.toast_disconnect_server_502), Toast.LENGTH_LONG);
        } else if (code == 99998) {
            displayToast(false, getString(R.string.toast_disconnect_server_10000, code + "-" + extractFileName(message)), Toast.LENGTH_LONG);
        } else {
            displayToast(false, getString(R.string.toast_disconnect_server, code + "-" + extractFileName(message)), Toast.LENGTH_LONG);
        }
    }

    public boolean isChineseLanguage() {
        // Uses the same ends-with zh test as toggleLanguage, so the two agree on which language
        // counts as Chinese.
        return getResources().getConfiguration().locale.getLanguage().endsWith("zh");
    }

    public static String extractFileName(String message) {
        String errmsg = "";
        // Null or empty input yields empty text, and a one-character message is returned
        // unchanged.
        if (!TextUtils.isEmpty(message)) {
            errmsg = message;
            if (message.length() > 1) {
                // lastIndexOf gives -1 when there is no slash, so the index becomes 0 and the
                // whole message is kept. With a slash, only the text after the last one remains:
                // a/b/c.txt gives c.txt, and a trailing slash gives empty text.
                int index = message.lastIndexOf("/") + 1;
                errmsg = message = message.substring(index > 0 ? index : 0);
                // Takes the whole string again, so the result equals the previous assignment.
                errmsg = message.substring(0, message.length());
            }
        }
        return errmsg;
    }
}

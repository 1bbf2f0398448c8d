/*
 * Gives one shared object that reads device identity from the Android build constants, the secure
 * settings and MacAddressUtils, using the application instance as context.
 */
package bririnor.isentech.com.bririnor.util;

import android.os.Build;
import android.provider.Settings;

import bririnor.isentech.com.bririnor.MyApplication;

public class DeviceInfo {
    private String tag = "DeviceUtils";

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call.
     */
    private static class InstanceHolder {
        private static DeviceInfo INSTANCE = new DeviceInfo();
    }

    public static DeviceInfo getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DeviceInfo() {
    }

    public String getDeviceId() {
        return MacAddressUtils.getMacId(MyApplication.getInstance());
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

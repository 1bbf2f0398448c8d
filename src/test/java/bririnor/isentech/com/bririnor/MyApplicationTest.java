/*
 * Covers three MyApplication behaviours that need no device. They are how a URL is cut to its last
 * path segment, how a USB-detach broadcast releases the static serial driver, and which app name
 * and build tag are reported.
 */
package bririnor.isentech.com.bririnor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.isentech.bririnor.routerads.R;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void extractFileNameKeepsWhatFollowsTheLastSlash() {
        assertEquals("list.do", MyApplication.extractFileName("http://host/api/list.do"));
        assertEquals("list.do", MyApplication.extractFileName("list.do"));
        // A trailing slash leaves nothing after it, giving "". A lone "/" comes back unchanged,
        // and null maps to "".
        assertEquals("", MyApplication.extractFileName("api/"));
        assertEquals("/", MyApplication.extractFileName("/"));
        assertEquals("", MyApplication.extractFileName(null));
    }

    @Test
    public void usbDetachClosesTheStoredDriver() {
        List<String> calls = new ArrayList<>();
        // The driver is a dynamic proxy that records each method name it receives and returns 0.
        // calls.add always returns true, so the ternary only supplies that return value.
        MyApplication.setCurrentDriver((UsbSerialDriver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { UsbSerialDriver.class }, (proxy, method, args) -> calls.add(method.getName()) ? 0 : 0));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The detach receiver runs on the main looper, so idling delivers the broadcast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The driver must receive exactly one call, close, and then be cleared from MyApplication.
        assertEquals(Arrays.asList("close"), calls);
        assertNull(MyApplication.getCurrentDriver());
    }

    @Test
    public void theFixedChannelFallsBackToTheAppName() {
        MyApplication app = MyApplication.getInstance();
        assertEquals(app.getString(R.string.app_name), app.getAppName());
        // With no channel configured, getAppName returns the app_name string and the build tag is
        // DoitAX_001.
        assertEquals("DoitAX_001", app.getBuildTag());
    }
}

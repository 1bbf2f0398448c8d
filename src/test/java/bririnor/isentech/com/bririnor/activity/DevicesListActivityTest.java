/*
 * Drives the device search screen against a local UDP peer on port 6688. With no device it shows
 * the no-devices title and the attach image. A refresh, a USB event or a language switch searches
 * again, and tapping a found address opens MainActivity with that address as the IP extra. Each
 * test builds the screen itself, and stop() tears down both the screen and any Device.
 */
package bririnor.isentech.com.bririnor.activity;

import static bririnor.isentech.com.bririnor.AppHarness.startDevice;
import static bririnor.isentech.com.bririnor.AppHarness.string;
import static bririnor.isentech.com.bririnor.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class DevicesListActivityTest {
    private Device device;
    private ActivityController<DevicesListActivity> controller;
    private DevicesListActivity activity;

    @After
    public void stop() {
        // Every test builds controller through start(), so teardown assumes it exists. device is
        // closed only in tests that started one.
        controller.pause().stop().destroy();
        if (device != null) {
            device.close();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(DevicesListActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the stand-in device, then the screen, and waits until the screen lists the device. */
    private void startAndFindDevice() throws Exception {
        device = startDevice();
        start();
        // Discovery over loopback yields a single entry, 127.0.0.1.
        waitUntil(() -> list().getCount() == 1);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private ListView list() {
        return activity.findViewById(R.id.lv);
    }

    @Test
    public void withoutDeviceShowsNoDevicesThenRefreshFindsIt() throws Exception {
        start();
        waitUntil(() -> title().equals(string(R.string.title_noDevices)));
        // While nothing is found, the attach image must have a drawable set.
        assertNotNull(((ImageView) activity.findViewById(R.id.attach_image)).getDrawable());

        device = startDevice();
        // The Device is started only after the first search has failed, so only the refresh can
        // find it.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> list().getCount() == 1);
        assertEquals("127.0.0.1", list().getItemAtPosition(0));
        assertEquals(string(R.string.title_addDevices), title());
    }

    @Test
    public void aPingReplyWithoutAnAddressListsNoDevice() throws Exception {
        // Binding 6688 on loopback first lets the test answer the screen's probe itself in place
        // of a Device.
        try (DatagramSocket answering = new DatagramSocket(6688, InetAddress.getLoopbackAddress())) {
            start();
            DatagramPacket ping = new DatagramPacket(new byte[64], 64);
            answering.receive(ping);
            // The reply holds only pingok and CRLF with no address, so the screen must still show
            // no devices.
            answering.send(new DatagramPacket("pingok\r\n".getBytes(), 8, ping.getSocketAddress()));
            waitUntil(() -> title().equals(string(R.string.title_noDevices)));
        }
        // Checked after the socket is closed: the reply added nothing to the list.
        assertEquals(0, list().getCount());
    }

    @Test
    public void tappingTheFoundDeviceOpensTheMainScreenForIt() throws Exception {
        startAndFindDevice();

        // No row view is passed, so the click is dispatched by position 0 alone.
        list().performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The tapped address travels to MainActivity under the extra key "IP".
        assertEquals("127.0.0.1", next.getStringExtra("IP"));
    }

    @Test
    public void usbEventSearchesAgain() throws Exception {
        startAndFindDevice();

        // The Device is closed before the broadcast, so the search that the event triggers finds
        // nothing and empties the list.
        device.close();
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitUntil(() -> list().getCount() == 0);
        assertEquals(string(R.string.title_noDevices), title());
    }

    @Test
    public void languageMenuRebuildsTheScreenInTheOtherLanguage() throws Exception {
        startAndFindDevice();

        shadowOf(activity).clickMenuItem(R.id.action_switch_language);
        // Switching language rebuilds the screen, which searches again. Waiting for one row again
        // covers the rebuilt list.
        waitUntil(() -> list().getCount() == 1);
        // The title now comes from the Chinese resources.
        assertEquals("设备", title());
    }
}

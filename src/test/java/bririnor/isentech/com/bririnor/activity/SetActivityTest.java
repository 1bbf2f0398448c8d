/*
 * Covers the settings screens. These are the summary of top character, version and Wi-Fi password,
 * the six-tap build-tag toast, choosing a top character, the minimum password length and the
 * language switch. Choices are checked where MainActivity uses them, against a Device on port
 * 6688.
 */
package bririnor.isentech.com.bririnor.activity;

import static bririnor.isentech.com.bririnor.AppHarness.startDevice;
import static bririnor.isentech.com.bririnor.AppHarness.string;
import static bririnor.isentech.com.bririnor.AppHarness.toast;
import static bririnor.isentech.com.bririnor.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bririnor.isentech.com.bririnor.network.DeviceClient;
import bririnor.isentech.com.bririnor.util.PrefsUtils;
import bririnor.isentech.com.bririnor.weight.AdEditText;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private Device device;

    @After
    public void stopDevice() {
        if (device != null) {
            device.close();
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the main screen for the stand-in device, once it has read it (and taken its password). */
    private MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("IP", "127.0.0.1")).setup().get();
        // openMain waits until the stored password reads 12345678, the value the Device reports.
        waitUntil(() -> PrefsUtils.getWifiPass(main, "").equals("12345678"));
        return main;
    }

    @Test
    public void showsTheSettingsAndSixTitleTapsShowTheAppNameAndBuildTag() {
        SetActivity settings = Robolectric.setupActivity(SetActivity.class);
        // Defaults before anything is chosen are the dot with its name, version V1.0 and password
        // 12345678.
        assertEquals("." + string(R.string.char_point), text(settings, R.id.set_topChar));
        assertEquals("V1.0", text(settings, R.id.set_version));
        assertEquals("12345678", text(settings, R.id.set_wifipass));

        // Six taps on the title bring up the app name and build tag in a toast.
        for (int i = 0; i < 6; i++) {
            settings.findViewById(R.id.title).performClick();
        }
        assertEquals(string(R.string.app_name) + ": DoitAX_001", toast());
    }

    @Test
    public void theChosenTopCharacterIsStoredMarkedAndHeadsTheMainScreensRows() throws Exception {
        TopCharSetActivity chooser = Robolectric.setupActivity(TopCharSetActivity.class);
        ListView list = chooser.findViewById(R.id.lv);
        // Position 4 of the chooser is #, and the click stores it at once.
        list.performItemClick(null, 4, 4);
        assertEquals("#", PrefsUtils.getTopChar(chooser, null));
        // The check mark is read from child views, so the test waits until the list has laid out
        // past row 4.
        waitUntil(() -> list.getChildCount() > 4);
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.choose).getVisibility());
        // Only the chosen row shows its mark, and the others stay gone.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.choose).getVisibility());

        device = startDevice();
        MainActivity main = openMain();
        LinearLayout rows = main.findViewById(R.id.container);
        // The chosen # now heads the first row of the main screen as #1.
        assertEquals("#1", ((AdEditText) rows.getChildAt(0)).getHeadText());
    }

    @Test
    public void aWifiPasswordUnderEightCharactersIsRefusedAndALongerOneIsUsedInTheNextSave() throws Exception {
        SetWiFiPass setter = Robolectric.setupActivity(SetWiFiPass.class);
        EditText input = setter.findViewById(R.id.et_wifipass);
        // Seven characters is one short of eight, so the screen toasts wifipass_min and stores
        // nothing.
        input.setText("1234567");
        setter.findViewById(R.id.wifipass_save).performClick();
        assertEquals(string(R.string.wifipass_min), toast());
        assertEquals(null, PrefsUtils.getWifiPass(setter, null));

        input.setText("abcdefgh");
        setter.findViewById(R.id.wifipass_save).performClick();
        assertEquals(string(R.string.save_wifipass_success), toast());

        device = startDevice();
        MainActivity main = openMain();
        // Saving must write the newly set password, abcdefgh, on the device's first entry line.
        main.findViewById(R.id.save).performClick();
        waitUntil(() -> string(R.string.save_success).equals(toast()));
        assertTrue(new DeviceClient("127.0.0.1").getInfo().contains("001.1||abcdefgh\r\n"));
    }

    @Test
    public void theLanguageSwitchRebuildsEveryOpenScreen() throws Exception {
        device = startDevice();
        DevicesListActivity devices = Robolectric.setupActivity(DevicesListActivity.class);
        // The list screen must have found the Device before the switch, so its title has a known
        // text to change.
        waitUntil(() -> text(devices, R.id.title).equals(string(R.string.title_addDevices)));
        SetActivity settings = Robolectric.setupActivity(SetActivity.class);

        settings.findViewById(R.id.set_change_language).performClick();
        // Switching from settings rebuilds the list screen too, whose title becomes Chinese, as
        // does the settings title.
        waitUntil(() -> text(devices, R.id.title).equals("设备"));
        assertEquals("设置", text(settings, R.id.title));
    }
}

/*
 * Exercises the main editing screen against a Device on port 6688. It covers reading the saved
 * rows, password and switch state, and adding, removing and renumbering rows. It also covers the
 * top-character and sort toggles, saving to the device and once to an AdPlatform on port 8089, and
 * opening and closing the device. The rest covers loading and saving templates, USB events and
 * entry parsing. Every test starts a fresh Device and empties the history table, and open() uses
 * the stored Wi-Fi password as the sign that the first read has finished.
 */
package bririnor.isentech.com.bririnor.activity;

import static bririnor.isentech.com.bririnor.AppHarness.startDevice;
import static bririnor.isentech.com.bririnor.AppHarness.string;
import static bririnor.isentech.com.bririnor.AppHarness.toast;
import static bririnor.isentech.com.bririnor.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import com.j256.ormlite.table.TableUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bririnor.isentech.com.bririnor.database.HistoryRepository;
import bririnor.isentech.com.bririnor.entry.DbHistoryEntry;
import bririnor.isentech.com.bririnor.network.DeviceClient;
import bririnor.isentech.com.bririnor.util.PrefsUtils;
import bririnor.isentech.com.bririnor.weight.AdEditText;
import standin.AdPlatform;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Device device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        device = startDevice();
        // Clearing the table keeps drafts and templates from earlier tests out of history counts
        // and out of queryHistory().get(0).
        TableUtils.clearTable(HistoryRepository.getInstance().getDao().getConnectionSource(), DbHistoryEntry.class);
    }

    @After
    public void stop() {
        if (controller != null) {
            // Guarded because a test can fail before it builds the screen. The Device is always
            // closed.
            controller.pause().stop().destroy();
        }
        device.close();
    }

    /** Opens the main screen for the stand-in device and waits until it has read the device. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("IP", "127.0.0.1")).setup();
        activity = controller.get();
        // The password is stored from the device's reply, so its presence marks the first read as
        // parsed.
        waitUntil(() -> PrefsUtils.getWifiPass(activity, null) != null);
    }

    private LinearLayout rows() {
        return activity.findViewById(R.id.container);
    }

    private AdEditText row(int index) {
        return (AdEditText) rows().getChildAt(index);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            // Each row is written as head|text. For example, ".1|abc" is the first row under the
            // default dot.
            texts.add(row(i).getHeadText() + "|" + row(i).getText());
        }
        return texts;
    }

    private int icon(int id) {
        // Compares drawables by the resource id that Robolectric records when the drawable is
        // created.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) throws Exception {
        // Each click first waits 250 ms, so two clicks in a row are never delivered within 250 ms
        // of each other.
        Thread.sleep(250);
        activity.findViewById(id).performClick();
    }

    private void titleMenu(int item) {
        // titleMenu is a private field, so it is read by reflection. Items are triggered by id: 0
        // opens the template list and 1 opens the save-as-template dialog.
        ReflectionHelpers.<PopupMenu>getField(activity, "titleMenu").getMenu().performIdentifierAction(item, 0);
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void readsTheSavedEntriesAndTheSwitchStateFromTheDevice() throws Exception {
        DeviceClient client = new DeviceClient("127.0.0.1");
        // Writes a device state of six lines, three flagged 1 and three flagged 0, each ending in
        // ||pw123456. open() later must read this state back.
        client.sendCommand("s\r\n001#1abc||pw123456\r\n011#2def||pw123456\r\n021#3||pw123456\r\n030||pw123456\r\n"
                + "040||pw123456\r\n050||pw123456\r\n");
        // Switches the device on before the screen opens, so the switch icon must come up as on.
        client.open();
        // The stored top character is set to # before opening, and the final check confirms it is
        // still # after the read.
        PrefsUtils.setTopChar(RuntimeEnvironment.getApplication(), "#");
        open();

        // Only two rows come back, with heads #1 and #2 and texts abc and def.
        assertEquals(Arrays.asList("#1|abc", "#2|def"), texts());
        assertEquals(R.drawable.sub_top, icon(R.id.sub_img_one));
        assertEquals(R.drawable.sub_sort, icon(R.id.sub_img_two));
        assertEquals(R.drawable.sub_switch_on, icon(R.id.sub_img_three));
        // The password after || is stored locally as the Wi-Fi password.
        assertEquals("pw123456", PrefsUtils.getWifiPass(activity, null));
        assertEquals("#", PrefsUtils.getTopChar(activity, null));
    }

    @Test
    public void typingAddsRowsUpToSixAndTheTogglesChangeEveryHead() throws Exception {
        open();
        for (int i = 0; i < 6; i++) {
            row(i).setText("ad" + i);
            // Filling row i adds one empty row below it until there are six. Row 0 gives 2 rows,
            // row 4 gives 6, and row 5 stays at 6.
            assertEquals(Math.min(i + 2, 6), rows().getChildCount());
        }
        row(2).setText("");
        // Idling for a second lets any delayed work from the text change run before the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect rect = new Rect();
        row(2).getGlobalVisibleRect(rect);
        // An ACTION_UP 10 px inside the right edge, at mid height, removes the emptied row 2. The
        // remaining rows renumber .1 to .5.
        row(2).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rect.right - 10, rect.centerY(), 0));
        assertEquals(Arrays.asList(".1|ad0", ".2|ad1", ".3|ad3", ".4|ad4", ".5|ad5"), texts());

        click(R.id.sub_one);
        // Turning the top character off drops the dot, so ".1" becomes "1".
        assertEquals("1|ad0", texts().get(0));
        assertEquals(R.drawable.sub_top_close, icon(R.id.sub_img_one));
        click(R.id.sub_two);
        // Turning sort off as well leaves the head empty.
        assertEquals("|ad0", texts().get(0));
        assertEquals(R.drawable.sub_sort_close, icon(R.id.sub_img_two));
    }

    @Test
    public void saveSendsTheRowsToTheDeviceAndOnceToTheAdPlatform() throws Exception {
        AdPlatform platform = new AdPlatform(8089);
        try {
            open();
            row(0).setText("abc");
            row(1).setText("d&e f");
            click(R.id.save);
            // Both the toast and a recorded post time are awaited, because the device write and
            // the platform post finish separately.
            waitUntil(() -> string(R.string.save_success).equals(toast()) && PrefsUtils.getContentLastPost() > 0);
            assertEquals(1, platform.contents.size());
            // The platform receives the rows joined by commas after a colon, with & and the space
            // kept as typed.
            assertTrue(platform.contents.get(0), platform.contents.get(0).endsWith(":abc,d&e f"));
            String saved = new DeviceClient("127.0.0.1").getInfo();
            // The device now holds .1abc and .2d&e f, the empty third row as .3, and 030 for the
            // next slot. The filled lines carry the device's password 12345678.
            assertTrue(saved, saved.contains("\r\n001.1abc||12345678\r\n011.2d&e f||12345678\r\n021.3||12345678\r\n030\r\n"));

            // A second save with unchanged rows is still confirmed but posts nothing new.
            click(R.id.save);
            waitUntil(() -> string(R.string.save_success).equals(toast()));
            assertEquals(1, platform.contents.size());
        } finally {
            platform.stop();
        }
    }

    @Test
    public void theSwitchOpensAndClosesTheDevice() throws Exception {
        open();
        click(R.id.sub_three);
        // The Device starts closed, so the first tap opens it, and isIdle confirms this from the
        // device side.
        waitUntil(() -> icon(R.id.sub_img_three) == R.drawable.sub_switch_on);
        assertEquals(string(R.string.action_open_suc), toast());
        assertTrue(new DeviceClient("127.0.0.1").isIdle());

        click(R.id.sub_three);
        waitUntil(() -> icon(R.id.sub_img_three) == R.drawable.sub_switch_off);
        assertEquals(string(R.string.action_close_suc), toast());

        // With the app's UDP port taken, opening fails; the next tap tries to open again.
        try (DatagramSocket busy = new DatagramSocket(10000)) {
            click(R.id.sub_three);
            // With port 10000 held, opening fails. The next tap therefore tries to open again
            // rather than close.
            waitUntil(() -> string(R.string.action_open_fail).equals(toast()));
        }
        click(R.id.sub_three);
        waitUntil(() -> icon(R.id.sub_img_three) == R.drawable.sub_switch_on);
        assertEquals(string(R.string.action_open_suc), toast());
    }

    @Test
    public void whenAuthenticationFailsTheScreenCloses() throws Exception {
        // Holding port 10000 makes the first authentication fail, so the screen finishes itself
        // and shows auth_fail.
        try (DatagramSocket busy = new DatagramSocket(10000)) {
            controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("IP", "127.0.0.1")).setup();
            activity = controller.get();
            waitUntil(() -> activity.isFinishing());
        }
        assertEquals(string(R.string.auth_fail), toast());
    }

    @Test
    public void wifiPreviewListsTheRowsWithTheirHeadsInPinyinOrder() throws Exception {
        open();
        row(0).setText("b");
        row(1).setText("a");
        click(R.id.sub_two);
        // With sort off, sub_four starts WifiScanActivity, which is then built from that intent.
        click(R.id.sub_four);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(WifiScanActivity.class, preview).setup().get().findViewById(R.id.lv);
        // Heads are the bare dot, and the empty row sorts first: ".", ".a", ".b".
        assertEquals(Arrays.asList(".", ".a", ".b"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));

        row(0).setText("");
        row(1).setText("");
        click(R.id.sub_one);
        click(R.id.sub_four);
        // With no text and the top character off, the preview shows the no_ad_content snackbar,
        // which is looked up in the decor view.
        waitUntil(() -> activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView snackbar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(string(R.string.no_ad_content), snackbar.getText().toString());
    }

    @Test
    public void saveAsTemplateNeedsANameOfTwoCharacters() throws Exception {
        open();
        row(0).setText("abc");
        // A one-character name is refused with a toast and the dialog stays, so the same input and
        // confirm views are reused below.
        titleMenu(1);
        ((EditText) dialogView(R.id.input)).setText("a");
        dialogView(R.id.confirm).performClick();
        assertEquals(string(R.string.null_model_name), toast());

        ((EditText) dialogView(R.id.input)).setText("my ads");
        dialogView(R.id.confirm).performClick();
        assertEquals(string(R.string.save_his_suc), toast());
        // History was emptied in start(), so the new template is entry 0.
        DbHistoryEntry saved = HistoryRepository.getInstance().queryHistory().get(0);
        assertEquals("my ads", saved.getTitle());
        assertEquals("abc", saved.getContent());
    }

    @Test
    public void aChosenTemplateIsAppendedOrReplacesTheRowsAfterTheConfirm() throws Exception {
        DbHistoryEntry template = new DbHistoryEntry();
        template.setTitle("mine");
        template.setContent("x,y");
        // Inserted with type 10, the template shows up as group 0, "mine", in ExampleActivity.
        template.setType(10);
        HistoryRepository.getInstance().insert(template);
        open();
        row(0).setText("abc");

        titleMenu(0);
        ActivityController<ExampleActivity> examples = Robolectric.buildActivity(ExampleActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ExpandableListView list = examples.get().findViewById(R.id.lv);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("mine", list.getExpandableListAdapter().getGroup(0));
        // Clicking child 0 sets the template as ExampleActivity's result. That result is then
        // returned to MainActivity for its own pending request.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chosen = shadowOf(examples.get()).getResultIntent();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
        // Append mode keeps abc and adds x and y as .2 and .3.
        assertEquals(Arrays.asList(".1|abc", ".2|x", ".3|y"), texts());

        PrefsUtils.setReplaceModel(activity, true);
        // In replace mode the result waits for confirmation, so the rows stay at three until yes
        // is pressed. After that only x and y remain.
        shadowOf(activity).receiveResult(new Intent(activity, ExampleActivity.class), Activity.RESULT_OK, chosen);
        assertEquals(3, rows().getChildCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(Arrays.asList(".1|x", ".2|y"), texts());
    }

    @Test
    public void usbDetachClosesTheScreenAndAttachKeepsOneDraft() throws Exception {
        open();
        row(0).setText("abc");
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // An attach with unsaved rows stores them as a draft and shows a toast. The second attach
        // must not add another draft.
        waitUntil(() -> string(R.string.auto_save_to_draft).equals(toast()));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // An already-true condition just idles the looper once, so the second broadcast is
        // handled.
        waitUntil(() -> true);
        assertEquals(1, HistoryRepository.getInstance().queryHistory().size());
        assertEquals(string(R.string.laest_unsave), HistoryRepository.getInstance().queryHistory().get(0).getTitle());

        // A detach closes the screen and shows the usb_detached toast.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitUntil(() -> activity.isFinishing());
        assertEquals(string(R.string.usb_detached), toast());
    }

    @Test
    public void parseEntriesStripsPrefixAndNumbersOnlyWhileEveryLineHasThem() throws Exception {
        open();
        // All six lines have a dot head followed by a number, so both are stripped and only the
        // texts remain. key1 after || is stored, and sort stays on.
        assertEquals(Arrays.asList("a1", "b2", "c3", "d4", "e5", "f6"), activity.parseEntries("gok\r\n001.1a1||key1\r\n"
                + "011.2b2||key1\r\n021.3c3||key1\r\n031.4d4||key1\r\n041.5e5||key1\r\n051.6f6||key1\r\n"));
        assertEquals("key1", PrefsUtils.getWifiPass(activity, null));
        assertEquals(R.drawable.sub_sort, icon(R.id.sub_img_two));

        // Recreating the screen gives the second parse a fresh state.
        controller.recreate();
        activity = controller.get();
        // Only the first line has a number after #, so numbers are not stripped: 1aa keeps its 1
        // and bb has none. The top character reads on and sort reads off.
        assertEquals(Arrays.asList("1aa", "bb"), activity.parseEntries("gok\r\n001#1aa||k\r\n011#bb||k\r\n"));
        assertEquals(R.drawable.sub_top, icon(R.id.sub_img_one));
        assertEquals(R.drawable.sub_sort_close, icon(R.id.sub_img_two));
    }

    @Test
    public void moreThanSixEntriesAreCutToSixWithAToast() throws Exception {
        open();
        // Seven entries exceed the six-row limit. The seventh is dropped, row 6 reads .6|6, and
        // count_outOfSize is toasted.
        activity.appendEntries(new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7")));
        assertEquals(6, rows().getChildCount());
        assertEquals(".6|6", texts().get(5));
        assertEquals(string(R.string.count_outOfSize), toast());
    }
}

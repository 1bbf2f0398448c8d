/*
 * Edits up to six single-line entries, each drawn with a head text made of an optional separator
 * and an optional row number, and sends them to a device reached through the "IP" extra of the
 * launching intent. Creation starts background tasks that authenticate, ask whether the device is
 * idle and read its stored content. Each task posts its result to messageHandler under a numeric
 * what code, and the handler updates the switch icon, fills the rows or closes the screen. Row
 * listeners share the emptyInput, backspacePending and replacing flags to add a row as typing
 * reaches the last one and to remove a row on backspace in an empty field. USB attach, detach and
 * serial status callbacks run alongside, and saving builds a six-record text frame while named and
 * draft copies go to HistoryRepository.
 */
package bririnor.isentech.com.bririnor.activity;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.config.Constants;
import bririnor.isentech.com.bririnor.database.HistoryRepository;
import bririnor.isentech.com.bririnor.entry.DbHistoryEntry;
import bririnor.isentech.com.bririnor.http.CheckVersionHttp;
import bririnor.isentech.com.bririnor.http.PushUserContentHttp;
import bririnor.isentech.com.bririnor.network.DeviceClient;
import bririnor.isentech.com.bririnor.network.DeviceController;
import bririnor.isentech.com.bririnor.reciver.UsbReciver;
import bririnor.isentech.com.bririnor.util.CommonUtils;
import bririnor.isentech.com.bririnor.util.PrefsUtils;
import bririnor.isentech.com.bririnor.util.StringListSorter;
import bririnor.isentech.com.bririnor.weight.AdEditText;

/**
 * Rows live as AdEditText children of container. Each row's tag equals its child position, because
 * rows are only appended at the end and only trimmed from the tail by replaceAll.
 */
public class MainActivity extends BaseAdActivity implements View.OnClickListener, UsbSerialManager.StatusListener, UsbReciver.UsbListener{
    private LinearLayout container;
    private View subOneView, subTwoView, subThreeView, subFourView;
    private ImageView subOneImage, subTwoImage, subThreeImage;
    private TextView saveView;
    private AlertDialog saveDialog;
    private PopupMenu titleMenu;
    /**
     * Request code used by the title menu to open ExampleActivity; onActivityResult acts only on
     * results carrying this code.
     */
    private final int requestCode = 1001;
    /**
     * maxEntries caps the row count at six in every add path and in replaceAll.
     */
    private final int maxEntries = 6, initialRows = 1;
    private String separator = ".", deviceIp;
    /**
     * prefixEnabled puts the separator in front of each head text and numbered appends the row
     * number. switchOn mirrors the device's open state and picks the open or close command in
     * toggleConnection.
     */
    private boolean prefixEnabled = true, switchOn = false, numbered = true;
    /**
     * Time of the last debounced tap, compared in isClickAllowed.
     */
    private long lastClickTime = 0;

    private DeviceController device;
    private boolean connected;
    /**
     * emptyInput and backspacePending pass state from the focus listener and text watcher to the
     * key listener; replacing stops the text watcher from appending rows while replaceAll calls
     * setText; firstResume makes the next onResume reload the driver; deviceInfoReceived stops the
     * sendCheck loop in onStatus; draftSaved limits the automatic draft on USB attach.
     */
    private boolean deviceInfoReceived = false, replacing = false, firstResume = false,
                    emptyInput = false, backspacePending = false, draftSaved = false;
    /**
     * Fallback for the stored Wi-Fi password, which saveData appends to every record.
     */
    public static String defaultPassword = "12345678";
    private String password = defaultPassword;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the save task, both on the main thread;
     * while true, saveData sends nothing.
     */
    private volatile boolean saving = false;

    @Override
    protected void onLanguageChanged() {
        super.onLanguageChanged();
        setupLayout();
        loadDriver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取出传入的IP
        Intent intent = getIntent();
        if (intent != null) {
            deviceIp = intent.getStringExtra("IP");
            device = new DeviceClient(deviceIp);
            // On API 11 and later, AsyncTask.execute runs these three tasks one at a time in
            // order: authenticate, idle check, then info read. Each onPostExecute runs on the main
            // thread and forwards the result to messageHandler.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Written on the background thread; the handler reads the result from the
                    // message bundle, not from this field.
                    connected = device.authenticate();
                    return connected;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    Message message = new Message();
                    // Code 2 makes the handler close the screen when authentication fails.
                    message.what = 2;
                    Bundle b = new Bundle();
                    b.putBoolean(resultKey, result);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }.execute();

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return device.isIdle();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    Message message = new Message();
                    // Code 9 only ever turns switchOn on; a false result leaves it as it was.
                    message.what = 9;
                    Bundle b = new Bundle();
                    b.putBoolean(resultKey, result);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }.execute();

            //读取设备信息
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return device.getInfo();
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Message message = new Message();
                    // Code 4 carries the raw reply string; a null reply turns the switch icon off.
                    message.what = 4;
                    Bundle b = new Bundle();
                    b.putString(resultKey, result);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }.execute();
        } else {
            showToastRes(R.string.device_not_found);
        }

        // setupLayout sets firstResume, so the onResume that follows calls loadDriver again.
        setupLayout();
        loadDriver();

        // 检查版本号
        if (MyApplication.getInstance().isSpecialChannel()) {
            new CheckVersionHttp(this).checkVersion(false,this);
        }
    }

    private void setupLayout() {
        // Both head-text toggles go back on, and saveDialog is dropped so showSaveDialog builds a
        // new dialog on the new layout.
        prefixEnabled = true;
        numbered = true;
        saveDialog = null;
        setContentView(R.layout.activity_main);
        // Separator comes from preferences, with "." when none is stored.
        separator = PrefsUtils.getTopChar(this, ".");

        initToolbar(MyApplication.getInstance().getAppName());
        bindViews();
        firstResume = true;
        setupTitleMenu();
    }

    public void setupTitleMenu() {//titlemenu点击事件
        // The menu is anchored to the left title view and shown from onClick; item 0 opens the
        // template list for a result and item 1 opens the save dialog.
        titleMenu = new PopupMenu(this, findViewById(R.id.title_left));
        Menu menu = titleMenu.getMenu();
        menu.add(0, 0, 0, getString(R.string.model_read));
        menu.add(0, 1, 1, getString(R.string.model_save));
        titleMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    ExampleActivity.start(MainActivity.this, requestCode);
                }else if (item.getItemId() == 1) {
                    showSaveDialog();
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are added on each resume; the USB listener is removed in onDestroy.
        UsbReciver.addListener(this);
        UsbSerialManager.addStatusListener(this);
        if (firstResume) {
            loadDriver();
        }
        // Redraws the switch icon from switchOn, which the handler may have changed while paused.
        updateSubThreeImage(switchOn);
        firstResume = false;
        // Re-reading the separator and password picks up changes made on the settings screen
        // before saveData uses them.
        setSeparator(PrefsUtils.getTopChar(MainActivity.this, "."));
        password = PrefsUtils.getWifiPass(this, defaultPassword);
    }

    public void setSeparator(String sep) {
        // Head texts are redrawn only when the separator actually changed and the prefix is shown;
        // otherwise the new value is just stored for later rows.
        if (!separator.equals(sep) && prefixEnabled) {
            separator = sep;
            refreshHeadTexts(false);
        } else {
            separator = sep;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the stored USB driver to UsbSerialManager as the screen leaves the foreground.
        UsbSerialManager.getInstance().onDeviceStateChange(MyApplication.getCurrentDriver());
    }

    private void bindViews() {
        subOneView = findViewById(R.id.sub_one);
        subTwoView = findViewById(R.id.sub_two);
        subThreeView = findViewById(R.id.sub_three);
        subFourView = findViewById(R.id.sub_four);

        saveView = findViewById(R.id.save);

        subOneImage = findViewById(R.id.sub_img_one);
        subTwoImage = findViewById(R.id.sub_img_two);
        subThreeImage = findViewById(R.id.sub_img_three);

        subOneView.setOnClickListener(this);
        subFourView.setOnClickListener(this);
        subTwoView.setOnClickListener(this);
        subThreeView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        // Creates the first blank row, so the container holds at least one row after layout.
        bindContainer();
    }

    private void bindContainer() {
        container = findViewById(R.id.container);
        addEditText("initContainer");
    }

    /**
     * Head text is the separator when prefixEnabled, followed by the 1-based row number when
     * numbered; from ten rows the number is zero-padded to two digits. Example with separator ".",
     * both flags on, total 6 and index 2 gives ".3"; with both flags off it is "".
     */
    private String buildHeadText(int total, int index) {
        return (prefixEnabled ? separator : "")
                + (! numbered ? "" :
                (total < 10 ? String.valueOf(index + 1) : ((index + 1) < 10 ? "0" : "") + String.valueOf(index + 1)));
    }

    private AdEditText adjustPadding(AdEditText editText) {
        // Only when Build.DEVICE matches this model string, ignoring case, the row gets 10dp top
        // and bottom padding; other devices keep the default.
        if (Build.DEVICE.equalsIgnoreCase("NX511J")) {
            int padding = CommonUtils.dpToPx(this, 10);
            editText.setPadding(0, padding, 0, padding);
        }
        return editText;
    }

    /**
     * index becomes the row's tag and its head-text position, while count is the total used for
     * number padding.
     */
    private AdEditText createEditText(int index, String defaultText, int count, String title) {
        AdEditText adEditText = new AdEditText(this);
        adEditText.setTextSize(16);
        adEditText.setHeight(CommonUtils.dpToPx(this, 50));
        adEditText.setWidth(500);
        adEditText.setGravity(Gravity.CENTER_VERTICAL);
        AdEditText editText = adjustPadding(adEditText);
        editText.setHeadText(buildHeadText(count, index));
        editText.setText(defaultText);
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.text_gray_hint));
        editText.setHint(R.string.adContent_hint);
        editText.setSingleLine();
        editText.setTextColor(ContextCompat.getColor(this, R.color.text_black_h3));
        // Listeners read this tag to find the row's position, so it must match the child index.
        editText.setTag(index);
        editText.setOnFocusChangeListener(focusListener);
        editText.setOnKeyListener(keyListener);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setOnEditorActionListener(editorActionListener);
        // Each row gets its own watcher that keeps the row's fixed index.
        editText.addTextChangedListener(new IndexTextWatcher(index, editText));
        editText.setBackgroundColor(ContextCompat.getColor(this, R.color.touming));
        editText.setDeleteClickListener(new AdEditText.DeleteClickListener() {
            @Override
            public void onDeleteClick(View v, String text) {
                // The delete control removes an empty row but only clears a row that has text;
                // removing goes through removeEditText, which rebuilds all rows.
                if (TextUtils.isEmpty(text)) {
                    int index = (int) v.getTag();
                    removeEditText(index);
                } else {
                    ((AdEditText) v).setText("");
                }
            }
        });
        return editText;
    }

    private void addEditText(String tag) {
        // The new row always goes at the end, so its index equals the previous child count and the
        // tag invariant holds.
        int index = container.getChildCount();
        if (index < maxEntries) {
            AdEditText editText = createEditText(index, "", index + 1, tag);//默认在末尾增加一个
            container.addView(editText, index);
            if (index == 9)
                refreshHeadTexts(true);
        }
    }

    /**
     * With fewer than six rows: on the last row a blank row is appended; if the next row is empty
     * it is only focused; otherwise a blank entry is inserted after index and the rows are
     * rebuilt. Example: ["a","b"] with index 0 becomes ["a","","b"]. With six rows nothing
     * happens.
     */
    private void insertEditTextAfter(int index) {
        int max = container.getChildCount();
        if (max < maxEntries) {
            if (index >= (max - 1)) {
                addEditText("addEditTextToNext new");
            } else {
                ArrayList<String> datas = collectAll();
                if (TextUtils.isEmpty(datas.get(index + 1))) {
                    focusEditText(index + 1);
                } else {
                    datas.add(index + 1, "");
                    replaceAll(datas);
                    if (index == 9) {
                        refreshHeadTexts(true);
                    }
                }
            }
        }
    }

    /**
     * Returns false and adds nothing once six rows exist; replaceAll uses it to append rows beyond
     * the reused ones.
     */
    private boolean tryAddEditText(String defaultText, int count, String title) {//添加自动增加一行方法
        boolean success = true;
        int index = container.getChildCount();
        if (index >=  maxEntries) {
            success = false;
        } else {
            AdEditText editText = createEditText(index, defaultText, count, title);
            container.addView(editText, index);
        }
        return success;
    }

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Records whether the row was empty at this focus change; the key listener uses this
            // to decide if a backspace removes the row.
            emptyInput = false;
            AdEditText editText = (AdEditText) v;
            String text =  editText.getEditableText() == null ? "" : editText.getEditableText().toString();
            if (TextUtils.isEmpty(text)) {
                emptyInput = true;
            }
            // When a row at position 0 to 4 gains focus, is the last row and already has text, a
            // blank row is appended. Example: a single row holding "a" gains focus, child count 1
            // <= 1, so a second row appears.
            if (hasFocus && null != v.getTag()) {
                int nextIndex = (int) v.getTag();
                if (nextIndex < 5) { // 最多添加6条
                    if (container.getChildCount() <= ++nextIndex) {
                        if (! TextUtils.isEmpty(text)) {
                            addEditText("");
                        }
                    }
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // On the sixth row the action only hides the keyboard; on other rows it makes or finds
            // the next row and moves focus there. Any exception is printed and the action reports
            // not handled.
            boolean success = false;
            try {
                int index = (int) v.getTag();
                if (index == maxEntries - 1) {
                    hideSoftKeyboard();
                    success = true;
                } else {
                    insertEditTextAfter(index);
                    focusEditText(index + 1);
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean success = false;
            // Only the key release is handled, after the key press has already changed the text.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                // A field empty when focused is removed on this backspace, and only if it is still
                // empty.
                if (null != v.getTag() && emptyInput) {
                    emptyInput = false;
                    try {
                        int index = (int) v.getTag();
                        if (((AdEditText) v).getEditableText().length() == 0) {
                            removeEditText(index);
                            success = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(e.getMessage());
                    }
                } else if (backspacePending) {
                    backspacePending = false;
                    emptyInput = true;
                }
            }
            // Returning true only after a removal lets other backspaces reach the field normally.
            return success;
        }
    };

    private class IndexTextWatcher implements TextWatcher {
        private int index = 0;

        public IndexTextWatcher(int index,AdEditText editText) {
            this.index = index;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Typing into the current last row, when it is not the sixth, appends a blank row
            // ahead of the text change. replaceAll sets replacing so its setText calls do not add
            // rows.
            if (after > 0 && index < maxEntries - 1) { // 最多添加6行
                if (container.getChildCount() <= index + 1 && !replacing) {
                    addEditText("beforeTextChanged, LAST");
                }
            }
            /* 删除一个字符，当指针到末尾或在某个内容内部时，消息内容变化为：start != after，否则开始和均结束为0 */
            if (start == after && after == 0) {
                backspacePending = true;
            }else{
                backspacePending = false;
            }
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private void initToolbar(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);

        TextView left = findViewById(R.id.title_left);
        left.setText(R.string.title_model);
        left.setOnClickListener(this);

        Toolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);
        // The toolbar's home button and title are hidden; the title is shown in the layout's own
        // title view.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item closes the screen and still falls through to the superclass handler;
        // settings opens SetActivity and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (id == R.id.action_settings) {
            SetActivity.start(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(AppCompatActivity activity) {
        // Starts the screen without an "IP" extra.
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the USB listener and stops serial IO before the superclass teardown.
        UsbReciver.removeListener(this);
        UsbSerialManager.getInstance().stopIoManager();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == RESULT_OK && requestCode == this.requestCode && data != null){
            // Entries returned under "data_return" by the template screen.
            final ArrayList<String> returnContent = data.getStringArrayListExtra("data_return");
            // 取决于选项
            if (PrefsUtils.getReplaceModel(this, false) && !hasOnlyBlankEntries(collectAll())) {
                showAlertDialog(R.string.warn_replace_title, getString(R.string.warn_replace_content), R.string.confirm_replace, R.string.cancle, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        replaceAll(returnContent);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                appendEntries(returnContent);
            }
        }
    }

    /**
     * Null or empty lists count as blank, and whitespace-only entries count as blank too. The scan
     * runs from the last entry and stops at the first non-blank one.
     */
    public boolean hasOnlyBlankEntries(final ArrayList<String> entries) {
        int count = entries == null ? 0 : entries.size();
        boolean blank = true;
        if (count < 1) { // 没有内容
            return true;
        }
        for (int i = count - 1; i >= 0; i--) {
            String entry = entries.get(i);
            if (entry != null && ! TextUtils.isEmpty(entry.trim())) {
                blank = false;
                break;
            }
        }
        return blank;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                if (titleMenu != null)
                    titleMenu.show();
                break;
            case R.id.sub_one:
                togglePrefix();
                break;
            case R.id.sub_two:
                toggleNumbering();
                break;
            case R.id.sub_three:
                // Only the switch and send buttons go through the debounce check; the other
                // buttons act on every tap.
                if (isClickAllowed()) {
                    toggleConnection();
                }
                break;
            case R.id.sub_four:
                openScanner();
                break;
            case R.id.save:
                if (isClickAllowed()) {
                    saveData(true);
                }
                break;
        }
    }

    /**
     * A tap within 200 ms of the previous one is rejected with a snackbar. lastClickTime is
     * updated even on rejection. Example: taps at 1000 and 1150 ms give 150 < 200, so the second
     * is rejected. A clock that moved backwards is never rejected.
     */
    private boolean isClickAllowed() {
        boolean allowed = true;
        long curr = System.currentTimeMillis();
        if (curr > lastClickTime && (curr - lastClickTime < 200)) {
            showSnackbarRes(R.string.toast_click_fast);
            allowed = false;
        }
        lastClickTime = curr;
        return allowed;
    }

    private void openScanner() {
        // collectNonEmpty includes head texts, so while a head text is shown, even empty rows
        // count as content.
        ArrayList<String> datas = collectNonEmpty();
        if (null == datas || datas.size() == 0) {
            showSnackbarRes(R.string.no_ad_content);
        } else {
            WifiScanActivity.start(datas, this);
        }
    }

    /**
     * Bundle key shared by every background result posted to messageHandler.
     */
    private String resultKey = "udp_result";
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * these cases run on the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            switch(msg.what) {
                case 2: // 认证
                    if(! b.getBoolean(resultKey)) {
                        showToastRes(R.string.auth_fail);
                        finish();
                    }
                    break;
                case 3: // 保存
                    // A successful send also marks the device switch as on.
                    if(b.getBoolean(resultKey)) {
                        switchOn = true;
                        updateSubThreeImage(switchOn);
                        showToastRes(R.string.save_success);
                    } else {
                        showToastRes(R.string.save_failed);
                    }
                    break;
                case 4: // 读取
                    String info = b.getString(resultKey);
                    if (null != info) {
                        // parseEntries may switch prefixEnabled and numbered off before replaceAll
                        // redraws the rows.
                        ArrayList<String> data = parseEntries(info);
                        replaceAll(data);
                        focusEditText(0);
                    } else {
                        switchOn = false;
                        updateSubThreeImage(switchOn);
                    }
                    break;
                case 5: // 打开
                    if(b.getBoolean(resultKey)) {
                        switchOn = true;
                        updateSubThreeImage(switchOn);
                        showToastRes(R.string.action_open_suc);
                    } else {
                        showToastRes(R.string.action_open_fail);
                    }
                    break;
                case 6: // 关闭
                    if(b.getBoolean(resultKey)) {
                        switchOn = false;
                        updateSubThreeImage(switchOn);
                        showToastRes(R.string.action_close_suc);
                    } else {
                        showToastRes(R.string.action_close_fail);
                    }
                    break;
                case 9: // 开关状态
                    // Only a true result sets switchOn; the icon is redrawn either way.
                    if(b.getBoolean(resultKey)) {
                        switchOn = true;
                    }
                    updateSubThreeImage(switchOn);
                    break;
            }
        }
    };

    private void toggleConnection() {
        // The flag picks open versus close. It and the icon change only in messageHandler after
        // the device answers, so a failed command leaves both as they were.
        if (null == device) {
            showToastRes(R.string.title_noDevices);
        } else if (! switchOn) { // 打开
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return device.open();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    Message message = new Message();
                    message.what = 5;
                    Bundle b = new Bundle();
                    b.putBoolean(resultKey, result);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }.execute();
        } else { // 关闭
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return device.close();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    Message message = new Message();
                    message.what = 6;
                    Bundle b = new Bundle();
                    b.putBoolean(resultKey, result);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }.execute();
        }
    }

    private void togglePrefix() {
        // Flips the prefix, updates its icon, then redraws every head text.
        prefixEnabled = ! prefixEnabled;
        updateSubOneImage(prefixEnabled);
        refreshHeadTexts(false);
    }

    private void refreshHeadTexts(boolean numbered) {
        // The current child count is the total, so number padding fits the row count.
        int count = container.getChildCount();
        int index = 0;
        for (index = 0; index < count; index++) {
            AdEditText editText = (AdEditText) container.getChildAt(index);
            editText.setHeadText(buildHeadText(count, index));
        }
    }

    /**
     * Posts the entries, with separator and numbering removed, only when PushUserContentHttp
     * allows it and at least two entries remain. Returns whether a post was started.
     */
    public boolean saveLocalCopy() {
        boolean success = false;
        PushUserContentHttp httpClient = new PushUserContentHttp(this);
        if (httpClient.shouldPost()) {
            ArrayList<String> userStrings = collectAll();

            userStrings = SortCharHelper.getInstance().removeMatchingPrefix(userStrings, separator, prefixEnabled, numbered);
            if (userStrings != null && userStrings.size() >= 2) { // 内容
                httpClient.postUserContents(userStrings);
                success = true;
            }
        }
        return success;
    }

    private void saveData(boolean enforce) {
        // Runs before the busy check below, so it also runs when a send is already in progress.
        saveLocalCopy();
        int count = container.getChildCount();
        StringBuilder builder = new StringBuilder();
        String header = "s";
        // Each record is index, a 0/1 flag, head text plus field, then "||" and the password.
        String footer = "||" + password; // 每条内容后面加||密码
        String split = "\r\n";

        builder.append(header);
        // Always six records: missing rows are sent as empty records. Example with password
        // "12345678" and one row ".1a": "s", then "001.1a||12345678", then "010||12345678" through
        // "050||12345678", each preceded by CRLF, with a final CRLF.
        for (int index = 0; index < maxEntries; index++) {
            String text = "";
            if (index < count) {
                AdEditText editText = (AdEditText) container.getChildAt(index);
                String headText = editText.getHeadText();
                text = headText + editText.getEditableText().toString();
            }
            builder.append(split);
            // The flag is 0 only when both head text and field are empty, so a shown head text
            // marks the record as used.
            builder.append(index < 10 ? "0" + index : index).append(text.isEmpty() ? 0 : 1).append(text).append(footer);
        }
        builder.append(split);

        // A second tap while a send is in flight only shows a wait message.
        if (saving) {
            showToastRes(R.string.waiting_save);
        } else {
            if (enforce) {
                showToastRes(R.string.saveing_data);
            }

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The whole frame goes to the device in one command; the result comes back as
                    // handler code 3.
                    return device.sendCommand(builder.toString());
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    saving = true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    saving = false;
                    Message message = new Message();
                    message.what = 3;
                    Bundle b = new Bundle();
                    b.putBoolean(resultKey, result);
                    message.setData(b);
                    messageHandler.sendMessage(message);
                }
            }.execute();
        }
    }

    /**
     * These three helpers only swap the icon between the on and off drawables.
     */
    private void updateSubOneImage(boolean open) {
        subOneImage.setImageResource(open ? R.drawable.sub_top : R.drawable.sub_top_close);
    }

    private void updateSubTwoImage(boolean open) {
        subTwoImage.setImageResource(open ? R.drawable.sub_sort : R.drawable.sub_sort_close);
    }

    private void updateSubThreeImage(boolean open) {
        subThreeImage.setImageResource(open ? R.drawable.sub_switch_on : R.drawable.sub_switch_off);
    }

    private void toggleNumbering() {
        // Flips numbering, updates its icon, then redraws every head text.
        numbered = ! numbered;
        updateSubTwoImage(numbered);
        refreshHeadTexts(numbered);
    }

    private void replaceAll(ArrayList<String> datas) {
        // Null or empty input becomes one blank entry, so the container always keeps at least one
        // row.
        if (datas == null) {
            datas = new ArrayList<String>();
        }
        if (datas.size() < 1) {
            datas.add("");
        }

        int max = container.getChildCount();
        int total = datas == null ? 0 : datas.size();
        // More than six entries are cut to six after a warning toast.
        if (total > maxEntries) {
            showToastRes(R.string.count_outOfSize);
            total = maxEntries;
        }

        // Existing rows are reused by position, missing ones appended, surplus ones trimmed from
        // the tail. Example: four rows and two entries set rows 0 and 1, then remove rows 2 and 3.
        // Three rows and five entries fill three, then append two.
        replacing = true;
        int index = 0;
        for (index = 0; index < total; index++) {
            if(index < max) {
                AdEditText editText = (AdEditText) container.getChildAt(index);
                editText.setText(index > (total - 1) ? "" : datas.get(index));
                // Head texts are rebuilt with the new total, since numbering may change with the
                // row count.
                editText.setHeadText(buildHeadText(total, index));
            } else {
                // Appended rows are created with the current child count as index, which equals
                // index here because rows are added in order.
                tryAddEditText(datas.get(index), total, "replaceAllData");
            }
        }
        if (total < max) {
            container.removeViews(total, max - total);
        }
        // Cleared only after all setText calls, so the text watcher can append rows again.
        replacing = false;
    }



    private void focusEditText(int index) {
        // Out-of-range indexes are ignored; otherwise the row is focused with the cursor at the
        // end of its text.
        if (index < container.getChildCount()) {
            AdEditText et = (AdEditText) container.getChildAt(index);
            et.requestFocus();
            et.setSelection(et.getEditableText().toString().length());
        }
    }

    private void loadDriver() {
        // Registers for serial status, and only when a USB driver is stored asks the device for
        // its content. The reply arrives in onStatus while a loading indicator shows.
        UsbSerialManager.addStatusListener(MainActivity.this);
        if (MyApplication.getCurrentDriver() != null) {
            showLoadingRes(R.string.loading_driver);
            UsbSerialManager.getInstance().sendGet();
        }
    }

    /**
     * 断开时直接关闭
     */
    @Override
    public void onUsbEvent(String action) {
        // Empty actions and any action other than attach or detach are ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // 断开时直接关闭
            showToastRes(R.string.usb_detached);
            finish();
            return;
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            handleUsbAttached();
            return;
        }
    }

    private void handleUsbAttached() {
        // A draft is written at most once, while no USB driver is stored. draftSaved is
        // set by saveToHistory.
        if (MyApplication.getCurrentDriver() == null && ! draftSaved) { // 无界面时保存到草稿箱
            int count = saveToHistory(getString(R.string.laest_unsave), false);
            if(count > 0) {
                showToastRes(R.string.auto_save_to_draft);
            }
        }

    }

    @Override
    public void onStatus(int what, String result) {
        // An open failure shows an alert, with a low-battery message instead of the raw result
        // when the battery is at 15 percent or less.
        if (what == UsbSerialManager.STATUS_ILLEGAL_DATA) { //  USB open connection failed
            StringBuilder message = new StringBuilder();
            if (MyApplication.getInstance().getBatteryLevel() <= 15) {
                message.append(getString(R.string.battery_low_open_fail));
            } else {
                message.append(result);
            }
            showAlertDialog(R.string.error_usb_title, message.toString(), R.string.confirm, 0, null);
            dismissLoading(true);
            return;
        }

        // An empty reply counts as a failed read.
        if (result == null || result.length() < 1) {
            showToastRes(R.string.action_read_fail);
            dismissLoading(true);
        } else {
            // The first character is only logged.
            String prefix = result.substring(0, 1);
            Log.e(tag,prefix);
            switch (what) {
                case UsbSerialManager.STATUS_UNKNOWN:
                    dismissLoading(true);
                    showToastRes(R.string.action_save_suc);
                    break;
                case UsbSerialManager.STATUS_READ:
                    dismissLoading(true);
                    // Read replies fill the rows the same way as the network read in
                    // messageHandler.
                    ArrayList<String> datas = parseEntries(result);
                    replaceAll(datas);
                    focusEditText(0);
                    break;
                case UsbSerialManager.STATUS_OPEN:
                    showToastRes(R.string.action_open_suc);
                    break;
                case UsbSerialManager.STATUS_CLOSE:
                    showToastRes(R.string.action_close_suc);
                    break;
                case UsbSerialManager.STATUS_VERSION:
                    break;
                case UsbSerialManager.STATUS_RESTORE:
                    showSnackbar("恢复出厂设置成功");
                    break;
                case UsbSerialManager.STATUS_START:
                    deviceInfoReceived = true;
                    // The switch state is taken from whether the reply contains "open".
                    switchOn = result.contains("open");
                    updateSubThreeImage(switchOn);
                    break;
                default:
                    return;
            }
            // After each handled status a check is sent, until STATUS_START marks device info as
            // received. Unknown codes return early and send nothing.
            if (! deviceInfoReceived) {
                UsbSerialManager.getInstance().sendCheck();
            }
        }
    }

    public ArrayList<String> parseEntries(String readString) {
        // Drops the reply's first character, trims it, then splits it into CRLF-separated records
        // in the format saveData sends. Lines shorter than four characters are skipped, but the
        // index still counts them.
        readString = readString.substring(1, readString.length()); // 去掉首字符
        readString = readString.trim();
        String[] datas = readString.split("\r\n");
        int max = datas == null ? 0 : datas.length;
        if (max == 0) {
            return null;
        } else {
            ArrayList<String> models = new ArrayList<String>();
            String valueItem = "";
            String keyItem = "";
            int index = 0;

            SortCharHelper helper = SortCharHelper.getInstance();
            for (index = 0; index < max; index++) {
                valueItem = datas[index];
                if (valueItem.length() < 4) {
                    continue;
                }

                // Example: "001.1a||12345678" splits into "001.1a" and "12345678"; removing the
                // two-digit index and the flag leaves ".1a".
                String[] parts = valueItem.split("\\|\\|");
                valueItem = parts[0].substring(3);

                if (index == 1) { // 第二行数据包含秘钥
                    // The part after "||" on the second raw line is kept in Constants.key. It is
                    // then stored as the Wi-Fi password once the loop ends.
                    Constants.key = parts[1];
                }
                // When the prefix match fails, prefixEnabled turns off for the rest of the parse
                // and stays off in the activity.
                if (prefixEnabled) {
                    keyItem = helper.matchSortChar(keyItem, helper.getFirstSpecialChar(valueItem), index);
                    if (TextUtils.isEmpty(keyItem)) {
                        prefixEnabled = false;
                    }
                }

                if (numbered) {
                    // Once one line fails the check, numbered stays false for the rest of the
                    // parse. The activity state keeps that false value as well. Line 0 is the
                    // reply's status, so the entry's position is index - 1.
                    numbered = helper.isSortCharAdded(valueItem, keyItem, index - 1);
                }
                // Empty values are dropped, so blank records do not become rows.
                if (!TextUtils.isEmpty(valueItem)) {
                    models.add(valueItem);
                }
            }
            // Only the stored preference is updated; the password field used by saveData is
            // reloaded from it in onResume.
            PrefsUtils.setWifiPass(this, Constants.key);
            updateSubTwoImage(numbered);
            updateSubOneImage(prefixEnabled);
            // Separator and numbers are stripped only when one of the flags is still on, then
            // trailing empty entries are removed.
            if (numbered || prefixEnabled) {
                models = helper.stripSortPrefix(models, prefixEnabled, numbered);
            }
            models = helper.removeTrailingEmpty(models);
            return models;
        }
    }

    public void appendEntries(ArrayList<String> datas) {
        // Null or empty input leaves the rows as they are.
        if(datas == null || datas.size() == 0) {
            return;
        }
        ArrayList<String> entries = collectAll();
        // 先去掉之前的排序，然后添加
        entries = SortCharHelper.getInstance().removeMatchingPrefix(entries, separator, prefixEnabled, numbered);
        entries.addAll(datas);
        // replaceAll caps the combined list at six with a warning toast.
        replaceAll(entries);
    }

    /**
     * Unlike collectAll, each value is head text plus field, and only non-empty values are kept.
     * The result is passed through StringListSorter.sortByPinyin before it is returned.
     */
    private ArrayList<String> collectNonEmpty() {
        int total = container.getChildCount();

        ArrayList<String> datas = new ArrayList<String>();
        String valueItem = "";

        int index = 0;
        AdEditText editText = null;

        for(index = 0; index < total; index++){
            editText = (AdEditText)container.getChildAt(index);
            valueItem = editText.getHeadText() + editText.getEditableText().toString();

            if (!TextUtils.isEmpty(valueItem)) {
                datas.add(valueItem);
            }
        }
        datas = StringListSorter.sortByPinyin(datas);
        return datas;
    }

    /**
     * Raw field text in row order, without head texts and with empty rows kept, so list positions
     * match row tags.
     */
    private ArrayList<String> collectAll() {
        int total = container.getChildCount();

        ArrayList<String> datas = new ArrayList<String>();
        String valueItem = "";

        int index = 0;
        AdEditText editText = null;

        for(index = 0; index < total; index++){
            editText = (AdEditText)container.getChildAt(index);
            valueItem = editText.getEditableText().toString();
            datas.add(valueItem);
        }

        return datas;
    }

    /**
     * Example: rows ["a","b","c"] with index 1 become ["a","c"], and focus moves to row 0.
     * Removing the only row leaves one blank row focused.
     */
    private void removeEditText(int index) {
        ArrayList<String> datas = collectAll();
        if (index < datas.size()) {
            datas.remove(index);
        }
        if (datas.size() < 1) {
            datas.add("");
        }
        replaceAll(datas);
        focusEditText(index == 0 ? 0 : (index - 1));
    }

    /**
     * 弹出保存对话框
     */
    public void showSaveDialog() {
        // The dialog is built once and reused; setupLayout clears it so the next call builds a new
        // one.
        if (saveDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater factory = LayoutInflater.from(this);

            View root = factory.inflate(R.layout.alert_input, null);

            TextView cancleView = root.findViewById(R.id.cancle);
            TextView confirmView = root.findViewById(R.id.confirm);
            confirmView.setText(R.string.save);
            final EditText input = root.findViewById(R.id.input);

            builder.setView(root);
            saveDialog = builder.create();
            input.requestFocus();

            cancleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDialog.dismiss();
                }
            });

            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = input.getText().toString();
                    // The trimmed name needs at least two characters: "a" is rejected and "ab" is
                    // accepted.
                    if (name.trim().length() > 1) {
                        int count = saveToHistory(name, true);
                        // The dialog closes only when a row was stored; a failed insert keeps it
                        // open after saveToHistory's toast.
                        if(count > 0) {
                            showToastRes(R.string.save_his_suc);
                            saveDialog.dismiss();
                        }
                    } else {
                        showToastRes(R.string.null_model_name);
                    }
                }
            });
            saveDialog.setCanceledOnTouchOutside(false);
        }
        saveDialog.show();
    }

    /**
     * 成功后返回 >= 0 的新增数量
     * @param name
     * @return
     */
    private int saveToHistory(String name, boolean named){
        int count = 0;
        ArrayList<String> datas = collectAll();

        // Entries are stored without their separator and numbers; the two flags are kept on the
        // entry.
        datas = SortCharHelper.getInstance().removeMatchingPrefix(datas, separator, prefixEnabled, numbered);
        if (datas == null || datas.size() == 0) {
            // Only a named save reports the empty case and closes the dialog; a draft returns 0
            // silently.
            if (named) {
                showToastRes(R.string.no_ad_content);
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
            }
            return 0;
        }

        DbHistoryEntry historyEntry = new DbHistoryEntry();

        historyEntry.setAddSort(numbered);
        historyEntry.setAddTopChar(prefixEnabled);
        historyEntry.setTitle(name);
        // Type 10 marks a named save and type 11 an automatic draft.
        historyEntry.setType(named ? 10 : 11);

        final StringBuilder builder = new StringBuilder();
        // Entries are joined with commas. Example: ["a","b"] becomes "a,b".
        for (String data : datas) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(data);
        }

        historyEntry.setContent(builder.toString());

        HistoryRepository repository = HistoryRepository.getInstance();
        // A named save is inserted as a new entry, while a draft goes through replaceLatest.
        if (named) {
            count = repository.insert(historyEntry);
            if (count < 0) {
                showToastRes(R.string.save_his_fail);
            }
        } else {
            count = repository.replaceLatest(historyEntry);
        }
        // Set by named saves as well as drafts: any non-negative count stops further automatic
        // drafts on USB attach.
        draftSaved = count >= 0;

        return count;
    }

}

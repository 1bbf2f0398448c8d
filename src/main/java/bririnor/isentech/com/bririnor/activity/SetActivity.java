/*
 * Shows the settings screen: the chosen top character, the app version, the stored Wi-Fi password,
 * a language toggle and, only for channels where MyApplication.isCommonOrRdlmChannel() is true,
 * the support rows. initContent inflates the layout and binds every view again, so it runs in
 * onCreate and again after a language change. onResume refreshes only the top character and
 * password, because TopCharSetActivity and SetWiFiPass write those through PrefsUtils while this
 * screen sits behind them. All taps go through one onClick switch, and the version row starts a
 * CheckVersionHttp request whose reply comes back through onResult.
 */
package bririnor.isentech.com.bririnor.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.PermissionHelper;
import bririnor.isentech.com.bririnor.entry.ResultParams;
import bririnor.isentech.com.bririnor.http.BaseHttpClient;
import bririnor.isentech.com.bririnor.http.CheckVersionHttp;
import bririnor.isentech.com.bririnor.http.StatusCodes;
import bririnor.isentech.com.bririnor.util.ImageLoader;
import bririnor.isentech.com.bririnor.util.PrefsUtils;

public class SetActivity extends BaseAdActivity implements View.OnClickListener, BaseHttpClient.ResultListener {
    /**
     * Read again in initContent before findViews, which uses it to either wire the support rows
     * and set their channel text or hide them.
     */
    private boolean showSupport = true;
    private TextView topCharText;
    private TextView versionText;
    private TextView wifiPassText;

    @Override
    protected void onLanguageChanged() {
        super.onLanguageChanged();
        // Inflating the layout again makes every string resource resolve in the new language.
        initContent();
    }

    private void initContent() {
        showSupport = MyApplication.getInstance().isCommonOrRdlmChannel();
        // Cleared before the new layout is set; findViews assigns them from the fresh views, so no
        // reference to a view of the old layout is kept.
        topCharText = null;
        versionText = null;
        setContentView(R.layout.activity_set);
        findViews();
        // showVersion and showTopChar write into versionText and topCharText, so they must run
        // after findViews has bound them.
        showVersion();
        showTopChar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent();
    }

    private boolean isRdlmChannel() {
        // The comparison ignores case, so a channel of "RDLM" or "Rdlm" also counts.
        return MyApplication.getInstance().getChannel().equalsIgnoreCase("rdlm");
    }

    private void findViews() {
        findViewById(R.id.set_view_topChar).setOnClickListener(this);
        findViewById(R.id.set_view_version).setOnClickListener(this);
        if (showSupport) {
            findViewById(R.id.set_view_hardSupport).setOnClickListener(this);
            findViewById(R.id.set_view_softSupport).setOnClickListener(this);
            findViewById(R.id.set_view_qqGroup).setOnClickListener(this);
            // Inside the support branch the bottom view is made visible only for the common
            // channel; otherwise it keeps the visibility the layout gives it.
            if (MyApplication.getInstance().isCommonChannel()) {
                findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
            }
            // For rdlm the four support labels switch to their _rdlm strings, the same strings
            // onClick later copies, opens or dials.
            if (isRdlmChannel()) {
                ((TextView) findViewById(R.id.set_qqSupport)).setText(R.string.tel_support_qq_rdlm);
                ((TextView) findViewById(R.id.text_qqgroup)).setText(R.string.text_support_qqGroup_rdlm);
                ((TextView) findViewById(R.id.set_qqGroup)).setText(R.string.tel_support_qqGroup_rdlm);
                ((TextView) findViewById(R.id.set_telSupport)).setText(R.string.tel_support_soft_rdlm);
            }
        } else {
            // Hidden rows get no click listener, so onClick never receives their ids.
            findViewById(R.id.set_view_hardSupport).setVisibility(View.GONE);
            findViewById(R.id.set_view_softSupport).setVisibility(View.GONE);
            findViewById(R.id.set_view_qqGroup).setVisibility(View.GONE);
            findViewById(R.id.bottomView).setVisibility(View.GONE);
        }
        findViewById(R.id.set_change_language).setOnClickListener(this);
        topCharText = findViewById(R.id.set_topChar);
        versionText = findViewById(R.id.set_version);
        setupTitle(getString(R.string.Setting));
        ImageView image2 = findViewById(R.id.image_2);
        ImageView image1 = findViewById(R.id.image_1);
        image1.setImageBitmap(ImageLoader.getInstance().loadResourceBitmap(this, R.drawable.icon_doit_b, image1.getWidth(), 0));
        image2.setImageBitmap(ImageLoader.getInstance().loadResourceBitmap(this, R.drawable.icon_isen_b, image2.getWidth(), 0));
        findViewById(R.id.set_change_wifipass).setOnClickListener(this);
        wifiPassText = findViewById(R.id.set_wifipass);
        showWifiPass();
    }

    private void showWifiPass() {
        // MainActivity.defaultPassword is the fallback value; on a null result the view keeps its
        // current text.
        String pass = PrefsUtils.getWifiPass(this, MainActivity.defaultPassword);
        if (pass != null) {
            wifiPassText.setText(pass);
        }
    }

    private void setupTitle(String titleStr) {
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(titleStr);
        // The title is clickable so countTitleClick can count taps on it.
        tvTitle.setOnClickListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected by finishing; the built-in title is
            // hidden because the TextView shows it.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up values that TopCharSetActivity and SetWiFiPass stored while this screen was in
        // the background.
        showTopChar();
        showWifiPass();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the menu gets no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTopChar() {
        // "." is the fallback when nothing is stored. Only "." and "," get a label appended, e.g.
        // "," shows as "," followed by the R.string.char_comma text, while "#" shows alone.
        String topCharValue = PrefsUtils.getTopChar(this, ".");
        if (topCharValue.equals(".")) {
            topCharValue = topCharValue + getString(R.string.char_point);
        } else if (topCharValue.equals(",")) {
            topCharValue = topCharValue + getString(R.string.char_comma);
        }
        this.topCharText.setText(topCharValue);
    }

    public void showVersion() {
        // Stays empty when the package lookup fails, so the view then shows just "V".
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info != null) {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        this.versionText.setText("V" + version);
    }

    /**
     * Starts at 0, so the first tap is always more than 2000 ms after it and sets clickCount to 1.
     */
    private long lastClickTime;
    private int clickCount = 0;
    private final int clickThreshold = 6;

    // Six title taps within two seconds of each other show the app name and build tag
    private void countTitleClick() {
        long curTime = System.currentTimeMillis();
        // A gap under 2000 ms extends the run; 2000 ms or more starts over at 1. Six taps 500 ms
        // apart reach clickCount 6 on the sixth and show the toast.
        if (curTime - this.lastClickTime < 2000) {
            this.clickCount++;
        } else {
            this.clickCount = 1;
        }
        this.lastClickTime = curTime;
        if (this.clickCount >= clickThreshold) {
            MyApplication application = MyApplication.getInstance();
            application.showToast(application.getAppName() + ": " + application.getBuildTag());
            // Reset to 0 so the next toast needs another six quick taps.
            this.clickCount = 0;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title:
                countTitleClick();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.set_view_topChar:
                TopCharSetActivity.start(this);
                break;
            case R.id.set_view_version:
                // Only special channels start a version check; on other channels the tap does
                // nothing. The loading indicator shown here is dismissed in onResult when the
                // StatusCodes.requestVersion reply arrives.
                if (MyApplication.getInstance().isSpecialChannel()) {
                    showLoadingRes(R.string.set_check_version_ing);
                    new CheckVersionHttp(this).checkVersion(true, this);
                    break;
                }
                break;
            case R.id.set_view_softSupport:
                // The number is the rdlm or default string and the label is
                // R.string.text_support_soft; showCallConfirm shows nothing when the number is
                // empty.
                showCallConfirm(getString(isRdlmChannel() ? R.string.tel_support_soft_rdlm : R.string.tel_support_soft), getString(R.string.text_support_soft));
                break;
            case R.id.set_view_hardSupport:
                // The value is copied under the R.string.text_support_qq label, and a snackbar
                // built from the same label and value confirms it.
                String qqGroup = getString(isRdlmChannel() ? R.string.tel_support_qq_rdlm : R.string.tel_support_qq);
                copyToClipboard(getString(R.string.text_support_qq), qqGroup);
                showSnackbar(getString(R.string.to_clipboard, getString(R.string.text_support_qq), qqGroup));
                break;
            case R.id.set_view_qqGroup:
                String qqGroupStr = getString(isRdlmChannel() ? R.string.tel_support_qqGroup_rdlm : R.string.tel_support_qqGroup);
                if (isRdlmChannel()) {
                    Uri uri = Uri.parse("http://" + qqGroupStr);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    try {
                        startActivity(intent);
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String text = getString(isRdlmChannel() ? R.string.text_support_qqGroup_rdlm : R.string.text_support_qqGroup);
                copyToClipboard(text, qqGroupStr);
                showSnackbar(getString(R.string.to_clipboard, text, qqGroupStr));
                break;
            case R.id.set_change_language:
                MyApplication.getInstance().toggleLanguage(true);
                break;
            case R.id.set_change_wifipass:
                SetWiFiPass.start(this);
                break;
        }
    }

    /**
     * The message is R.string.call followed by "label:number", passed through colorText with
     * R.color.text_blue. Confirming dials through callPhone; cancelling does nothing. An empty or
     * null number shows no dialog.
     */
    public void showCallConfirm(final String telNum, String telText) {
        if (!TextUtils.isEmpty(telNum)) {
            SpannableStringBuilder telSpBuilder = new SpannableStringBuilder(getString(R.string.call));
            telSpBuilder.append(colorText(telText + ":" + telNum, 0, telSpBuilder.length(), ContextCompat.getColor(this, R.color.text_blue)));
            showAlertDialog(R.string.declare, telSpBuilder, R.string.confirm, R.string.cancle, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    SetActivity.this.callPhone(telNum);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    public void callPhone(String number) {
        // Dials only when PermissionHelper reports CALL_PHONE as granted; otherwise the tap ends
        // here. A SecurityException from startActivity is caught and turned into a snackbar
        // instead of a crash.
        if (PermissionHelper.checkPermission(this, "android.permission.CALL_PHONE")) {
            Intent callintent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
            try {
                startActivity(callintent);
            } catch (SecurityException e) {
                e.printStackTrace();
                showSnackbarRes(R.string.call_fail_permission);
            }
        }
    }

    public static void start(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, SetActivity.class));
    }

    @Override
    public void onResult(int requestCode, ResultParams resultParams) {
        // The base class handles the result before the version check below.
        super.onResult(requestCode, resultParams);
        try {
            if (StatusCodes.requestVersion == requestCode) {
                dismissLoading(true);
                // The "no update" toast appears only when value 0 is -1 and param 0 is present and
                // true; a null param counts as false. The loading indicator is already dismissed
                // at this point, and a failed cast or lookup falls to the catch below and shows a
                // snackbar.
                if ((Integer) resultParams.getValue(0) == -1
                        && (resultParams.getParam(0) == null ? false : (Boolean) resultParams.getParam(0))) {
                    showToast(getString(R.string.soft_update_no));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar("httpEnd error");
        }
    }
}

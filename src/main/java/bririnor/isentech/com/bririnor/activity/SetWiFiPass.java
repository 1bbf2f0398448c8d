/*
 * Edits the stored Wi-Fi password. The field is pre-filled from PrefsUtils.getWifiPass, with
 * MainActivity.defaultPassword as the fallback, and the save button writes the typed text through
 * PrefsUtils.setWifiPass. Text shorter than minPassLength is refused with a toast. SetActivity
 * calls getWifiPass again in onResume, so it shows whatever that call returns after a save.
 */
package bririnor.isentech.com.bririnor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import bririnor.isentech.com.bririnor.util.PrefsUtils;

public class SetWiFiPass extends BaseAdActivity implements View.OnClickListener {


    private final boolean isSaveEnabled = true;
    /**
     * Counts characters as typed, spaces included: "abc1234" (7) is refused with
     * R.string.wifipass_min and "abc12345" (8) is saved.
     */
    private final int minPassLength = 8;

    private EditText passwordInput;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwifi_pass);
        setupToolbar(getString(R.string.set_wifipass));
        initViews();
    }

    private void setupToolbar(String titleStr) {
        ((TextView) findViewById(R.id.title)).setText(titleStr);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void initViews() {
        saveButton = findViewById(R.id.wifipass_save);
        saveButton.setOnClickListener(this);
        passwordInput = findViewById(R.id.et_wifipass);
        String pass = PrefsUtils.getWifiPass(this, MainActivity.defaultPassword);
        if (pass != null) {
            passwordInput.setText(pass);
            // Puts the cursor after the pre-filled text so typing appends to it.
            passwordInput.setSelection(pass.length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifipass_save:
                if (passwordInput.getText().toString().length() < minPassLength) {
                    showToastRes(R.string.wifipass_min);
                } else {
                    // Saving keeps the screen open; only the toast confirms it.
                    PrefsUtils.setWifiPass(this, passwordInput.getText().toString());
                    showToastRes(R.string.save_wifipass_success);
                }
                break;
            default:
                break;
        }
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SetWiFiPass.class));
    }
}

/*
 * Shows a read-only list of Wi-Fi scan strings supplied by the caller. start() puts the list under
 * the "data_wifi" extra, and initList reads it back under the same key and hands it to
 * WifiListAdapter.replaceItems. The toolbar gets a fixed "Wi-Fi" title and a back arrow tinted
 * blue, and up navigation finishes the screen. It extends AppCompatActivity directly, not
 * BaseAdActivity like the settings screens.
 */
package bririnor.isentech.com.bririnor.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.adapter.WifiListAdapter;

public class WifiScanActivity extends AppCompatActivity {
    private ListView listView;
    private WifiListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setupTitle("Wi-Fi");
        initList();
    }

    private void initList() {
        // The key must match the one used in start(); when the extra is absent this returns null,
        // and that null goes to replaceItems.
        ArrayList<String> datas = getIntent().getStringArrayListExtra("data_wifi");
        adapter = new WifiListAdapter();
        adapter.replaceItems(datas);
        listView = findViewById(R.id.lv);
        listView.setAdapter(adapter);
    }

    private void setupTitle(String titleStr) {
        ((TextView) findViewById(R.id.title)).setText(titleStr);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Called only after the null check, so getSupportActionBar() inside setHomeIcon is
            // non-null on this path.
            setBarColor(R.color.blue);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    protected void setBarColor(int colorRes) {
        // Uses the appcompat back-arrow drawable, tinted with colorRes.
        setHomeIcon(colorRes, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    // Tints the given icon with the given color and sets it on the action bar
    protected void setHomeIcon(int colorRes, int iconRes) {
        Drawable drawable = ContextCompat.getDrawable(this, iconRes);
        // SRC_ATOP paints the colour only where the icon has pixels, so the arrow keeps its shape
        // and takes the colour.
        drawable.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void start(ArrayList<String> scanResults, AppCompatActivity activity) {
        Intent i = new Intent(activity, WifiScanActivity.class);
        // Stores the caller's list under the key that initList reads.
        i.putExtra("data_wifi", scanResults);
        activity.startActivity(i);
    }
}

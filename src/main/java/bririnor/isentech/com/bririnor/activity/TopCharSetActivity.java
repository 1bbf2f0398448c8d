/*
 * Lets the user pick the top character from a fixed list of thirteen symbols and stores the pick
 * with PrefsUtils.setTopChar; SetActivity reads it back with getTopChar when it resumes. The
 * current pick reaches the adapter through setFilter on every tap and again in onResume, where it
 * is read from preferences with "." as the fallback. onCreate must build the adapter first,
 * because refreshSelection in onResume uses it without a null check.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.adapter.TopCharAdapter;
import bririnor.isentech.com.bririnor.entry.TopCharEntry;
import bririnor.isentech.com.bririnor.util.PrefsUtils;

public class TopCharSetActivity extends BaseAdActivity implements View.OnClickListener {


    private final boolean isInitialized = true;

    private ListView listView;
    private TopCharAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topchar);
        setupToolbar(getString(R.string.topChar));
        initList();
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

    private void initList() {
        adapter = new TopCharAdapter();
        adapter.addItems(buildCharList());
        // The list view is looked up only once and kept.
        if (listView == null) {
            listView = findViewById(R.id.lv);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the parent's adapter, which is the TopCharAdapter set just
                // above.
                TopCharEntry entry = (TopCharEntry) parent.getAdapter().getItem(position);
                if (entry != null) {
                    // Updates the adapter at once and stores the pick; the screen stays open until
                    // the user goes back.
                    adapter.setFilter(entry.getName());
                    PrefsUtils.setTopChar(TopCharSetActivity.this, entry.getName());
                }
            }
        });
    }

    private ArrayList<TopCharEntry> buildCharList() {
        ArrayList<TopCharEntry> entries = new ArrayList<>();
        // Only comma and point get a label, the same two that SetActivity.showTopChar appends a
        // label to; the rest use the one-argument constructor.
        entries.add(new TopCharEntry(",", getString(R.string.char_comma)));
        entries.add(new TopCharEntry(".", getString(R.string.char_point)));
        entries.add(new TopCharEntry("!"));
        entries.add(new TopCharEntry("\""));
        entries.add(new TopCharEntry("#"));
        entries.add(new TopCharEntry("$"));
        entries.add(new TopCharEntry("%"));
        entries.add(new TopCharEntry("&"));
        entries.add(new TopCharEntry("\'"));
        entries.add(new TopCharEntry("*"));
        entries.add(new TopCharEntry("+"));
        entries.add(new TopCharEntry("-"));
        entries.add(new TopCharEntry("/"));
        return entries;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSelection();
    }

    private void refreshSelection() {
        // "." is the same fallback SetActivity.showTopChar uses, so both screens start from "."
        // before anything is stored.
        String filter = PrefsUtils.getTopChar(this, ".");
        adapter.setFilter(filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in setupToolbar closes the screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {}

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TopCharSetActivity.class));
    }
}

/*
 * Shows a two-level list of sample ad texts for the user to pick, and returns the chosen group's
 * lines to the caller. Groups are built from string resources, with a first group that depends on
 * the app channel. Stored history entries from HistoryRepository are put in front, then all groups
 * are expanded. Clicking a group or any of its children sends the whole group's contents back as
 * the "data_return" string list and finishes. start() is the entry point for a caller that wants
 * that result. A checkbox saves the replace-model preference, and the adapter's delete callback
 * removes history entries after a confirm dialog.
 */
package bririnor.isentech.com.bririnor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.isentech.bririnor.routerads.R;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.adapter.ExampleExpandableAdapter;
import bririnor.isentech.com.bririnor.database.HistoryRepository;
import bririnor.isentech.com.bririnor.entry.ExampleAdEntry;
import bririnor.isentech.com.bririnor.util.PrefsUtils;

public class ExampleActivity extends BaseAdActivity implements View.OnClickListener, ExampleExpandableAdapter.OnDeleteListener {


    private ExpandableListView expandableList;
    private ExampleExpandableAdapter adapter;
    private CheckBox replaceCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        setupViews();
        setupToolbar(getString(R.string.title_choose_model));
    }

    private void expandAllGroups(){
        // This runs right after the adapter is filled, while every group is collapsed, so the
        // flattened row count equals the group count. gr is read once, so rows added by expanding
        // do not extend the loop.
        if(expandableList != null && expandableList.getCount() != 0){
            int gr = expandableList.getCount();
            for(int i=0;i<gr;i++)
            {
                expandableList.expandGroup(i);
            }
        }
    }

    private void setupViews(){

        replaceCheckBox = findViewById(R.id.check_replace);
        // An unset preference shows as unchecked; each toggle is written straight back to
        // preferences.
        replaceCheckBox.setChecked(PrefsUtils.getReplaceModel(this, false));
        replaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtils.setReplaceModel(ExampleActivity.this, isChecked);
            }
        });

        expandableList = findViewById(R.id.lv);
        expandableList.setGroupIndicator(null);
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so tapping a group selects it instead of
                // toggling its expansion.
                ExampleAdEntry entry = adapter.getEntry(groupPosition);
                if(entry != null) {
                    // The snackbar shows the index joined to the title, e.g. group 2 titled "Love"
                    // shows "2Love".
                    showSnackbar(groupPosition + entry.getTitle());
                    returnSelected(entry);
                } else {
                    showSnackbar(groupPosition + "null");
                }
                return true;
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only groupPosition is used, so a child tap returns its whole group, not the
                // single child line.
                ExampleAdEntry entry = adapter.getEntry(groupPosition);
                if(entry != null) {
                    showSnackbar(groupPosition + entry.getTitle());
                    returnSelected(entry);
                } else {
                    showSnackbar(groupPosition + "null");
                }
                return true;
            }
        });

        adapter = new ExampleExpandableAdapter(this);
        expandableList.setAdapter(adapter);
        // topChar defaults to "." when no preference is stored, and it is handed to most built-in
        // groups.
        adapter.setEntries(buildEntries(PrefsUtils.getTopChar(this, ".")));
        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExampleAdEntry entry = adapter.getEntry(position);
                if(entry != null) {
                    showSnackbar(position + entry.getTitle());
                } else {
                    showSnackbar(position + "null");
                }

            }
        });

        // History is prepended before expandAllGroups so the history groups get expanded too.
        loadAdData();
        expandAllGroups();
    }

    private void setupToolbar(String title){
        TextView titleText = findViewById(R.id.title);
        titleText.setText(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * At most one channel group comes first: "qsb", then "ggsq", then the default channel; any
     * other channel has none. For example, channel "qsb" with a non-Chinese language gives three
     * groups: the qsb texts, the emoji love lines, and the happy-char lines.
     */
    private ArrayList<ExampleAdEntry> buildEntries(String topChar){
        String[] example_love = {
                getString(R.string.example_love_1),
                getString(R.string.example_love_2),
                getString(R.string.example_love_3),
        };

        String[] example_love_emoji = {
                "MARRIAGE\uD83D\uDC91 is just\uD83D\uDEAA",
                "Along\uD83C\uDFDEwill be\uD83C\uDF3F&\uD83C\uDF39",
                "Pull\uD83C\uDF3F,Cherish\uD83C\uDF39",
                "Romeo\uD83D\uDC98Juliet"};

        String[] example_char_happy = {
                getString(R.string.example_char_1),
                getString(R.string.example_char_2),
                getString(R.string.example_char_3),
                getString(R.string.example_char_4)};

        ArrayList<ExampleAdEntry> ret = new ArrayList<>();
        if(MyApplication.getInstance().getChannel().equals("qsb")) {
            String[] cartoon_qsb = {
                "星河通，用过都说好",
                    "星河通热点神器",
                    "星河通WIFI神器",
                    "星河通WIFI广告机",
                    "星河通科技服务商家"};
            ret.add(new ExampleAdEntry(getString(R.string.example_title), cartoon_qsb, topChar, true));
        }
        else if(MyApplication.getInstance().getChannel().equals("ggsq")){
            String[] cartoon_ggsq = {
                    "自拍协会包教包会",
                                "尚学教育免费入学",
                                "龙虾特价只要十八",
                                    "人寿保险就选寿人",
                                    "老板跑路一律一折"};
            ret.add(new ExampleAdEntry(getString(R.string.example_title), cartoon_ggsq, topChar, true));
        }
        else if(MyApplication.getInstance().isDefaultChannel()) {
            String[] cartoon_example = {
                    getString(R.string.example_1),
                    getString(R.string.example_2),
                    getString(R.string.example_3),
                    getString(R.string.example_4),
                    getString(R.string.example_5)};

            ret.add(new ExampleAdEntry(getString(R.string.example_title), cartoon_example, topChar, true));
        }
        final boolean chinese = MyApplication.getInstance().isChineseLanguage();
        // This group uses the two-argument constructor and gets no topChar, unlike the other
        // groups. The Chinese language picks the three resource strings; any other language picks
        // the four literal emoji lines.
        ret.add(new ExampleAdEntry(getString(R.string.example_love_title), chinese ? example_love : example_love_emoji));
        ret.add(new ExampleAdEntry(getString(R.string.example_char_happy_title), example_char_happy, topChar, true));
        return ret;
    }

    public void loadAdData(){
        // Runs after setEntries, so the stored entries end up ahead of the built-in groups.
        adapter.prependEntries(HistoryRepository.getInstance().getExampleAds());
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(tag, "onOptionsItemSelected" + item.getItemId());
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Log.v(tag, "onclick:" + v.getId());
    }

    /**
     * A null entry or a null or empty contents array shows a snackbar and leaves the screen open.
     * Otherwise the array is copied into an ArrayList because putStringArrayListExtra needs one,
     * and the activity finishes with RESULT_OK.
     */
    private void returnSelected(ExampleAdEntry entry){
        if(entry == null){
            showSnackbarRes(R.string.example_not_avalid);
        } else {
            String[] contents = entry.getContents();
            if (contents == null || contents.length == 0) {
                showSnackbarRes(R.string.example_not_avalid);
            } else {
                ArrayList<String> data = new ArrayList<>();
                for (String content : contents) {
                    data.add(content);
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("data_return", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * The caller receives the result in onActivityResult under requestCode and reads the
     * "data_return" extra.
     */
    public static void start(Activity from, int requestCode) {
        Intent intent = new Intent(from, ExampleActivity.class);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * deleteById returns a negative value for failure; a null entry keeps -1 and also reports
     * failure. The adapter drops the entry only on success, so the list stays in step with the
     * repository.
     */
    private void deleteEntry(int position){
        ExampleAdEntry entry = adapter.getEntry(position);
        int deleted = -1;
        if(entry != null){
            deleted = HistoryRepository.getInstance().deleteById(entry.getId());
        }
        showToast(deleted < 0 ? "删除失败" : "删除成功");
        if(deleted >=0){
            adapter.removeEntry(entry);
        }
    }

    @Override
    public void onDelete(final int position) {
        ExampleAdEntry entry = adapter.getEntry(position);
        showAlertDialog(R.string.delete, getString(R.string.delete_content, entry == null ? "" : entry.getTitle()), R.string.delete, R.string.cancle, new ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                deleteEntry(position);
            }
        });
    }
}

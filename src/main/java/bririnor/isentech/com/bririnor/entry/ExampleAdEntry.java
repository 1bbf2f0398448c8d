package bririnor.isentech.com.bririnor.entry;

import android.text.TextUtils;

import java.util.Arrays;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.util.PrefsUtils;

public class ExampleAdEntry {
    private boolean addPosition = false;
    private boolean hasHighType = false;// type 不小于 10
    private String title;
    private String[] contents;
    private String headChar = "";
    private boolean addTopChar = false;
    /**
     * -1 marks an entry not built from a database row.
     */
    private int id = -1;

    public ExampleAdEntry(String title, String[] contents) {
        this.title = title;
        this.contents = contents;
    }

    public ExampleAdEntry(String title, String[] contents, String headChar,
            boolean addPosition) {
        this.title = title;
        this.contents = contents;
        this.headChar = headChar;
        this.addPosition = addPosition;
    }

    public ExampleAdEntry(DbHistoryEntry entry) {
        this.title = entry.getTitle();
        // split drops trailing empties: "a,," gives ["a"], while "" gives [""]. headChar is not
        // copied, so it is resolved later by getHeadChar.
        this.contents = entry.getContent().split(",");
        this.addPosition = entry.isAddSort();
        this.addTopChar = entry.isAddTopChar();
        this.hasHighType = entry.getType() >= 10;
        this.id = entry.getId();
    }

    public int getId() {
        return id;
    }

    public String[] getContents() {
        return contents;
    }

    public String getTitle() {
        // A null title is returned as "".
        return title == null ? "" : title;
    }

    public boolean isAddPosition() {
        return addPosition;
    }

    public String getHeadChar() {
        // An empty headChar is filled once from prefs, with "." as the fallback, and then cached.
        // Later pref changes are not seen. If prefs return an empty value, prefs are read again on
        // each call.
        if (TextUtils.isEmpty(headChar)) {
            headChar = PrefsUtils.getTopChar(MyApplication.getInstance(), "."); // 动态设置
        }
        return headChar;
    }

    public boolean hasHighType() {
        return this.hasHighType;
    }

    @Override
    public String toString() {
        // This prints the field, not the getter, so headChar shows "" until getHeadChar has run.
        return "ExampleAdEntry{" + "addPosition=" + addPosition + ", title='"
                + title + '\'' + ", contents=" + Arrays.toString(contents)
                + ", headChar='" + headChar + '\'' + ", addTopchar="
                + addTopChar + '}';
    }

}

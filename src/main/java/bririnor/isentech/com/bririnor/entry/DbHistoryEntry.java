package bririnor.isentech.com.bririnor.entry;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Each row is one history record. ExampleAdEntry(DbHistoryEntry) turns it into an entry.
 */
@DatabaseTable(tableName = "tab_history")
public class DbHistoryEntry {
    /**
     * The id is assigned by the database on insert and stays 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "title", canBeNull = false)
    private String title = "";
    /**
     * This holds a comma-joined list. ExampleAdEntry splits it on ",", so an item that contains a
     * comma cannot round-trip.
     */
    @DatabaseField(columnName = "content", canBeNull = false)
    private String content = "";
    @DatabaseField(columnName = "isAddSort")
    private boolean isAddSort = true;
    /**
     * The column name is explicit, so renaming the field does not change the stored column.
     */
    @DatabaseField(columnName = "isAddTopChar")
    private boolean isAddTopChar = true;
    /**
     * A type of 10 or more is read as a high type by ExampleAdEntry.
     */
    @DatabaseField(columnName = "type")
    private int type = 0;
    @DatabaseField(columnName = "timeMill")
    private long timeMill = 0;// 用以记录添加的时间

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isAddSort() {
        return isAddSort;
    }

    public boolean isAddTopChar() {
        return isAddTopChar;
    }

    public void setAddTopChar(boolean isAddTopChar) {
        this.isAddTopChar = isAddTopChar;
    }

    public int getId() {
        return id;
    }

    public void setAddSort(boolean isAddSort) {
        this.isAddSort = isAddSort;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimeMill() {
        return timeMill;
    }

    public void setTimeMill(long timeMill) {
        this.timeMill = timeMill;
    }
}

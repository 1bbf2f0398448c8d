/*
 * Reads and writes DbHistoryEntry rows through the DAO of the shared DatabaseHelper, which getDao
 * fetches on each call. Writes return a row count, -1 when ORMLite throws a SQLException, and -2
 * for null input; queries return null on a SQLException. DatabaseHelper also calls queryHistory to
 * back up rows during an upgrade, and getExampleAds wraps its result in ExampleAdEntry objects.
 */
package bririnor.isentech.com.bririnor.database;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.entry.DbHistoryEntry;
import bririnor.isentech.com.bririnor.entry.ExampleAdEntry;

public class HistoryRepository {

    private DatabaseHelper database;

    public static HistoryRepository getInstance() {
        return SingletonHolder.instance;
    }

    private HistoryRepository() {
        database = DatabaseHelper.getInstance(MyApplication.getInstance());
    }


    /**
     * 插入最近的记录,如果存在则自动覆盖
     *
     * @return rows created, -1 on error, -2 for a null entry.
     */
    public int replaceLatest(DbHistoryEntry latest) {
        if (latest == null) {
            return -2;
        }
        // Times under 10 ms count as unset and are replaced with the current time; insert repeats
        // this check, so both entry points stamp rows.
        if (latest.getTimeMill() < 10) {
            latest.setTimeMill(System.currentTimeMillis()); // set current time
        }
        int result = 0;
        Dao<DbHistoryEntry, Integer> dao = getDao();
        try {
            // Removes the first stored row of type 11, then inserts the new entry whatever its own
            // type; a SQLException in either step returns -1.
            DbHistoryEntry entryMemory = dao.queryBuilder()
                    .where().eq("type", 11)
                    .queryForFirst();
            if (entryMemory != null) {
                dao.delete(entryMemory);
            }
            // insert
            result = insert(latest);
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    public int insert(DbHistoryEntry entry) {

        if (entry == null) {
            return -2;
        }

        if (entry.getTimeMill() < 10) {
            entry.setTimeMill(System.currentTimeMillis()); // set current time
        }

        int result = 0;
        try {
            // create returns the number of rows inserted, which is 1 for a single entry.
            result = getDao().create(entry);
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;// error
        }

        return result;
    }


    public int insertAll(ArrayList<DbHistoryEntry> entries) {
        int result = 0;
        try {
            if (entries == null) {
                return -2;
            }
            // All entries go in one create call; the result is the number of rows inserted.
            result = getDao().create(entries);
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;// error
        }
        return result;
    }


    public ArrayList<DbHistoryEntry> queryHistory() {
        ArrayList<DbHistoryEntry> all = null;
        try {
            // 查询类型为10,11的所有数据,以降序的方式排序
            all = (ArrayList<DbHistoryEntry>) getDao().queryBuilder()
                    .orderBy("id", false)
                    .where().between("type", 10, 11)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return all;
    }

    public int deleteById(int id) {
        int result = 0;
        try {
            Dao<DbHistoryEntry, Integer> dao = getDao();
            // Loads the matching rows first and deletes them as a collection; the result is the
            // number deleted, which is 0 when no row has that id.
            result = dao.delete(dao.queryBuilder().where().idEq(id).query());
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }


    public Dao<DbHistoryEntry, Integer> getDao() {
        Dao<DbHistoryEntry, Integer> dao = null;
        try {
            if (database == null) {
                synchronized (HistoryRepository.class) {
                    if (database == null)
                        database = DatabaseHelper.getInstance(MyApplication.getInstance());
                }
            }
            // The DatabaseHelper override returns null while the database is closed, and a
            // SQLException also leaves dao null, so callers can receive null here.
            dao = (Dao<DbHistoryEntry, Integer>) database.getDao(DbHistoryEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so one repository is built
     * lazily without explicit locking.
     */
    public static class SingletonHolder {
        public static HistoryRepository instance = new HistoryRepository();
    }

    /**
     * 获取实例广告数据
     */
    public ArrayList<ExampleAdEntry> getExampleAds() {


        ArrayList<DbHistoryEntry> rows = queryHistory();
        // Returns null, not an empty list, when there are no rows or the query failed; the rows
        // keep their order, highest id first.
        if (rows == null || rows.size() == 0) {
            return null;
        }
        ArrayList<ExampleAdEntry> examples = new ArrayList<>();
        for (DbHistoryEntry entry :
                rows) {
            examples.add(new ExampleAdEntry(entry));
        }
        return examples;
    }

}

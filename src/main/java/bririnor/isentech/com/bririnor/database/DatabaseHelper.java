/*
 * Owns the app's SQLite database, which holds one table of DbHistoryEntry rows created through
 * ORMLite. getInstance keeps one helper and reopens it when it is closed, and getDao returns null
 * while it is closed. onUpgrade copies the rows that HistoryRepository.queryHistory returns into
 * pendingEntries, drops and recreates the table, then writes the copy back.
 */
package bririnor.isentech.com.bririnor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bririnor.isentech.com.bririnor.entry.DbHistoryEntry;

public abstract class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static DatabaseHelper instance;

    private static Map<String, Dao> daoCache = new HashMap<String, Dao>();

    /**
     * Raising this number makes SQLite call onUpgrade on the next open, which rebuilds the table.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "bririnor.db";


    private ArrayList<DbHistoryEntry> pendingEntries;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        // A closed helper is reopened by getWritableDatabase rather than replaced; the context is
        // used only when the first instance is built.
        if (instance == null || !instance.isOpen()) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    // The empty braces create an anonymous subclass, because DatabaseHelper is
                    // abstract.
                    instance = new DatabaseHelper(context) {
                    };
                }
                if (!instance.isOpen()) {
                    instance.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DbHistoryEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // backup existed datas
            backupEntries();
            // upgrade tables
            TableUtils.dropTable(connectionSource, DbHistoryEntry.class, true);
            onCreate(database, connectionSource);
            // revert data from backup
            restoreEntries();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        // While closed this returns null instead of throwing, so callers must handle a null DAO.
        if (!isOpen()) {
            return null;
        }
        dao = super.getDao(clazz);
        return dao;
    }

    @Override
    public void close() {
        super.close();
    }


    protected void backupEntries() {
        HistoryRepository history = HistoryRepository.getInstance();
        pendingEntries = history.queryHistory();
    }

    protected void restoreEntries() {
        if (pendingEntries == null || pendingEntries.size() <= 0) {
            return;
        }
        HistoryRepository history = HistoryRepository.getInstance();
        history.insertAll(pendingEntries);
    }
}

/*
 * Defines the greenDAO schema of four tables. The static helpers create or drop them in one fixed
 * order, OpenHelper runs them when SQLite opens a new or older database, and an instance registers
 * the four DAO classes so that newSession can hand each DAO a configuration.
 */
package greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the app's schema: creates its tables and opens sessions on the database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade, which drops all
     * stored data.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database tables. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TableUserAccounts.createTable(db, ifNotExists);
        TableDeviceGroups.createTable(db, ifNotExists);
        TableDevices.createTable(db, ifNotExists);
        TableActionHistory.createTable(db, ifNotExists);
    }

    /** Drops underlying database tables. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TableUserAccounts.dropTable(db, ifExists);
        TableDeviceGroups.dropTable(db, ifExists);
        TableDevices.dropTable(db, ifExists);
        TableActionHistory.dropTable(db, ifExists);
    }

    /**
     * Creates the tables on a new database; an older schema is dropped and created again.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name) {
            // null selects the default cursor factory.
            super(context, name, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped with its rows and then made again empty; nothing is migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap, which DaoSession clones per DAO; a DAO left out here
        // makes the DaoSession lookup fail.
        registerDaoClass(TableUserAccounts.class);
        registerDaoClass(TableDeviceGroups.class);
        registerDaoClass(TableDevices.class);
        registerDaoClass(TableActionHistory.class);
    }

    public DaoSession newSession() {
        // Session scope caches loaded entities by key within the session;
        // RemoteAssistantApplication passes None instead.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}

/*
 * Maps UserAccount entities to the USER_ACCOUNTS SQLite table for greenDAO. The static methods
 * create and drop the table, bindValues writes an entity into a statement, and readEntity reads
 * one back from a cursor row. All of these follow one column order: id, userId, controllerId,
 * controllerMacAddress, serviceUrl. Every column may be NULL, and each nullable value is guarded
 * on both the write and the read path. After an insert, the row id is written back as the entity's
 * key.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER_ACCOUNTS.
 */
public class TableUserAccounts extends AbstractDao<UserAccount, Long> {

    public static final String TABLENAME = "USER_ACCOUNTS";

    /**
     * Properties of entity UserAccount.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * UserId is a boxed Long here, and its column is UNIQUE. Inserting a second account with
         * the same non-null userId fails, while several rows with a null userId are allowed,
         * because SQLite treats NULLs as distinct under UNIQUE.
         */
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property ControllerId = new Property(2, Long.class, "controllerId", false, "CONTROLLER_ID");
        public final static Property ControllerMacAddress = new Property(3, String.class, "controllerMacAddress", false, "CONTROLLER_MAC_ADDRESS");
        public final static Property ServiceUrl = new Property(4, String.class, "serviceUrl", false, "SERVICE_URL");
    }

    public TableUserAccounts(DaoConfig config) {
        super(config);
    }

    public TableUserAccounts(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_ACCOUNTS' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'USER_ID' INTEGER UNIQUE," + // 1: userId
                "'CONTROLLER_ID' INTEGER," + // 2: controllerId
                "'CONTROLLER_MAC_ADDRESS' TEXT," + // 3: controllerMacAddress
                "'SERVICE_URL' TEXT);"); // 4: serviceUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_ACCOUNTS'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserAccount entity) {
        // This statement can be reused for many entities. Clearing first makes every value skipped
        // below bind NULL rather than a value left over from a previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Each field is bound only when it is non-null, so a null userId, controllerId, address or
        // URL reaches the table as NULL.
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }

        Long controllerId = entity.getControllerId();
        if (controllerId != null) {
            stmt.bindLong(3, controllerId);
        }

        String controllerMacAddress = entity.getControllerMacAddress();
        if (controllerMacAddress != null) {
            stmt.bindString(4, controllerMacAddress);
        }

        String serviceUrl = entity.getServiceUrl();
        if (serviceUrl != null) {
            stmt.bindString(5, serviceUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserAccount readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before it is read. A NULL controllerId therefore
        // comes back as null rather than as a number, and with offset 2 the serviceUrl is read
        // from column 6.
        return new UserAccount( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // controllerId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // controllerMacAddress
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // serviceUrl
        );
    }

    @Override
    public void readEntity(Cursor cursor, UserAccount entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setControllerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setControllerMacAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setServiceUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(UserAccount entity, long rowId) {
        // Storing the row id on the entity keeps it in step with the table, so getKey returns the
        // id for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserAccount entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

/*
 * Maps DeviceGroup entities to the DEVICE_GROUPS SQLite table for greenDAO. createTable and
 * dropTable manage the schema, bindValues writes an entity into an insert or update statement, and
 * the two readEntity methods turn a cursor row back into an entity. Column order is fixed as id,
 * groupId, name, userId, and the Properties ordinals, the bind indexes (each one higher) and the
 * cursor offsets all follow it.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DEVICE_GROUPS.
 */
public class TableDeviceGroups extends AbstractDao<DeviceGroup, Long> {

    public static final String TABLENAME = "DEVICE_GROUPS";

    /**
     * Properties of entity DeviceGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag makes _id the key. Its boxed Long type lets a new
         * entity carry null, so SQLite assigns the row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property UserId = new Property(3, long.class, "userId", false, "USER_ID");
    }

    public TableDeviceGroups(DaoConfig config) {
        super(config);
    }

    public TableDeviceGroups(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DEVICE_GROUPS' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'GROUP_ID' INTEGER NOT NULL," + // 1: groupId
                "'NAME' TEXT," + // 2: name
                "'USER_ID' INTEGER NOT NULL);"); // 3: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DEVICE_GROUPS'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DeviceGroup entity) {
        // A null id or name is left unbound. Clearing first makes such a slot bind NULL instead of
        // a value bound earlier on this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // groupId and userId are primitives, so they are bound on every call, which matches their
        // NOT NULL columns.
        stmt.bindLong(2, entity.getGroupId());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getUserId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeviceGroup readEntity(Cursor cursor, int offset) {
        // Offset is where this entity's columns start in the row. With offset 4, for example, name
        // is read from column 6 and comes back null when that column is NULL.
        return new DeviceGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getLong(offset + 3) // userId
        );
    }

    @Override
    public void readEntity(Cursor cursor, DeviceGroup entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(DeviceGroup entity, long rowId) {
        // The new row id becomes the entity's id, so the same object can later be updated or
        // deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeviceGroup entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

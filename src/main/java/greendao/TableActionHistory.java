/*
 * greenDAO DAO that maps HistoryRecord to ACTION_HISTORY. Static helpers create and drop the
 * table, bindValues writes an entity's fields into an insert or update statement, and the
 * readEntity methods turn a cursor row back into an entity. Column positions 0 to 8 tie these
 * together: Property ordinals, table columns and cursor offsets must agree, and bind indices are
 * the same positions shifted up by one.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table ACTION_HISTORY.
 */
public class TableActionHistory extends AbstractDao<HistoryRecord, Long> {

    public static final String TABLENAME = "ACTION_HISTORY";

    /**
     * Properties of entity HistoryRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only the primary key is flagged true; its column is _id, the name Android cursor
         * adapters expect.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceAddress = new Property(1, String.class, "deviceAddress", false, "DEVICE_ADDRESS");
        public final static Property ActionText = new Property(2, String.class, "actionText", false, "ACTION_TEXT");
        public final static Property ActionDate = new Property(3, String.class, "actionDate", false, "ACTION_DATE");
        public final static Property CssClass = new Property(4, String.class, "cssClass", false, "CSS_CLASS");
        public final static Property Value = new Property(5, String.class, "value", false, "VALUE");
        public final static Property PreviousValue = new Property(6, String.class, "previousValue", false, "PREVIOUS_VALUE");
        public final static Property FormattedDate = new Property(7, String.class, "formattedDate", false, "FORMATTED_DATE");
        /**
         * Ordinal 8 is read at cursor offset + 8 and bound at index 9.
         */
        public final static Property TimezoneOffset = new Property(8, Integer.class, "timezoneOffset", false, "TIMEZONE_OFFSET");
    }

    /**
     * Builds the DAO without a session; DaoSession uses the two-argument form.
     */
    public TableActionHistory(DaoConfig config) {
        super(config);
    }

    public TableActionHistory(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists throws SQLException;
        // DaoMaster.OpenHelper passes false only on a new database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, so an insert without an id gets one
        // assigned. No other column has a constraint, so every field may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'ACTION_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'DEVICE_ADDRESS' TEXT," + // 1: deviceAddress
                "'ACTION_TEXT' TEXT," + // 2: actionText
                "'ACTION_DATE' TEXT," + // 3: actionDate
                "'CSS_CLASS' TEXT," + // 4: cssClass
                "'VALUE' TEXT," + // 5: value
                "'PREVIOUS_VALUE' TEXT," + // 6: previousValue
                "'FORMATTED_DATE' TEXT," + // 7: formattedDate
                "'TIMEZONE_OFFSET' INTEGER);"); // 8: timezoneOffset
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACTION_HISTORY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HistoryRecord entity) {
        // The compiled statement is reused; clearing first makes each field skipped below bind as
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indices start at 1, one above the Property ordinal: id, ordinal 0, binds at 1.
            stmt.bindLong(1, id);
        }

        String deviceAddress = entity.getDeviceAddress();
        if (deviceAddress != null) {
            stmt.bindString(2, deviceAddress);
        }

        String actionText = entity.getActionText();
        if (actionText != null) {
            stmt.bindString(3, actionText);
        }

        String actionDate = entity.getActionDate();
        if (actionDate != null) {
            stmt.bindString(4, actionDate);
        }

        String cssClass = entity.getCssClass();
        if (cssClass != null) {
            stmt.bindString(5, cssClass);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(6, value);
        }

        String previousValue = entity.getPreviousValue();
        if (previousValue != null) {
            stmt.bindString(7, previousValue);
        }

        String formattedDate = entity.getFormattedDate();
        if (formattedDate != null) {
            stmt.bindString(8, formattedDate);
        }

        Integer timezoneOffset = entity.getTimezoneOffset();
        if (timezoneOffset != null) {
            // The Integer widens to long; SQLite stores it as INTEGER.
            stmt.bindLong(9, timezoneOffset);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; with offset 0 the key is
        // column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public HistoryRecord readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal: with offset 3, id comes from column 3
        // and timezoneOffset from column 11.
        return new HistoryRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceAddress
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // actionText
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // actionDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cssClass
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // value
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // previousValue
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // formattedDate
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // timezoneOffset
        );
    }

    @Override
    public void readEntity(Cursor cursor, HistoryRecord entity, int offset) {
        // Fills an existing entity instead of building one, overwriting every field, nulls
        // included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActionText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setActionDate(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCssClass(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPreviousValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFormattedDate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimezoneOffset(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(HistoryRecord entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes find its
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryRecord entity) {
        // A null entity, or one not yet inserted, gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

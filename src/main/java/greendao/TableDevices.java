/*
 * Maps Device objects to rows of the SQLite table DEVICES through greenDAO's AbstractDao, keyed by
 * a Long id held in the _id column. The static Properties list gives each of the 29 columns an
 * ordinal, and that ordinal ties the other members together. createTable declares the columns in
 * that order. bindValues writes each value to parameter ordinal + 1 for insert and update
 * statements, and both readEntity methods read each value from cursor column offset + ordinal.
 * createTable must run before any reads or writes, and updateKeyAfterInsert copies the row id
 * SQLite assigns back into a newly inserted Device.
 */
package greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DEVICES.
 */
public class TableDevices extends AbstractDao<Device, Long> {

    /**
     * Table name for this DAO; the SQL strings below spell DEVICES out themselves rather than
     * reading this constant, so a rename must touch both.
     */
    public static final String TABLENAME = "DEVICES";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes the ordinal, Java type, entity field name, primary-key flag and
         * column name, and only Id is flagged as the key. Ordinals must stay 0..28 without gaps
         * and in the same order as the columns in createTable, the parameter indexes in bindValues
         * and the cursor offsets in readEntity, because all four are matched by position alone.
         * UserId uses primitive long, matching its NOT NULL column, while the other numeric fields
         * are boxed so they can hold null.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
	    public final static Property ListIcon = new Property(1, String.class, "listIcon", false, "LIST_ICON");
	    public final static Property ListFriendlyText = new Property(2, String.class, "listFriendlyText", false, "LIST_FRIENDLY_TEXT");
	    public final static Property ListTemplate = new Property(3, String.class, "listTemplate", false, "LIST_TEMPLATE");
		public final static Property PopupTemplate = new Property(4, String.class, "popupTemplate", false, "POPUP_TEMPLATE");
        public final static Property DeviceAddress = new Property(5, String.class, "deviceAddress", false, "DEVICE_ADDRESS");
		public final static Property Name = new Property(6, String.class, "name", false, "NAME");
		public final static Property IsEnabled = new Property(7, Boolean.class, "isEnabled", false, "IS_ENABLED");
		public final static Property HasDisableRefresh = new Property(8, Boolean.class, "hasDisableRefresh", false, "HAS_DISABLE_REFRESH");
		public final static Property CustomDeviceView = new Property(9, String.class, "customDeviceView", false, "CUSTOM_DEVICE_VIEW");
		public final static Property BatteryLevel = new Property(10, Integer.class, "batteryLevel", false, "BATTERY_LEVEL");
		public final static Property HasError = new Property(11, Boolean.class, "hasError", false, "HAS_ERROR");
		public final static Property IsOffline = new Property(12, Boolean.class, "isOffline", false, "IS_OFFLINE");
		public final static Property UserId = new Property(13, long.class, "userId", false, "USER_ID");
        public final static Property GroupId = new Property(14, Long.class, "groupId", false, "GROUP_ID");
		public final static Property StateValue = new Property(15, Integer.class, "stateValue", false, "STATE_VALUE");
		public final static Property CoolPoints = new Property(16, Integer.class, "coolPoints", false, "COOL_POINTS");
		public final static Property HeatPoints = new Property(17, Integer.class, "heatPoints", false, "HEAT_POINTS");
		public final static Property ThermostatMode = new Property(18, Integer.class, "thermostatMode", false, "THERMOSTAT_MODE");
		public final static Property HeatCoolState = new Property(19, Integer.class, "heatCoolState", false, "HEAT_COOL_STATE");
		public final static Property FanState = new Property(20, Integer.class, "fanState", false, "FAN_STATE");
		public final static Property IsHeatPoint = new Property(21, Boolean.class, "isHeatPoint", false, "IS_HEAT_POINT");
		public final static Property HasAutoModeSupport = new Property(22, Boolean.class, "hasAutoModeSupport", false, "HAS_AUTO_MODE_SUPPORT");
		public final static Property HasMotionDetector = new Property(23, Boolean.class, "hasMotionDetector", false, "HAS_MOTION_DETECTOR");
		public final static Property HasMultisensor = new Property(24, Boolean.class, "hasMultisensor", false, "HAS_MULTISENSOR");
		public final static Property IsMotionDetectorEnabled = new Property(25, Boolean.class, "isMotionDetectorEnabled", false, "IS_MOTION_DETECTOR_ENABLED");
		public final static Property Humidity = new Property(26, Integer.class, "humidity", false, "HUMIDITY");
		public final static Property Temperature = new Property(27, Integer.class, "temperature", false, "TEMPERATURE");
		public final static Property Luminance = new Property(28, Integer.class, "luminance", false, "LUMINANCE");
    }

    /**
     * Builds the DAO from a DaoConfig alone, with no DaoSession attached.
     */
    public TableDevices(DaoConfig config) {
        super(config);
    }

    /**
     * Builds the DAO attached to a DaoSession, which is passed on to the AbstractDao base together
     * with the config.
     */
    public TableDevices(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so with ifNotExists true a second
        // call on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which makes it SQLite's rowid, so inserting with a null id
        // lets SQLite pick the key. Only DEVICE_ADDRESS and USER_ID are NOT NULL. Booleans are
        // kept as INTEGER 1 or 0 and turned back into Boolean by readEntity.
        db.execSQL("CREATE TABLE " + constraint + "'DEVICES' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'LIST_ICON' TEXT," + // 1: listIcon
				"'LIST_FRIENDLY_TEXT' TEXT," + // 2: listFriendlyText
                "'LIST_TEMPLATE' TEXT," + // 3: listTemplate
				"'POPUP_TEMPLATE' TEXT," + // 4: popupTemplate
				"'DEVICE_ADDRESS' TEXT NOT NULL ," + // 5: deviceAddress
				"'NAME' TEXT," + // 6: name
				"'IS_ENABLED' INTEGER," + // 7: isEnabled
				"'HAS_DISABLE_REFRESH' INTEGER," + // 8: hasDisableRefresh
				"'CUSTOM_DEVICE_VIEW' TEXT," + // 9: customDeviceView
				"'BATTERY_LEVEL' INTEGER," + // 10: batteryLevel
				"'HAS_ERROR' INTEGER," + // 11: hasError
				"'IS_OFFLINE' INTEGER," + // 12: isOffline
				"'USER_ID' INTEGER NOT NULL ," + // 13: userId
                "'GROUP_ID' INTEGER," + // 14: groupId
				"'STATE_VALUE' INTEGER," + // 15: stateValue
				"'COOL_POINTS' INTEGER," + // 16: coolPoints
				"'HEAT_POINTS' INTEGER," + // 17: heatPoints
				"'THERMOSTAT_MODE' INTEGER," + // 18: thermostatMode
				"'HEAT_COOL_STATE' INTEGER," + // 19: heatCoolState
				"'FAN_STATE' INTEGER," + // 20: fanState
				"'IS_HEAT_POINT' INTEGER," + // 21: isHeatPoint
				"'HAS_AUTO_MODE_SUPPORT' INTEGER," + // 22: hasAutoModeSupport
				"'HAS_MOTION_DETECTOR' INTEGER," + // 23: hasMotionDetector
				"'HAS_MULTISENSOR' INTEGER," + // 24: hasMultisensor
				"'IS_MOTION_DETECTOR_ENABLED' INTEGER," + // 25: isMotionDetectorEnabled
				"'HUMIDITY' INTEGER," + // 26: humidity
				"'TEMPERATURE' INTEGER," + // 27: temperature
	            "'LUMINANCE' INTEGER);"); // 28: luminance

        // Uniqueness covers the pair of address and group id, so one address may appear once per
        // group. SQLite treats NULLs as distinct in a unique index, so two rows with the same
        // address and a null GROUP_ID are both accepted. An insert repeating an address with the
        // same non-null group id fails.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DEVICES_DEVICE_ADDRESS_GROUP_ID ON DEVICES" +
                " (DEVICE_ADDRESS,GROUP_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the unique index together with the table, so no separate DROP INDEX is
        // needed. With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DEVICES'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // greenDAO reuses the compiled statement across entities, and null fields below are
        // skipped rather than bound. Clearing first is what makes a skipped parameter NULL instead
        // of the previous entity's value.
        stmt.clearBindings();

        // Parameter indexes are 1-based, one above each Property ordinal: id (ordinal 0) goes to
        // 1, name (ordinal 6) to 7, luminance (ordinal 28) to 29. A null id leaves parameter 1
        // NULL so SQLite assigns the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
		String listIcon = entity.getListIcon();
		if (listIcon != null) {
			stmt.bindString(2, listIcon);
		}

		String listFriendlyText = entity.getListFriendlyText();
		if (listFriendlyText != null) {
			stmt.bindString(3, listFriendlyText);
		}
		String listTemplate = entity.getListTemplate();
		if (listTemplate != null) {
			stmt.bindString(4, listTemplate);
		}
		String popupTemplate = entity.getPopupTemplate();
		if (popupTemplate != null) {
			stmt.bindString(5, popupTemplate);
		}
        // Bound without a null check to match the NOT NULL column. Android's bindString rejects a
        // null value with IllegalArgumentException, so a Device needs an address before insert or
        // update.
        stmt.bindString(6, entity.getDeviceAddress());

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(7, name);
		}
 
		// Booleans are written as 1 for true and 0 for false; for example isEnabled true binds 1L
		// at parameter 8.
		Boolean isEnabled = entity.getIsEnabled();
		if (isEnabled != null) {
			stmt.bindLong(8, isEnabled ? 1L: 0L);
		}
 
		Boolean hasDisableRefresh = entity.getHasDisableRefresh();
		if (hasDisableRefresh != null) {
			stmt.bindLong(9, hasDisableRefresh ? 1L: 0L);
		}
 
		String customDeviceView = entity.getCustomDeviceView();
		if (customDeviceView != null) {
			stmt.bindString(10, customDeviceView);
		}
 
		// Integer values widen to long for bindLong, so a battery level of 85 binds as 85L at
		// parameter 11.
		Integer batteryLevel = entity.getBatteryLevel();
		if (batteryLevel != null) {
			stmt.bindLong(11, batteryLevel);
		}
 
		Boolean hasError = entity.getHasError();
		if (hasError != null) {
			stmt.bindLong(12, hasError ? 1L: 0L);
		}
 
		Boolean isOffline = entity.getIsOffline();
		if (isOffline != null) {
			stmt.bindLong(13, isOffline ? 1L: 0L);
		}
        // userId has no null check, matching its NOT NULL column and primitive long Property.
        stmt.bindLong(14, entity.getUserId());
 
		// groupId stays NULL when absent, and the unique index on address and group then does not
		// count that row as a duplicate of another with the same address.
		Long groupId = entity.getGroupId();
		if (groupId != null) {
			stmt.bindLong(15, groupId);
		}
 
		Integer stateValue = entity.getStateValue();
		if (stateValue != null) {
			stmt.bindLong(16, stateValue);
		}
 
		Integer coolPoints = entity.getCoolPoints();
		if (coolPoints != null) {
			stmt.bindLong(17, coolPoints);
		}
 
		Integer heatPoints = entity.getHeatPoints();
		if (heatPoints != null) {
			stmt.bindLong(18, heatPoints);
		}
 
		Integer thermostatMode = entity.getThermostatMode();
		if (thermostatMode != null) {
			stmt.bindLong(19, thermostatMode);
		}
 
		Integer heatCoolState = entity.getHeatCoolState();
		if (heatCoolState != null) {
			stmt.bindLong(20, heatCoolState);
		}
 
		Integer fanState = entity.getFanState();
		if (fanState != null) {
			stmt.bindLong(21, fanState);
		}
 
		Boolean isHeatPoint = entity.getIsHeatPoint();
		if (isHeatPoint != null) {
			stmt.bindLong(22, isHeatPoint ? 1L: 0L);
		}
 
		Boolean hasAutoModeSupport = entity.getHasAutoModeSupport();
		if (hasAutoModeSupport != null) {
			stmt.bindLong(23, hasAutoModeSupport ? 1L: 0L);
		}
 
		Boolean hasMotionDetector = entity.getHasMotionDetector();
		if (hasMotionDetector != null) {
			stmt.bindLong(24, hasMotionDetector ? 1L: 0L);
		}
 
		Boolean hasMultisensor = entity.getHasMultisensor();
		if (hasMultisensor != null) {
			stmt.bindLong(25, hasMultisensor ? 1L: 0L);
		}
 
		Boolean isMotionDetectorEnabled = entity.getIsMotionDetectorEnabled();
		if (isMotionDetectorEnabled != null) {
			stmt.bindLong(26, isMotionDetectorEnabled ? 1L: 0L);
		}
 
		Integer humidity = entity.getHumidity();
		if (humidity != null) {
			stmt.bindLong(27, humidity);
		}
 
		Integer temperature = entity.getTemperature();
		if (temperature != null) {
			stmt.bindLong(28, temperature);
		}
 
		Integer luminance = entity.getLuminance();
		if (luminance != null) {
			stmt.bindLong(29, luminance);
		}


	}

    @Override
	@SuppressWarnings("NullableProblems")
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of the entity's slice of the cursor, hence offset + 0;
        // a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Reads the 29 columns by position from offset, so the entity's columns may start anywhere
        // in a wider cursor row. Nullable columns check isNull first and yield null. Booleans come
        // from getShort(...) != 0, so any nonzero value, say 2, reads as true. deviceAddress and
        // userId are read without the check because their columns are NOT NULL.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // listIcon
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // listFriendlyText
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // listTemplate
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // popupTemplate
            cursor.getString(offset + 5), // deviceAddress
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
			cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isEnabled
			cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // hasDisableRefresh
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // customDeviceView
			cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // batteryLevel
			cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // hasError
			cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isOffline
            cursor.getLong(offset + 13), // userId
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // groupId
			cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // stateValue
			cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // coolPoints
			cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // heatPoints
			cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // thermostatMode
			cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // heatCoolState
			cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // fanState
			cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // isHeatPoint
			cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // hasAutoModeSupport
			cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // hasMotionDetector
			cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // hasMultisensor
			cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // isMotionDetectorEnabled
			cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // humidity
			cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // temperature
	        cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28) // luminance
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        // Refills an existing Device using the same positions and null rules as the constructing
        // readEntity. Every field is overwritten, and a field is set to null when its column is
        // NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setListIcon(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setListFriendlyText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setListTemplate(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setPopupTemplate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // deviceAddress and, below, userId are again read without isNull, relying on their NOT
        // NULL columns.
        entity.setDeviceAddress(cursor.getString(offset + 5));
		entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setIsEnabled(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
		entity.setHasDisableRefresh(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
		entity.setCustomDeviceView(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setBatteryLevel(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
		entity.setHasError(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
		entity.setIsOffline(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setUserId(cursor.getLong(offset + 13));
        entity.setGroupId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
		entity.setStateValue(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
		entity.setCoolPoints(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
		entity.setHeatPoints(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
		entity.setThermostatMode(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
		entity.setHeatCoolState(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
		entity.setFanState(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
		entity.setIsHeatPoint(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
		entity.setHasAutoModeSupport(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
		entity.setHasMotionDetector(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
		entity.setHasMultisensor(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
		entity.setIsMotionDetectorEnabled(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
		entity.setHumidity(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
		entity.setTemperature(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
		entity.setLuminance(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
     }
    
    @SuppressWarnings("NullableProblems")
	@Override
    protected Long updateKeyAfterInsert(Device entity, long rowId) {
        // After an insert, SQLite's row id equals the _id value because _id is the INTEGER PRIMARY
        // KEY. Storing it gives a Device inserted with a null id its new key.
        entity.setId(rowId);
        return rowId;
    }
    
    @SuppressWarnings("NullableProblems")
	@Override
    public Long getKey(Device entity) {
        // Returns null both for a null entity and for one not yet inserted whose id is still null.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Always true, so the AbstractDao base allows update operations for Device entities.
        return true;
    }

}

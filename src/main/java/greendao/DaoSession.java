/*
 * Builds the four table DAOs of one session over a shared database and registers each under its
 * entity class. Each DAO gets a clone of the master's configuration, so the identity scope chosen
 * for this session stays apart from other sessions.
 */
package greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per table, each with its own copy of the master's DAO configuration.
 */
public class DaoSession extends AbstractDaoSession {

    private final TableUserAccounts tableUserAccounts;
    private final TableDeviceGroups tableDeviceGroups;
    private final TableDevices tableDevices;
    private final TableActionHistory tableActionHistory;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        tableUserAccounts = new TableUserAccounts(config(daoConfigMap, TableUserAccounts.class, type), this);
        tableDeviceGroups = new TableDeviceGroups(config(daoConfigMap, TableDeviceGroups.class, type), this);
        tableDevices = new TableDevices(config(daoConfigMap, TableDevices.class, type), this);
        tableActionHistory = new TableActionHistory(config(daoConfigMap, TableActionHistory.class, type), this);

        // Maps each entity class to its DAO, which the base session uses for its generic methods
        // that take an entity, such as insert or delete.
        registerDao(UserAccount.class, tableUserAccounts);
        registerDao(DeviceGroup.class, tableDeviceGroups);
        registerDao(Device.class, tableDevices);
        registerDao(HistoryRecord.class, tableActionHistory);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // get returns null for a DAO class DaoMaster did not register, and the clone call then
        // throws NullPointerException.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // With IdentityScopeType.None no cache is kept, so each load builds new objects.
        config.initIdentityScope(type);
        return config;
    }

    public TableUserAccounts getTableUserAccounts() {
        return tableUserAccounts;
    }

    public TableDeviceGroups getTableDeviceGroups() {
        return tableDeviceGroups;
    }

    public TableDevices getTableDevices() {
        return tableDevices;
    }

    public TableActionHistory getTableActionHistory() {
        return tableActionHistory;
    }
}

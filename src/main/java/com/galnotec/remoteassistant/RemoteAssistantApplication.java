package com.galnotec.remoteassistant;

import android.app.Application;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import greendao.DaoMaster;
import greendao.DaoSession;

/**
 * The application: opens the app's SQLite database and keeps the greenDAO session over it.
 */
public class RemoteAssistantApplication extends Application {
  private static final String DATABASE_NAME = "remoteassistant.db";

  private DaoSession _daoSession;

  @Override
  public void onCreate() {
    super.onCreate();
    // Services write from their worker threads while screens read, so entities are not cached.
    DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(this, DATABASE_NAME);
    _daoSession = new DaoMaster(helper.getWritableDatabase()).newSession(IdentityScopeType.None);
  }

  public DaoSession getDaoSession() {
    return _daoSession;
  }
}

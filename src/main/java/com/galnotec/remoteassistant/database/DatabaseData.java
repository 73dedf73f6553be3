/*
 * Reads and writes user account rows through the application's shared DAO session. It looks up a
 * single account by user id and inserts or replaces whole account records.
 */
package com.galnotec.remoteassistant.database;

import android.content.Context;

import com.galnotec.remoteassistant.RemoteAssistantApplication;

import greendao.TableUserAccounts;
import greendao.UserAccount;

import junit.framework.Assert;

public class DatabaseData
{
	public static UserAccount getUserInfo(Context context, long userId)
	{
		Assert.assertTrue(userId > 0);
		// unique() returns null when no row matches and throws when several rows share the id.
		return accountTable(context).queryBuilder().where(TableUserAccounts.Properties.UserId.eq(userId)).unique();
	}

	public static void insertOrUpdateUserInfo(Context context, UserAccount accountInfo)
	{
		accountTable(context).insertOrReplace(accountInfo);
	}

	private static TableUserAccounts accountTable(Context context)
	{
		return ((RemoteAssistantApplication) context.getApplicationContext()).getDaoSession().getTableUserAccounts();
	}
}

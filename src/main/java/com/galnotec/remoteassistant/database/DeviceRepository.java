/*
 * Static helpers over the application's DAO session for device groups, devices and per-device
 * action history, scoped by user id or device address. Groups and history are replaced wholesale:
 * they are deleted for a user or address and then re-inserted in batches. updateDevice instead
 * copies fresh field values onto every stored row that shares an address. idDeviceType classifies
 * a device purely from its template and icon strings, with no database access.
 */
package com.galnotec.remoteassistant.database;

import android.content.Context;
import android.text.TextUtils;

import com.galnotec.remoteassistant.RemoteAssistantApplication;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import greendao.Device;
import greendao.DeviceGroup;
import greendao.HistoryRecord;
import greendao.TableActionHistory;
import greendao.TableDeviceGroups;
import greendao.TableDevices;

import java.util.Collection;
import java.util.List;

public class DeviceRepository
{
	/**
	 * Categories returned by idDeviceType; UNKNOWN covers both a null device and a device that
	 * matches no rule.
	 */
	public enum DeviceType
	{
		SWITCH,
		LIGHT_DIMMER,
		THERMOSTAT,
		DOOR,
		LOCK,
		FOSCAM,
		MULTISENSOR_TEMPERATURE,
		WATER_TEMPERATURE_SENSOR,
		SMOKE_ALARM,
		WATER_ALARM,
		UNKNOWN
	}




	private DeviceRepository()
	{
	}

	public static void updateDeviceGroups(Context context, Collection<DeviceGroup> devGroups)
	{
		// Runs insertOrReplace in one transaction, so a group whose key already exists is
		// overwritten and new ones are added. Groups not in the collection stay stored unless
		// clearDeviceGroups runs first, as saveGroupsToDatabase does.
		deviceGroupTable(context).insertOrReplaceInTx(devGroups);
	}

	public static void clearDeviceGroups(Context context, long userId)
	{
		TableDeviceGroups table = deviceGroupTable(context);
		// Loads this user's groups and deletes exactly those rows in one transaction, so other
		// users' groups stay.
		table.deleteInTx(getDeviceGroups(context, userId));
	}

	public static List<DeviceGroup> getDeviceGroups(Context context, long userId)
	{
		return deviceGroupTable(context).queryBuilder().where(TableDeviceGroups.Properties.UserId.eq(userId)).list();
	}

	private static TableDeviceGroups deviceGroupTable(Context context)
	{
		return ((RemoteAssistantApplication) context.getApplicationContext()).getDaoSession().getTableDeviceGroups();
	}

	public static void clearDevicesInGroup(Context context, long userId, long devGroupId)
	{
		TableDevices table = deviceTable(context);
		QueryBuilder<Device> qb = table.queryBuilder();
		// Both user and group must match; deleting by group id alone would also remove another
		// user's devices in a group with the same id.
		WhereCondition condition = qb.and(TableDevices.Properties.UserId.eq(userId), TableDevices.Properties.GroupId.eq(devGroupId));
		table.deleteInTx(qb.where(condition).list());
	}

	public static void updateDevices(Context context, List<Device> devices)
	{
		TableDevices table = deviceTable(context);
		// Rows with an existing key are overwritten and the others are inserted; stored devices
		// missing from the list are kept.
		table.insertOrReplaceInTx(devices);
	}

	public static List<Device> getDeviceListInGroup(Context context, long userId, long deviceGroupId)
	{
		TableDevices table = deviceTable(context);
		QueryBuilder<Device> qb = table.queryBuilder();
		WhereCondition condition = qb.and(TableDevices.Properties.UserId.eq(userId), TableDevices.Properties.GroupId.eq(deviceGroupId));
		return qb.where(condition).list();
	}

	public static List<Device> getAllDeviceList(Context context, long userId)
	{
		TableDevices table = deviceTable(context);
		QueryBuilder<Device> qb = table.queryBuilder().where(TableDevices.Properties.UserId.eq(userId));
		return qb.list();
	}

	private static TableDevices deviceTable(Context context)
	{
		return ((RemoteAssistantApplication) context.getApplicationContext()).getDaoSession().getTableDevices();
	}

	public static void updateHistoryForDevice(Context context, List<HistoryRecord> historyRecords, String deviceAddress)
	{
		TableActionHistory table = historyTable(context);
		// Old history for the address is removed before the new records go in, so the stored
		// history equals the latest response, and an empty list leaves none. The delete and the
		// insert run as separate transactions.
		table.deleteInTx(getHistoryForDevice(context, deviceAddress));
		table.insertOrReplaceInTx(historyRecords);
	}

	private static TableActionHistory historyTable(Context context)
	{
		return ((RemoteAssistantApplication) context.getApplicationContext()).getDaoSession().getTableActionHistory();
	}

	public static List<HistoryRecord> getHistoryForDevice(Context context, String deviceAddress)
	{
		return historyTable(context).queryBuilder().where(TableActionHistory.Properties.DeviceAddress.eq(deviceAddress)).list();
	}

	public static void updateDevice(Context context, Device device)
	{
		TableDevices table = deviceTable(context);
		// Matches by address only, across all users and groups, so every stored copy of the device
		// is refreshed.
		List<Device> devList = table.queryBuilder().where(TableDevices.Properties.DeviceAddress.eq(device.getDeviceAddress())).list();
		if (devList != null)
		{
			for (Device d : devList)
			{
				// Copies display and state fields only; user id, group id and address are not
				// copied, so each row keeps its owner and group.
				d.setListIcon(device.getListIcon());
				d.setListFriendlyText(device.getListFriendlyText());
				d.setListTemplate(device.getListTemplate());
				d.setPopupTemplate(device.getPopupTemplate());
				d.setName(device.getName());
				d.setIsEnabled(device.getIsEnabled());
				d.setHasDisableRefresh(device.getHasDisableRefresh());
				d.setCustomDeviceView(device.getCustomDeviceView());
				d.setBatteryLevel(device.getBatteryLevel());
				d.setHasError(device.getHasError());
				d.setIsOffline(device.getIsOffline());
				d.setStateValue(device.getStateValue());
				d.setCoolPoints(device.getCoolPoints());
				d.setHeatPoints(device.getHeatPoints());
				d.setThermostatMode(device.getThermostatMode());
				d.setHeatCoolState(device.getHeatCoolState());
				d.setFanState(device.getFanState());
				d.setIsHeatPoint(device.getIsHeatPoint());
				d.setHasAutoModeSupport(device.getHasAutoModeSupport());
				d.setHasMotionDetector(device.getHasMotionDetector());
				d.setHasMultisensor(device.getHasMultisensor());
				d.setIsMotionDetectorEnabled(device.getIsMotionDetectorEnabled());
				d.setHumidity(device.getHumidity());
				d.setTemperature(device.getTemperature());
				d.setLuminance(device.getLuminance());
				table.update(d);
			}
		}
	}

	/**
	 * Checks run in a fixed order and the first hit wins, so the order is part of the rule.
	 * Example: listTemplate "Thermostat" with popupTemplate "DimmerPopup" yields SWITCH, because
	 * the popup check comes before the thermostat check.
	 */
	public static DeviceType idDeviceType(Device device)
	{
		DeviceType type;
		if(device == null)
		{
			type = DeviceType.UNKNOWN;
		}
		else
		{
			String listTemplate = device.getListTemplate();
			String popupTemplate = device.getPopupTemplate();
			String listIcon = device.getListIcon();
			// Exact, case-sensitive match: "dimmer" in lower case falls through to the later
			// checks.
			if (!TextUtils.isEmpty(listTemplate) && listTemplate.equals("Dimmer"))
			{
				type = DeviceType.LIGHT_DIMMER;
			}
			else if (!TextUtils.isEmpty(popupTemplate) && popupTemplate.toLowerCase().contains("dimmer"))
			{
				// When the list template is not exactly "Dimmer", a popup template containing
				// "dimmer" in any case marks a switch, not a dimmer.
				type = DeviceType.SWITCH;
			}
			else if (!TextUtils.isEmpty(listTemplate) && listTemplate.toLowerCase().contains("thermostat"))
			{
				type = DeviceType.THERMOSTAT;
			}
			else if (!TextUtils.isEmpty(listTemplate) && listTemplate.equals("WaterTemperature"))
			{
				type = DeviceType.WATER_TEMPERATURE_SENSOR;
			}
			else if (!TextUtils.isEmpty(listTemplate) && listTemplate.equals("MultiSensorTemperature"))
			{
				type = DeviceType.MULTISENSOR_TEMPERATURE;
			}
			else if (!TextUtils.isEmpty(listTemplate) && device.getListTemplate().equals("Foscam"))
			{
				type = DeviceType.FOSCAM;
			}
			else if (!TextUtils.isEmpty(popupTemplate) && popupTemplate.equals("DeviceLock"))
			{
				type = DeviceType.LOCK;
			}
			else if (!TextUtils.isEmpty(listIcon) && device.getListIcon().toLowerCase().contains("door"))
			{
				// Icon checks come last and run in order (door, then smoke, then flood), each a
				// case-insensitive substring test on the list icon.
				type = DeviceType.DOOR;
			}
			else if (!TextUtils.isEmpty(listIcon) && device.getListIcon().toLowerCase().contains("smoke"))
			{
				type = DeviceType.SMOKE_ALARM;
			}
			else if (!TextUtils.isEmpty(listIcon) && device.getListIcon().toLowerCase().contains("flood"))
			{
				type = DeviceType.WATER_ALARM;
			}
			else
			{
				type = DeviceType.UNKNOWN;
			}
		}
		return type;
	}


}

/*
 * Parses the "Groups" array with Gson. Each group becomes a DeviceGroup entity, which is stamped
 * with the local user id that the caller supplies.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.gson.annotations.SerializedName;

import greendao.DeviceGroup;

import java.util.Collection;

public final class ApiDeviceGroupsJson {

  @SerializedName("Groups")
  private Collection<DeviceGroupJson> groups;

  public Collection<DeviceGroupJson> getGroups() {
    // Null when the response has no "Groups" key.
    return groups;
  }

  private ApiDeviceGroupsJson() {
  }

  public static final class DeviceGroupJson {
    @SerializedName("GroupId")
    private long groupId;

    @SerializedName("Name")
    private String name;

    /**
     * The JSON carries no user, so userId ties the entity to the signed-in account.
     */
    public final DeviceGroup toDao(long userId) {
      final DeviceGroup g = new DeviceGroup();
      g.setGroupId(groupId);
      g.setName(name);
      g.setUserId(userId);
      return g;
    }

    private DeviceGroupJson() {
    }
  }
}

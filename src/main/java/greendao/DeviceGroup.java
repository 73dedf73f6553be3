/*
 * Entity for one device group: a nullable row key, the group's own number, its name and the owning
 * user id, filled through the full constructor or the setters.
 */
package greendao;

/**
 * Entity mapped to table DEVICE_GROUPS by TableDeviceGroups.
 */
public class DeviceGroup {

    private Long id;
    /**
     * Primitive and separate from id, so it is 0 when not set and need not match the row key.
     */
    private long groupId;
    private String name;
    private long userId;

    public DeviceGroup() {
    }

    public DeviceGroup(Long id, long groupId, String name, long userId) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}

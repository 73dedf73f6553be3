/*
 * Entity for one device row: a plain bean whose values move through the full constructor and the
 * setters. Boxed fields can hold null, standing for a NULL column, while the primitive userId
 * always has a value. Being Serializable lets a Device travel in Bundles and Intents as one
 * object.
 */
package greendao;

import java.io.Serializable;

/**
 * Entity mapped to table DEVICES by TableDevices. Serializable, as it travels in Bundles and Intents.
 */
public class Device implements Serializable {

    /**
     * Fixed at 1, so serialized copies still read back as long as field changes stay compatible
     * with Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A Long rather than long, so a Device can exist without a row key.
     */
    private Long id;
    private String listIcon;
    private String listFriendlyText;
    private String listTemplate;
    private String popupTemplate;
    private String deviceAddress;
    private String name;
    /**
     * Each Boolean field has three states: true, false and null for unknown, so callers must test
     * for null before unboxing.
     */
    private Boolean isEnabled;
    private Boolean hasDisableRefresh;
    private String customDeviceView;
    private Integer batteryLevel;
    private Boolean hasError;
    private Boolean isOffline;
    /**
     * Primitive, so a Device always carries a user id; it is 0 when never set.
     */
    private long userId;
    /**
     * Boxed, so a device may have no group at all.
     */
    private Long groupId;
    /**
     * The Integer fields, from stateValue through the thermostat values to the sensor readings,
     * are null when absent rather than 0.
     */
    private Integer stateValue;
    private Integer coolPoints;
    private Integer heatPoints;
    private Integer thermostatMode;
    private Integer heatCoolState;
    private Integer fanState;
    private Boolean isHeatPoint;
    private Boolean hasAutoModeSupport;
    private Boolean hasMotionDetector;
    private Boolean hasMultisensor;
    private Boolean isMotionDetectorEnabled;
    private Integer humidity;
    private Integer temperature;
    private Integer luminance;

    /**
     * Lets a Device be built empty and filled through setters.
     */
    public Device() {
    }

    /**
     * Takes every field in declaration order; callers passing arguments by position must follow
     * that order when fields are added.
     */
    public Device(Long id, String listIcon, String listFriendlyText, String listTemplate, String popupTemplate, String deviceAddress, String name, Boolean isEnabled, Boolean hasDisableRefresh, String customDeviceView, Integer batteryLevel, Boolean hasError, Boolean isOffline, long userId, Long groupId, Integer stateValue, Integer coolPoints, Integer heatPoints, Integer thermostatMode, Integer heatCoolState, Integer fanState, Boolean isHeatPoint, Boolean hasAutoModeSupport, Boolean hasMotionDetector, Boolean hasMultisensor, Boolean isMotionDetectorEnabled, Integer humidity, Integer temperature, Integer luminance) {
        // Values are stored as given, with no check or copy; null is kept for every boxed field.
        this.id = id;
        this.listIcon = listIcon;
        this.listFriendlyText = listFriendlyText;
        this.listTemplate = listTemplate;
        this.popupTemplate = popupTemplate;
        this.deviceAddress = deviceAddress;
        this.name = name;
        this.isEnabled = isEnabled;
        this.hasDisableRefresh = hasDisableRefresh;
        this.customDeviceView = customDeviceView;
        this.batteryLevel = batteryLevel;
        this.hasError = hasError;
        this.isOffline = isOffline;
        this.userId = userId;
        this.groupId = groupId;
        this.stateValue = stateValue;
        this.coolPoints = coolPoints;
        this.heatPoints = heatPoints;
        this.thermostatMode = thermostatMode;
        this.heatCoolState = heatCoolState;
        this.fanState = fanState;
        this.isHeatPoint = isHeatPoint;
        this.hasAutoModeSupport = hasAutoModeSupport;
        this.hasMotionDetector = hasMotionDetector;
        this.hasMultisensor = hasMultisensor;
        this.isMotionDetectorEnabled = isMotionDetectorEnabled;
        this.humidity = humidity;
        this.temperature = temperature;
        this.luminance = luminance;
    }

    public Long getId() {
        return id;
    }

    /**
     * Passing null leaves the device without a key.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getListIcon() {
        return listIcon;
    }

    public void setListIcon(String listIcon) {
        this.listIcon = listIcon;
    }

    public String getListFriendlyText() {
        return listFriendlyText;
    }

    public void setListFriendlyText(String listFriendlyText) {
        this.listFriendlyText = listFriendlyText;
    }

    public String getListTemplate() {
        return listTemplate;
    }

    public void setListTemplate(String listTemplate) {
        this.listTemplate = listTemplate;
    }

    public String getPopupTemplate() {
        return popupTemplate;
    }

    public void setPopupTemplate(String popupTemplate) {
        this.popupTemplate = popupTemplate;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the boxed value; assigning it to a boolean throws NullPointerException when it is
     * null.
     */
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getHasDisableRefresh() {
        return hasDisableRefresh;
    }

    public void setHasDisableRefresh(Boolean hasDisableRefresh) {
        this.hasDisableRefresh = hasDisableRefresh;
    }

    public String getCustomDeviceView() {
        return customDeviceView;
    }

    public void setCustomDeviceView(String customDeviceView) {
        this.customDeviceView = customDeviceView;
    }

    /**
     * Integer rather than int, so an unknown level is null instead of a misleading 0.
     */
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Boolean getHasError() {
        return hasError;
    }

    public void setHasError(Boolean hasError) {
        this.hasError = hasError;
    }

    public Boolean getIsOffline() {
        return isOffline;
    }

    public void setIsOffline(Boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * Never null, unlike getGroupId.
     */
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * null leaves the device in no group.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Integer getStateValue() {
        return stateValue;
    }

    public void setStateValue(Integer stateValue) {
        this.stateValue = stateValue;
    }

    public Integer getCoolPoints() {
        return coolPoints;
    }

    public void setCoolPoints(Integer coolPoints) {
        this.coolPoints = coolPoints;
    }

    public Integer getHeatPoints() {
        return heatPoints;
    }

    public void setHeatPoints(Integer heatPoints) {
        this.heatPoints = heatPoints;
    }

    public Integer getThermostatMode() {
        return thermostatMode;
    }

    public void setThermostatMode(Integer thermostatMode) {
        this.thermostatMode = thermostatMode;
    }

    public Integer getHeatCoolState() {
        return heatCoolState;
    }

    public void setHeatCoolState(Integer heatCoolState) {
        this.heatCoolState = heatCoolState;
    }

    public Integer getFanState() {
        return fanState;
    }

    public void setFanState(Integer fanState) {
        this.fanState = fanState;
    }

    public Boolean getIsHeatPoint() {
        return isHeatPoint;
    }

    public void setIsHeatPoint(Boolean isHeatPoint) {
        this.isHeatPoint = isHeatPoint;
    }

    public Boolean getHasAutoModeSupport() {
        return hasAutoModeSupport;
    }

    public void setHasAutoModeSupport(Boolean hasAutoModeSupport) {
        this.hasAutoModeSupport = hasAutoModeSupport;
    }

    public Boolean getHasMotionDetector() {
        return hasMotionDetector;
    }

    public void setHasMotionDetector(Boolean hasMotionDetector) {
        this.hasMotionDetector = hasMotionDetector;
    }

    public Boolean getHasMultisensor() {
        return hasMultisensor;
    }

    public void setHasMultisensor(Boolean hasMultisensor) {
        this.hasMultisensor = hasMultisensor;
    }

    public Boolean getIsMotionDetectorEnabled() {
        return isMotionDetectorEnabled;
    }

    public void setIsMotionDetectorEnabled(Boolean isMotionDetectorEnabled) {
        this.isMotionDetectorEnabled = isMotionDetectorEnabled;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    /**
     * Null when no reading was stored, as with humidity and luminance.
     */
    public Integer getTemperature() {
        return temperature;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public Integer getLuminance() {
        return luminance;
    }

    public void setLuminance(Integer luminance) {
        this.luminance = luminance;
    }
}

/*
 * Entity for one history entry of a device, linked to it only by the deviceAddress string.
 * TableActionHistory builds it with the full constructor from a cursor row and reads it back
 * through the getters when binding. Dates stay as text and are never parsed here. Unlike Device it
 * is not Serializable, so it cannot be put into a Bundle as a Serializable.
 */
package greendao;

/**
 * Entity mapped to table ACTION_HISTORY by TableActionHistory: one entry of a device's history.
 */
public class HistoryRecord {

    /**
     * Null until inserted; TableActionHistory then sets it to the new row id.
     */
    private Long id;
    private String deviceAddress;
    private String actionText;
    /**
     * Two date strings are kept, actionDate and formattedDate; neither is checked or converted.
     */
    private String actionDate;
    private String cssClass;
    private String value;
    private String previousValue;
    private String formattedDate;
    /**
     * Boxed so a missing offset stays null rather than 0.
     */
    private Integer timezoneOffset;

    public HistoryRecord() {
    }

    /**
     * Argument order matches the ACTION_HISTORY columns 0 to 8, which
     * TableActionHistory.readEntity relies on.
     */
    public HistoryRecord(Long id, String deviceAddress, String actionText, String actionDate, String cssClass, String value, String previousValue, String formattedDate, Integer timezoneOffset) {
        this.id = id;
        this.deviceAddress = deviceAddress;
        this.actionText = actionText;
        this.actionDate = actionDate;
        this.cssClass = cssClass;
        this.value = value;
        this.previousValue = previousValue;
        this.formattedDate = formattedDate;
        this.timezoneOffset = timezoneOffset;
    }

    public Long getId() {
        return id;
    }

    /**
     * Called by TableActionHistory.updateKeyAfterInsert with the row id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getActionDate() {
        return actionDate;
    }

    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(String previousValue) {
        this.previousValue = previousValue;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public Integer getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(Integer timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
}

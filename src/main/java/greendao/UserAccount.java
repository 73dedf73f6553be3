/*
 * Holds one account record as a plain mutable object: an id, a user id, a controller id, a
 * controller MAC address and a service URL, with no checks or derived values.
 */
package greendao;

public class UserAccount {

    private Long id;
    private Long userId;
    private Long controllerId;
    private String controllerMacAddress;
    private String serviceUrl;

    /**
     * Leaves every field null until the setters fill it.
     */
    public UserAccount() {
    }

    /**
     * Sets only the id; the other four fields stay null.
     */
    public UserAccount(Long id) {
        this.id = id;
    }

    /**
     * Sets all five fields at once, and any argument may be null since each is stored as given.
     */
    public UserAccount(Long id, Long userId, Long controllerId, String controllerMacAddress, String serviceUrl) {
        this.id = id;
        this.userId = userId;
        this.controllerId = controllerId;
        this.controllerMacAddress = controllerMacAddress;
        this.serviceUrl = serviceUrl;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getControllerId() {
        return controllerId;
    }

    public void setControllerId(Long controllerId) {
        this.controllerId = controllerId;
    }

    public String getControllerMacAddress() {
        return controllerMacAddress;
    }

    public void setControllerMacAddress(String controllerMacAddress) {
        this.controllerMacAddress = controllerMacAddress;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}

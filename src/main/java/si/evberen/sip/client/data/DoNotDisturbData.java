package si.evberen.sip.client.data;

/**
 * Holds one parsed do-not-disturb event.
 */
public class DoNotDisturbData {

    private String device;
    private boolean status;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}

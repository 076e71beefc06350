package si.evberen.sip.client.data;

/**
 * Holds one parsed remote call control event.
 */
public class RccData {

    private String device;
    private boolean status;
    private String callingDevice;

    public void setDevice(String device) {
        this.device = device;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setCallingDevice(String callingDevice) {
        this.callingDevice = callingDevice;
    }
}

package si.evberen.sip.client.data;

/**
 * Holds one outgoing remote call control request.
 */
public class RccEnableData {

    private String device;
    private boolean status;
    private String callingDevice;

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

    public String getCallingDevice() {
        return callingDevice;
    }

    public void setCallingDevice(String callingDevice) {
        this.callingDevice = callingDevice;
    }
}

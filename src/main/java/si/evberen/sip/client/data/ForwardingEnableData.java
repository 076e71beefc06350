package si.evberen.sip.client.data;

/**
 * Holds one outgoing forwarding request.
 */
public class ForwardingEnableData {

    private String device;
    private String type;
    private boolean status;
    private String forwardTo;
    /**
     * Set as a number, read as the text written into the request.
     */
    private int ringCount;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(String forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getRingCount() {
        return String.valueOf(ringCount);
    }

    public void setRingCount(int ringCount) {
        this.ringCount = ringCount;
    }
}

/*
 * Plain holder for one parsed forwarding record: the device, the on/off status, the destination,
 * the ring count and one reason field for each forwarding type.
 * FeatureCodesSettings.updateSettings matches the forwarding type string against the CFU, CFB and
 * CFNR feature codes and reads only the fields for the feature that matched. No validation happens
 * here; null or empty values reach FeatureCodesSettings unchanged.
 */
package si.evberen.sip.client.data;

public class ForwardingData {

    String device;
    /**
     * This value must be non-null by the time it reaches updateSettings, which calls
     * equalsIgnoreCase on it.
     */
    String forwardingType;
    boolean forwardStatus;
    String forwardTo;
    private String CfuReason;
    private String CfbReason;
    private String CfnrReason;
    /**
     * Used only when the forwarding type matches CFNR; the other two branches ignore it.
     */
    String ringCount;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getForwardingType() {
        return forwardingType;
    }

    public void setForwardingType(String forwardingType) {
        this.forwardingType = forwardingType;
    }

    public boolean isForwardStatus() {
        return forwardStatus;
    }

    public void setForwardStatus(boolean forwardStatus) {
        this.forwardStatus = forwardStatus;
    }

    public String getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(String forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getCfuReason() {
        return CfuReason;
    }

    public void setCfuReason(String cfuReason) {
        CfuReason = cfuReason;
    }

    public String getCfbReason() {
        return CfbReason;
    }

    public void setCfbReason(String cfbReason) {
        CfbReason = cfbReason;
    }

    public String getCfnrReason() {
        return CfnrReason;
    }

    public void setCfnrReason(String cfnrReason) {
        CfnrReason = cfnrReason;
    }

    public String getRingCount() {
        return ringCount;
    }

    public void setRingCount(String ringCount) {
        this.ringCount = ringCount;
    }
}

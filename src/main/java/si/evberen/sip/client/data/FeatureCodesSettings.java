/*
 * Keeps one process-wide copy of the current call-forwarding, remote call control and
 * do-not-disturb state, and mirrors that state into the notification bar. Parsed data arrives
 * through updateSettings, which dispatches on the object's runtime type, copies the matching
 * fields through the setters and then calls showNotification. showNotification compares each
 * feature's on/off status with a tracked notification status, so a notification is posted only
 * when a feature turns on and cancelled only when it turns off. Stored reason strings are returned
 * through extractMessage, which pulls out the quoted text of an IT;text="..." form.
 */
package si.evberen.sip.client.data;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.SlidingMenuFragment;

/**
 * FeatureCodesSettings singleton class is used to store present values for requested services as call forwarding unconditional,
 * remote call control and do not disturb.
 */
public class FeatureCodesSettings {

    private static final String TAG = FeatureCodesSettings.class.getCanonicalName();

    /**
     * These hold the raw reason strings as received; the getters pass them through extractMessage
     * and don't return them as stored.
     */
    private String cfuReason, cfbReason, cfnrReason;
    private boolean cfuStatus = false;
    /**
     * Each notification status records whether that feature's notification is currently posted. It
     * starts INACTIVE, so the first update that has the feature on posts the notification.
     */
    private notificationStatus cfuNotificationStatus = notificationStatus.INACTIVE;
    private String cfuDestinationNumber;
    private boolean cfbStatus = false;
    private String cfbDestinationNumber;
    private notificationStatus cfbNotificationStatus = notificationStatus.INACTIVE;
    private boolean cfnrStatus = false;
    private String cfnrDestinationNumber;
    private notificationStatus cfnrNotificationStatus = notificationStatus.INACTIVE;
    /**
     * Holds the ring count as the string received in ForwardingData, without parsing it into a
     * number.
     */
    private String cfnrRingCount;
    private boolean rccStatus = false;
    private notificationStatus rccNotificationStatus = notificationStatus.INACTIVE;
    private String rccTerminal;
    private String doNotDisturbDevice;
    private boolean doNotDisturbOn;
    /**
     * Non-greedy capture of the text between the quotes after IT;text=; for example,
     * IT;text="Busy" yields Busy. It is compiled once and reused by every extractMessage call.
     */
    private final Pattern pattern = Pattern.compile("IT;text=\"(.+?)\"");

    /**
     * Created on the first getInstance call and held in this static field from then on.
     */
    private static FeatureCodesSettings instance;
    private boolean firstCreate = true;

    /**
     * Get singleton reference for FeatureCodesSettings.
     */
    public static FeatureCodesSettings getInstance() {
        // The first caller builds the instance, and every later caller gets that same object.
        if (instance == null) {
            instance = new FeatureCodesSettings();
        }
        return instance;
    }

    /**
     * Update FeatureCodesSettings params with new Object
     *
     * @param obj the new value
     */
    public void updateSettings(Object obj) {
        // Dispatch on runtime type. For null, or an object of any other type, every instanceof
        // test is false, so no state changes, but showNotification still runs.
        if (obj instanceof ForwardingData) {
            String type = ((ForwardingData) obj).getForwardingType();
            ForwardingData forwardingData = (ForwardingData) obj;
            Log.i(TAG, "type: " + type);
            // Matched case-insensitively against each feature code's type string. A type that
            // matches none of the three leaves all forwarding state as it was. The type must be
            // non-null, because equalsIgnoreCase is called on it.
            if (type.equalsIgnoreCase(FeatureCodes.FeatureCodeTypes.Cfu.getType())) {
                setCfuStatus(forwardingData.isForwardStatus());
                setCfuDestinationNumber(forwardingData.getForwardTo());
                // Each branch takes only its own feature's reason field from the data object, so
                // updating CFU leaves the CFB and CFNR reasons untouched.
                setCfuReason(forwardingData.getCfuReason());
            } else if (type.equalsIgnoreCase(FeatureCodes.FeatureCodeTypes.Cfb.getType())) {
                setCfbStatus(forwardingData.isForwardStatus());
                setCfbDestinationNumber(forwardingData.getForwardTo());
                setCfbReason(forwardingData.getCfbReason());
            } else if (type.equalsIgnoreCase(FeatureCodes.FeatureCodeTypes.Cfnr.getType())) {
                setCfnrStatus(forwardingData.isForwardStatus());
                setCfnrDestinationNumber(forwardingData.getForwardTo());
                // Only the CFNR branch also copies a ring count.
                setCfnrRingCount(forwardingData.getRingCount());
                setCfnrReason(forwardingData.getCfnrReason());
            }
        } else if (obj instanceof RccData) {
            RccData rccData = (RccData) obj;
            Log.i(TAG, "type: rcc data");
            // Only the on/off status is copied from RCC data.
            setRccStatus(rccData.isStatus());
        } else if (obj instanceof DoNotDisturbData) {
            DoNotDisturbData doNotDisturbData = (DoNotDisturbData) obj;
            Log.i(TAG, "type: dnd data");
            setDoNotDisturbDevice(doNotDisturbData.getDevice());
            setDoNotDisturbOn(doNotDisturbData.isStatus());
            // Presence is told about DND only when it turns on and the account is RCS-enabled;
            // turning DND off makes no presence call here.
            if (isDoNotDisturbOn()) {
                Log.i(TAG, "DND " + isDoNotDisturbOn());
                if (EvberenSipClient.isAccountRcsEnabled())
                    Presence.getInstance().setDndStatus();
            }


            // The sliding-menu DND switch is synced only for accounts that are PBX-enabled but not
            // RCS-enabled. In that case the switch is set for both on and off.
            if (!EvberenSipClient.isAccountRcsEnabled() && EvberenSipClient.isAccountPbxEnabled())
                SlidingMenuFragment.getDndSwitch().setChecked(isDoNotDisturbOn());
        }
        // Runs after every update, so the notification bar is brought in line with the state that
        // was just stored.
        showNotification();
    }

    /**
     * shows notification in NotificationBar
     */
    private void showNotification() {
        // Each feature block overwrites these locals before using them, so their starting values
        // are never passed on. With several features on, each one posts its own notification in
        // turn.
        int currentNotificationId = 0;
        int currentResourceId = 0;
        String currentNotificationTitle = null;

        // Example: if CFU is on and its notification is INACTIVE, the CFU notification is posted
        // and marked ACTIVE. A second update with CFU still on finds it ACTIVE and posts nothing.
        // A later update with CFU off cancels it and marks it INACTIVE.
        if (isCfuStatus()) {
            if (cfuNotificationStatus == notificationStatus.INACTIVE) {

                currentNotificationId = Constants.NOTIF_CALL_FORWARD_CFU_ID;
                currentResourceId = FeatureCodes.FeatureCodeTypes.Cfu.getIconResourceId();
                // The enum constant's name becomes the title prefix, for example Cfu.
                currentNotificationTitle = FeatureCodes.FeatureCodeTypes.Cfu.name();
                showNotification(currentNotificationId, currentResourceId, currentNotificationTitle);
                cfuNotificationStatus = notificationStatus.ACTIVE;
            }
        } else {
            if (cfuNotificationStatus == notificationStatus.ACTIVE) {
                Engine.getInstance().cancelCallForwardingNotif(Constants.NOTIF_CALL_FORWARD_CFU_ID);
                cfuNotificationStatus = notificationStatus.INACTIVE;
            }
        }

        // CFB, CFNR and RCC follow the same on/off transitions as CFU, each with its own
        // notification ID and tracked status.
        if (isCfbStatus()) {
            if (cfbNotificationStatus == notificationStatus.INACTIVE) {
                currentNotificationId = Constants.NOTIF_CALL_FORWARD_CFB_ID;
                currentResourceId = FeatureCodes.FeatureCodeTypes.Cfb.getIconResourceId();
                currentNotificationTitle = FeatureCodes.FeatureCodeTypes.Cfb.name();
                showNotification(currentNotificationId, currentResourceId, currentNotificationTitle);
                cfbNotificationStatus = notificationStatus.ACTIVE;
            }
        } else {
            if (cfbNotificationStatus == notificationStatus.ACTIVE) {
                Engine.getInstance().cancelCallForwardingNotif(Constants.NOTIF_CALL_FORWARD_CFB_ID);
                cfbNotificationStatus = notificationStatus.INACTIVE;
            }
        }

        if (isCfnrStatus()) {
            if (cfnrNotificationStatus == notificationStatus.INACTIVE) {
                currentNotificationId = Constants.NOTIF_CALL_FORWARD_CFNR_ID;
                currentResourceId = FeatureCodes.FeatureCodeTypes.Cfnr.getIconResourceId();
                currentNotificationTitle = FeatureCodes.FeatureCodeTypes.Cfnr.name();
                showNotification(currentNotificationId, currentResourceId, currentNotificationTitle);
                cfnrNotificationStatus = notificationStatus.ACTIVE;
            }
        } else {
            if (cfnrNotificationStatus == notificationStatus.ACTIVE) {
                Engine.getInstance().cancelCallForwardingNotif(Constants.NOTIF_CALL_FORWARD_CFNR_ID);
                cfnrNotificationStatus = notificationStatus.INACTIVE;
            }
        }

        // RCC is also shown through the call-forwarding notification path, using its own
        // NOTIF_CALL_FORWARD_RCC_ID.
        if (isRccStatus()) {
            if (rccNotificationStatus == notificationStatus.INACTIVE) {
                currentNotificationId = Constants.NOTIF_CALL_FORWARD_RCC_ID;
                currentResourceId = FeatureCodes.FeatureCodeTypes.Rcc.getIconResourceId();
                currentNotificationTitle = FeatureCodes.FeatureCodeTypes.Rcc.name();
                showNotification(currentNotificationId, currentResourceId, currentNotificationTitle);
                rccNotificationStatus = notificationStatus.ACTIVE;
            }
        } else {
            if (rccNotificationStatus == notificationStatus.ACTIVE) {
                Engine.getInstance().cancelCallForwardingNotif(Constants.NOTIF_CALL_FORWARD_RCC_ID);
                rccNotificationStatus = notificationStatus.INACTIVE;
            }
        }
    }

    /**
     * Show notification with given parameters
     */
    private void showNotification(int notificationId, int resourceId, String notificationTitle) {
        // The title is the feature name, then a space, then the localized
        // call_forwarding_notification string. Because its resources are read here,
        // MainActivity.getActivity() must return an activity.
        Engine.getInstance().showCallForwardingNotif(notificationId, resourceId, notificationTitle + " " + MainActivity.getActivity().getResources().getString(R.string.call_forwarding_notification));
    }

    public String getCfuDestinationNumber() {
        return cfuDestinationNumber;
    }

    public void setCfuDestinationNumber(String cfuDestinationNumber) {
        this.cfuDestinationNumber = cfuDestinationNumber;
    }

    public boolean isCfuStatus() {
        return cfuStatus;
    }

    public void setCfuStatus(boolean cfuStatus) {
        this.cfuStatus = cfuStatus;
    }

    public String getCfbDestinationNumber() {
        return cfbDestinationNumber;
    }

    public void setCfbDestinationNumber(String cfbDestinationNumber) {
        this.cfbDestinationNumber = cfbDestinationNumber;
    }

    public boolean isCfbStatus() {
        return cfbStatus;
    }

    public void setCfbStatus(boolean cfbStatus) {
        this.cfbStatus = cfbStatus;
    }

    public String getCfnrDestinationNumber() {
        return cfnrDestinationNumber;
    }

    public void setCfnrDestinationNumber(String cfnrDestinationNumber) {
        this.cfnrDestinationNumber = cfnrDestinationNumber;
    }

    public boolean isCfnrStatus() {
        return cfnrStatus;
    }

    public void setCfnrStatus(boolean cfnrStatus) {
        this.cfnrStatus = cfnrStatus;
    }

    public boolean isRccStatus() {
        return rccStatus;
    }

    public void setRccStatus(boolean rccStatus) {
        this.rccStatus = rccStatus;
    }

    public String getDoNotDisturbDevice() {
        return doNotDisturbDevice;
    }

    public void setDoNotDisturbDevice(String doNotDisturbDevice) {
        this.doNotDisturbDevice = doNotDisturbDevice;
    }

    public boolean isDoNotDisturbOn() {
        return doNotDisturbOn;
    }

    public void setDoNotDisturbOn(boolean doNotDisturbOn) {
        this.doNotDisturbOn = doNotDisturbOn;
    }

    /**
     * Extract text from string with defined pattern
     *
     * @param message holds whole text with delimiters
     */
    private String extractMessage(@NonNull String message) {
        // TextUtils.isEmpty is also true for null, so a reason that was never set, or is empty,
        // comes back as null and not as an empty string.
        if (TextUtils.isEmpty(message)) {
            message = null;
        } else {
            Matcher matcher = pattern.matcher(message);
            // Only the first match is used; if the pattern isn't found, the whole message is
            // returned unchanged.
            if (matcher.find())
                message = matcher.group(1);
        }
        return message;
    }

    /**
     * Returns the extracted text, not the stored raw value, so reading after setCfuReason may not
     * give back the exact string that was set.
     */
    public String getCfuReason() {
        return extractMessage(this.cfuReason);
    }

    public void setCfuReason(String cfuReason) {
        this.cfuReason = cfuReason;
    }

    public String getCfbReason() {
        return extractMessage(this.cfbReason);
    }

    public void setCfbReason(String cfbReason) {
        this.cfbReason = cfbReason;
    }

    public String getCfnrReason() {
        return extractMessage(this.cfnrReason);
    }

    public void setCfnrReason(String cfnrReason) {
        this.cfnrReason = cfnrReason;
    }

    public String getCfnrRingCount() {
        return cfnrRingCount;
    }

    public void setCfnrRingCount(String cfnrRingCount) {
        this.cfnrRingCount = cfnrRingCount;
    }

    @Override
    public String toString() {
        // Reports only the CFNR ring count; with a ring count of 3, for example, this gives cfnr
        // ringcount: 3.
        return String.format("cfnr ringcount: " + getCfnrRingCount());
    }

    /**
     * Enum class for notification status;
     * ACTIVE status used when notification is shown in NotificationBar
     * INACTIVE status used when notification is hidden
     */
    public enum notificationStatus {
        ACTIVE, INACTIVE
    }
}

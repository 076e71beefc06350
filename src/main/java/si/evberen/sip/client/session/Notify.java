/*
 * Turns incoming NOTIFY bodies into data objects and posts them on the default EventBus.
 * parsePresence pulls presence fields out of the raw text with regular expressions. It stores the
 * result as the own status when the entity matches the engine IMPU, then hands it to
 * PresenceManager and posts it. manage reads the root tag of a feature notification, parses
 * forwarding, remote call control or do-not-disturb XML with a pull parser, merges the result into
 * FeatureCodesSettings and posts that singleton. Each parse method puts a fresh parser into the
 * shared parser field.
 */
package si.evberen.sip.client.session;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.DoNotDisturbData;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.data.ForwardingData;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.data.RccData;
import si.evberen.sip.client.util.StringUtils;

public class Notify {

    private static final String TAG = Notify.class.getCanonicalName();
    private static Notify instance;
    private EventBus bus = EventBus.getDefault();
    private XmlPullParser parser;
    private String notify;

    /**
     * MULTILINE only changes ^ and $. Without DOTALL the lazy groups below never cross a line
     * break, so a value split over several lines is not found.
     */
    private final int flags = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;

    /**
     * Captures everything from entity= up to the first >, and the quotes are stripped later; for
     * example, entity="sip:100@host"> gives sip:100@host.
     */
    private final Pattern entity = Pattern.compile(Pattern.quote("entity=") +"(.*?)" + Pattern.quote(">"), flags);
    private final Pattern basic = Pattern.compile(Pattern.quote("<basic>") +"(.*?)" + Pattern.quote("</basic>"), flags);
    private final Pattern timestamp = Pattern.compile(Pattern.quote("<timestamp>") +"(.*?)" + Pattern.quote("</timestamp>"), flags);
    /**
     * Reads plain <note> text into the status field; the rpid-prefixed note is read separately
     * below.
     */
    private final Pattern status = Pattern.compile(Pattern.quote("<note>") +"(.*?)" + Pattern.quote("</note>"), flags);
    private final Pattern note = Pattern.compile(Pattern.quote("<rpid:note>") +"(.*?)" + Pattern.quote("</rpid:note>"), flags);

    public Notify() {
    }

    public static Notify getInstance() {
        if (instance == null)
            instance = new Notify();

        return instance;
    }

    public void parsePresence(final byte[] content) {
        // Decoded with the platform default charset.
        notify = new String(content);

        PresenceData pD = new PresenceData();

        pD.setEntity(getTagValue(entity, notify));
        pD.setBasic(getTagValue(basic, notify));
        pD.setTimestamp(getTagValue(timestamp, notify));
        pD.setStatus(getTagValue(status, notify));
        pD.setNote(getTagValue(note, notify));

        // getTagValue never returns null, so equals is called on a string. A matching entity is
        // stored as the own status in addition to the general update below.
        if (pD.getEntity().equals(Engine.getInstance().getImpu())) {
            Presence.getInstance().setOwnStatus(pD);
        }

        PresenceManager.getInstance().setStatus(pD);

        //----------- view update ---------------------//
        bus.post(pD);

    }

    /**
     * Returns group 1 of the first match with double quotes removed, or an empty string when there
     * is no match.
     */
    private String getTagValue(Pattern p, String notify) {
        String val = "";

        Matcher m = p.matcher(notify);

        if (m.find())
            val = m.group(1).replace("\"", "");

        return val;
    }

    /**
     * Any root tag other than the three known ones, a null tag or a failed parse leaves
     * notifyObject null, and then nothing is updated or posted. reason is used only for forwarding
     * data.
     */
    public void manage(final String content, String reason) {
        parser = Xml.newPullParser();

        String xmlType = StringUtils.getXmlStartTag(parser, content);
        Object notifyObject = null;

        if (xmlType != null) {
            switch (xmlType) {
                case Constants.FORWARDING_TAG_START:
                    notifyObject = parseForwardingData(content, reason);
                    break;

                case Constants.REMOTECALL_TAG_START:
                    notifyObject = parseRemoteCallControlData(content);
                    break;

                case Constants.DONOTDISTURB_TAG_START:
                    notifyObject = parseDoNotDisturbData(content);
                    break;
            }
        }

        if (notifyObject != null) {
            // The singleton is posted after the update, so subscribers read the merged settings.
            FeatureCodesSettings.getInstance().updateSettings(notifyObject);
            bus.post(FeatureCodesSettings.getInstance());

        }

    }

    /**
     * Returns null on any parse exception. text keeps the latest TEXT event and is applied at the
     * matching END_TAG, then reset, so an empty element yields null rather than a sibling's text.
     * Boolean.valueOf gives true only for "true" in any letter case, and false for null.
     */
    public ForwardingData parseForwardingData(String content, String reason) {
        parser = Xml.newPullParser();
        String text = null;

        ForwardingData notifyData = new ForwardingData();

        try {
            parser.setInput(new StringReader(content));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events, but END_TAG events carry the element name, so
                // the comparisons below run on a name.
                String name = parser.getName();
                switch (eventType) {

                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(Constants.FORWARDING_TAG_DEVICE)) {
                            notifyData.setDevice(text);
                        } else if (name.equalsIgnoreCase(Constants.FORWARDING_TAG_STATUS)) {
                            notifyData.setForwardStatus(Boolean.valueOf(text));
                        } else if (name.equalsIgnoreCase(Constants.FORWARDING_TAG_TYPE)) {
                            notifyData.setForwardingType(text);
                        } else if (name.equalsIgnoreCase(Constants.FORWARDING_TAG_TO)) {
                            notifyData.setForwardTo(text);
                        } else if (name.equalsIgnoreCase(Constants.FORWARDING_TAG_RING_COUNT)) {
                            notifyData.setRingCount(text);
                        }
                        text = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
            return null;
        }

        // reason goes only to the field that matches the forwarding type, compared
        // case-insensitively with the feature-code type strings; a null or any other type leaves
        // every reason unset.
        if (FeatureCodes.FeatureCodeTypes.valueOf("Cfu").getType().equalsIgnoreCase(notifyData.getForwardingType())) {
            notifyData.setCfuReason(reason);
        } else if (FeatureCodes.FeatureCodeTypes.valueOf("Cfb").getType().equalsIgnoreCase(notifyData.getForwardingType())) {
            notifyData.setCfbReason(reason);
        } else if (FeatureCodes.FeatureCodeTypes.valueOf("Cfnr").getType().equalsIgnoreCase(notifyData.getForwardingType())) {
            notifyData.setCfnrReason(reason);
        }

        return notifyData;

    }

    /**
     * Uses the same text-then-END_TAG scheme as parseForwardingData for device, status and calling
     * device, and returns null on a parse exception.
     */
    public RccData parseRemoteCallControlData(String content) {
        RccData notifyData;
        parser = Xml.newPullParser();
        notifyData = new RccData();

        String text = null;
        try {
            parser.setInput(new StringReader(content));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {

                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:

                        if (name.equalsIgnoreCase(Constants.REMOTECALL_TAG_DEVICE)) {
                            notifyData.setDevice(text);
                        } else if (name.equalsIgnoreCase(Constants.REMOTECALL_TAG_STATUS)) {
                            notifyData.setStatus(Boolean.valueOf(text));
                        } else if (name.equalsIgnoreCase(Constants.REMOTECALL_TAG_CALLING_DEVICE)) {
                            notifyData.setCallingDevice(text);
                        }
                        text = null;
                        break;
                }
                eventType = parser.next();

            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
            notifyData = null;
        }

        return notifyData;

    }

    /**
     * Uses the same scheme for device and status only, and returns null on a parse exception.
     */
    public DoNotDisturbData parseDoNotDisturbData(String content) {
        DoNotDisturbData notifyData;
        parser = Xml.newPullParser();
        notifyData = new DoNotDisturbData();

        String text = null;

        try {
            parser.setInput(new StringReader(content));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {

                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:

                        if (name.equalsIgnoreCase(Constants.DONOTDISTURB_TAG_DEVICE)) {
                            notifyData.setDevice(text);
                        } else if (name.equalsIgnoreCase(Constants.DONOTDISTURB_TAG_STATUS)) {
                            notifyData.setStatus(Boolean.valueOf(text));
                        }
                        text = null;
                        break;
                }
                eventType = parser.next();

            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
            notifyData = null;
        }

        return notifyData;

    }

}

/*
 * Builds ECMA-323 CSTA XML request bodies for call forwarding and remote call control, and opens
 * outgoing SIP subscriptions for feature events. createForwarding chooses one of two data holders
 * from the type id, fills it from its arguments, and passes it to a private serializer. That
 * serializer writes a fixed element order into a StringWriter and returns the text, or null if
 * serialization throws. subscribe and subscribeXml both open a session on the engine's SIP stack
 * with the engine's IMPU as the From URI. subscribe returns silently without an RCS-enabled active
 * account, while subscribeXml has no such check and sends a body.
 */
package si.evberen.sip.client;

import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;

import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.xmlpull.v1.XmlSerializer;

import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.ForwardingEnableData;
import si.evberen.sip.client.data.RccEnableData;

public class FeatureCodes {

    /**
     * Pairs each feature code with the string written into the forwarding type element and a
     * status-bar icon; createForwarding never reads Rcc's type string, because the RCC payload has
     * no type element.
     */
    public enum FeatureCodeTypes {
        Cfu("forwardImmediate", R.drawable.ic_stat_cfu),
        Cfb("forwardBusy", R.drawable.ic_stat_cfb),
        Cfnr("forwardNoAns", R.drawable.ic_stat_cfnr),
        Rcc("remoteCallControl", R.drawable.ic_stat_rcc);

        private String type;
        private int iconResourceId;

        FeatureCodeTypes(final String type, final int icon) {
            this.type = type;
            this.iconResourceId = icon;
        }

        public String getType() {
            return type;
        }

        public int getIconResourceId() {
            return iconResourceId;
        }
    }

    private static final String TAG = FeatureCodes.class.getCanonicalName();

    private static FeatureCodes instance;

    /**
     * Lazy creation is not synchronized; the class has no instance fields, so a second instance
     * from a race or from the public constructor behaves the same.
     */
    public static FeatureCodes getInstance() {
        if(instance == null) {
            instance = new FeatureCodes();
        }

        return instance;
    }



    public FeatureCodes() {
    }

    /**
     * Returns the XML body for the given feature type id, or null if serialization threw. type
     * must be non-null, since a null value passes the RCC check and then fails in the switch.
     * ringCount is parsed only for CFNR, where it must be a decimal integer; for example "3"
     * becomes 3, and "abc" throws NumberFormatException out of this method.
     */
    public String createForwarding(String impu, String type, String newAddress, String ringCount, boolean isActive) {
        ForwardingEnableData forwardingConfigData = null;
        RccEnableData rccEnableData = null;

        // RCC uses its own payload, every other type is a forwarding request
        if(Constants.RCC_ID.equals(type)) {
            rccEnableData = new RccEnableData();
        } else {
            forwardingConfigData = new ForwardingEnableData();
        }

        switch (type) {
            case Constants.CFU_ID:
                forwardingConfigData.setDevice(impu);
                // valueOf resolves by constant name, so renaming an enum constant turns this
                // lookup into an IllegalArgumentException at runtime.
                forwardingConfigData.setType(FeatureCodeTypes.valueOf("Cfu").getType());
                forwardingConfigData.setStatus(isActive);
                forwardingConfigData.setForwardTo(newAddress);
                break;

            case Constants.CFB_ID:
                forwardingConfigData.setDevice(impu);
                forwardingConfigData.setType(FeatureCodeTypes.valueOf("Cfb").getType());
                forwardingConfigData.setStatus(isActive);
                forwardingConfigData.setForwardTo(newAddress);
                break;

            case Constants.CFNR_ID:
                forwardingConfigData.setDevice(impu);
                forwardingConfigData.setType(FeatureCodeTypes.valueOf("Cfnr").getType());
                forwardingConfigData.setStatus(isActive);
                forwardingConfigData.setForwardTo(newAddress);
                forwardingConfigData.setRingCount(Integer.parseInt(ringCount));
                break;

            case Constants.RCC_ID:
                rccEnableData.setDevice(impu);
                rccEnableData.setStatus(isActive);
                rccEnableData.setCallingDevice(newAddress);
                break;
        }

        // A non-null forwarding holder means the type was not RCC_ID; otherwise the RCC holder
        // built above is serialized.
        if(forwardingConfigData != null) {
            return createForwardingXml(forwardingConfigData);
        } else {
            return createRccXml(rccEnableData);
        }
    }

    /**
     * Writes the root element with its namespace, then device, status, type, forward-to and ring
     * count in that order. The ring count element is written for every forwarding type. Status
     * becomes "true" or "false" through String.valueOf. Any exception is logged, and the method
     * returns null.
     */
    private String createForwardingXml(ForwardingEnableData forwardingEnableData) {
        String xmlData = null;

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", Constants.SET_FORWARDING_TAG_START);
            // The default namespace is written as a plain xmlns attribute, so the child elements
            // below sit in it without a prefix.
            xmlSerializer.attribute("", "xmlns", "http://www.ecma-international.org/standards/ecma-323/csta/ed4");

            xmlSerializer.startTag("", Constants.SET_FORWARDING_TAG_DEVICE);
            xmlSerializer.text(forwardingEnableData.getDevice());
            xmlSerializer.endTag("", Constants.SET_FORWARDING_TAG_DEVICE);

            xmlSerializer.startTag("", Constants.SET_FORWARDING_TAG_STATUS);
            xmlSerializer.text(String.valueOf(forwardingEnableData.isStatus()));
            xmlSerializer.endTag("", Constants.SET_FORWARDING_TAG_STATUS);

            xmlSerializer.startTag("", Constants.SET_FORWARDING_TAG_TYPE);
            xmlSerializer.text(forwardingEnableData.getType());
            xmlSerializer.endTag("", Constants.SET_FORWARDING_TAG_TYPE);

            xmlSerializer.startTag("", Constants.SET_FORWARDING_TAG_TO);
            xmlSerializer.text(forwardingEnableData.getForwardTo());
            xmlSerializer.endTag("", Constants.SET_FORWARDING_TAG_TO);

            xmlSerializer.startTag("", Constants.SET_FORWARDING_TAG_RING_COUNT);
            xmlSerializer.text(forwardingEnableData.getRingCount());
            xmlSerializer.endTag("", Constants.SET_FORWARDING_TAG_RING_COUNT);

            xmlSerializer.endTag("", Constants.SET_FORWARDING_TAG_START);

            xmlSerializer.endDocument();

            // Reached only after endDocument has closed the document; if any step throws, the
            // partial text in the writer is discarded and null is returned.
            xmlData = writer.toString();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

        return xmlData;
    }


    /**
     * Same pattern as createForwardingXml, with device, status and calling device as the only
     * children.
     */
    private String createRccXml(RccEnableData rccEnableData) {
        String xmlData = null;

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", Constants.SET_REMOTECALL_TAG_START);
            xmlSerializer.attribute("", "xmlns", "http://www.ecma-international.org/standards/ecma-323/csta/ed4");

            xmlSerializer.startTag("", Constants.SET_REMOTECALL_TAG_DEVICE);
            xmlSerializer.text(rccEnableData.getDevice());
            xmlSerializer.endTag("", Constants.SET_REMOTECALL_TAG_DEVICE);

            xmlSerializer.startTag("", Constants.SET_REMOTECALL_TAG_STATUS);
            xmlSerializer.text(String.valueOf(rccEnableData.isStatus()));
            xmlSerializer.endTag("", Constants.SET_REMOTECALL_TAG_STATUS);

            xmlSerializer.startTag("", Constants.SET_REMOTECALL_TAG_CALLING_DEVICE);
            xmlSerializer.text(rccEnableData.getCallingDevice());
            xmlSerializer.endTag("", Constants.SET_REMOTECALL_TAG_CALLING_DEVICE);

            xmlSerializer.endTag("", Constants.SET_REMOTECALL_TAG_START);

            xmlSerializer.endDocument();

            xmlData = writer.toString();

        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }

        return xmlData;
    }


    /**
     * Sends a body-less SUBSCRIBE for the Feature event package, but only when an active SIP
     * account exists and has RCS enabled.
     */
    public void subscribe() {
        if(EvberenSipClient.getActiveSipAccount() == null || !EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
            return;
        }

        NgnSubscriptionSession subscriptionSession = NgnSubscriptionSession.createOutgoingSession(
                Engine.getInstance().getSipStack(), Engine.getInstance().getImpu(), NgnSubscriptionSession.EventPackageType.Feature);

        // set FromURI with your identity
        subscriptionSession.setFromUri(Engine.getInstance().getImpu());

        // subscribe to the event package
        subscriptionSession.subscribe();
    }

    /**
     * Sends a SUBSCRIBE for the FeatureWithXml package carrying content as its body and returns
     * the session's own success flag; unlike subscribe, it does not check the active account.
     */
    public boolean subscribeXml(byte[] content) {
        NgnSubscriptionSession subscriptionSession = NgnSubscriptionSession.createOutgoingSession(
                Engine.getInstance().getSipStack(), Engine.getInstance().getImpu(), NgnSubscriptionSession.EventPackageType.FeatureWithXml);
        subscriptionSession.setFromUri(Engine.getInstance().getImpu());

        boolean result = subscriptionSession.subscribe(content, null, null);

        return result;
    }
}

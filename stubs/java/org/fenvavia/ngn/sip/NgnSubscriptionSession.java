// Stand-in for the SIP/IMS stack library (its SUBSCRIBE sessions), written from the app's callers.
// The loopback IMS core (see NgnSipStack) answers each SUBSCRIBE with a NOTIFY: the presence
// document last published for the user, or the feature state the request set or that is stored.
package org.fenvavia.ngn.sip;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.xmlpull.v1.XmlPullParser;

public class NgnSubscriptionSession extends NgnSipSession {
    public enum EventPackageType {
        Presence,
        Feature,
        FeatureWithXml
    }

    private static final String TAG = NgnSubscriptionSession.class.getCanonicalName();
    private static final String CSTA = "http://www.ecma-international.org/standards/ecma-323/csta/ed4";

    private static final Map<Long, NgnSubscriptionSession> sSessions = new HashMap<Long, NgnSubscriptionSession>();
    // ForwardingEvent documents by device and forwarding type.
    private static final Map<String, String> sForwardings = new LinkedHashMap<String, String>();

    private final EventPackageType mEventPackage;

    private NgnSubscriptionSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
        super(sipStack, true);
        setRemotePartyUri(toUri);
        mEventPackage = eventPackage;
    }

    public static NgnSubscriptionSession createOutgoingSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
        final NgnSubscriptionSession session = new NgnSubscriptionSession(sipStack, toUri, eventPackage);
        sSessions.put(session.getId(), session);
        return session;
    }

    public static NgnSubscriptionSession getSession(long id) {
        return sSessions.get(id);
    }

    public EventPackageType getEventPackage() {
        return mEventPackage;
    }

    public boolean subscribe() {
        final String user = NgnUriUtils.getDisplayName(getToUri());
        if (mEventPackage == EventPackageType.Presence) {
            final byte[] document = NgnPublicationSession.getDocument(user);
            NgnSipStack.answer(notification(document != null ? document
                    : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\""
                    + getToUri() + "\"><tuple id=\"" + user + "\"><status><basic>closed</basic></status></tuple></presence>").getBytes()));
        } else {
            final List<Runnable> notifications = new ArrayList<Runnable>();
            for (Map.Entry<String, String> forwarding : sForwardings.entrySet()) {
                if (forwarding.getKey().startsWith(user + " ")) {
                    notifications.add(notification(forwarding.getValue().getBytes()));
                }
            }
            if (notifications.isEmpty()) {
                notifications.add(notification(null));
            }
            NgnSipStack.answer(notifications.toArray(new Runnable[notifications.size()]));
        }
        return true;
    }

    // The body is a CSTA SetForwarding or SetRemoteCallControl request, or else the DND request.
    public boolean subscribe(byte[] content, String contentType, String event) {
        final Map<String, String> request = parse(content);
        final String root = request.get("");
        final String device = request.containsKey("device") ? request.get("device") : NgnUriUtils.getDisplayName(getToUri());
        final String notify;
        if ("SetForwarding".equals(root)) {
            notify = cstaEvent("ForwardingEvent", "device", device, "forwardStatus", request.get("activateForward"),
                    "forwardingType", request.get("forwardingType"), "forwardTo", request.get("forwardDN"),
                    "ringCount", request.get("ringCount"));
            sForwardings.put(device + " " + request.get("forwardingType"), notify);
        } else if ("SetRemoteCallControl".equals(root)) {
            notify = cstaEvent("RemoteCallControlEvent", "device", device,
                    "remoteCallControlStatus", request.get("remoteCallControlStatus"), "callingDevice", request.get("callingDevice"));
        } else {
            notify = cstaEvent("DoNotDisturbEvent", "device", device, "doNotDisturbOn", String.valueOf(request.containsValue("true")));
        }
        NgnSipStack.answer(notification(notify.getBytes()));
        return true;
    }

    public boolean unSubscribe() {
        mConnected = false;
        return true;
    }

    public boolean delete() {
        return sSessions.remove(getId()) != null;
    }

    private Runnable notification(final byte[] content) {
        return new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                final Intent intent = new Intent(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT);
                intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED,
                        new NgnSubscriptionEventArgs(getId(), NgnSubscriptionEventTypes.INCOMING_NOTIFY, content, mEventPackage, null));
                NgnApplication.getContext().sendBroadcast(intent);
            }
        };
    }

    // Element texts and attribute values by name; the root element's name under "".
    private static Map<String, String> parse(byte[] content) {
        final Map<String, String> values = new HashMap<String, String>();
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(new String(content)));
            String name = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    if (parser.getDepth() == 1) {
                        values.put("", name);
                    }
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (type == XmlPullParser.TEXT && name != null) {
                    values.put(name, parser.getText());
                } else if (type == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read the SUBSCRIBE body", e);
        }
        return values;
    }

    private static String cstaEvent(String root, String... elements) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><")
                .append(root).append(" xmlns=\"").append(CSTA).append("\">");
        for (int i = 0; i < elements.length; i += 2) {
            xml.append('<').append(elements[i]).append('>')
                    .append(elements[i + 1] == null ? "" : TextUtils.htmlEncode(elements[i + 1]))
                    .append("</").append(elements[i]).append('>');
        }
        return xml.append("</").append(root).append('>').toString();
    }
}

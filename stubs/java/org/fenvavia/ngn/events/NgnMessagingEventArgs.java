// Stand-in for the SIP/IMS stack library (its event args), written from the app's callers.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.fenvavia.ngn.events.NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";
    public static final String EXTRA_REMOTE_PARTY = "org.fenvavia.ngn.events.NgnMessagingEventArgs.EXTRA_REMOTE_PARTY";
    public static final String EXTRA_RECEIVE_PARTY = "org.fenvavia.ngn.events.NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY";

    private final NgnMessagingEventTypes mEventType;
    private final String mPhrase;
    private final String mContentType;
    private final byte[] mPayload;

    public NgnMessagingEventArgs(NgnMessagingEventTypes eventType, String phrase, String contentType, byte[] payload) {
        mEventType = eventType;
        mPhrase = phrase;
        mContentType = contentType;
        mPayload = payload;
    }

    public NgnMessagingEventTypes getEventType() {
        return mEventType;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mEventType.name());
        out.writeString(mPhrase);
        out.writeString(mContentType);
        out.writeByteArray(mPayload);
    }

    public static final Creator<NgnMessagingEventArgs> CREATOR = new Creator<NgnMessagingEventArgs>() {
        @Override
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            return new NgnMessagingEventArgs(NgnMessagingEventTypes.valueOf(in.readString()), in.readString(),
                    in.readString(), in.createByteArray());
        }

        @Override
        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };
}

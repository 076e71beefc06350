// Stand-in for the SIP/IMS stack library (its event args), written from the app's callers.
package org.fenvavia.ngn.events;

import android.os.Parcel;

import org.fenvavia.ngn.sip.NgnSubscriptionSession.EventPackageType;

public class NgnSubscriptionEventArgs extends NgnEventArgs {
    public static final String ACTION_SUBSCRIBTION_EVENT = "org.fenvavia.ngn.events.NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";

    private final long mSessionId;
    private final NgnSubscriptionEventTypes mEventType;
    private final byte[] mContent;
    private final EventPackageType mEventPackage;
    private final String mReason;

    public NgnSubscriptionEventArgs(long sessionId, NgnSubscriptionEventTypes eventType, byte[] content, EventPackageType eventPackage, String reason) {
        mSessionId = sessionId;
        mEventType = eventType;
        mContent = content;
        mEventPackage = eventPackage;
        mReason = reason;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public NgnSubscriptionEventTypes getEventType() {
        return mEventType;
    }

    public byte[] getContent() {
        return mContent;
    }

    public EventPackageType getEventPackage() {
        return mEventPackage;
    }

    public String getReason() {
        return mReason;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mSessionId);
        out.writeString(mEventType.name());
        out.writeByteArray(mContent);
        out.writeString(mEventPackage.name());
        out.writeString(mReason);
    }

    public static final Creator<NgnSubscriptionEventArgs> CREATOR = new Creator<NgnSubscriptionEventArgs>() {
        @Override
        public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
            return new NgnSubscriptionEventArgs(in.readLong(), NgnSubscriptionEventTypes.valueOf(in.readString()),
                    in.createByteArray(), EventPackageType.valueOf(in.readString()), in.readString());
        }

        @Override
        public NgnSubscriptionEventArgs[] newArray(int size) {
            return new NgnSubscriptionEventArgs[size];
        }
    };
}

// Stand-in for the SIP/IMS stack library (its event args), written from the app's callers.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.fenvavia.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";

    private final NgnRegistrationEventTypes mEventType;
    private final short mSipCode;
    private final String mPhrase;
    private final String mDefaultIdentity;
    private final String mErrorReason;

    public NgnRegistrationEventArgs(NgnRegistrationEventTypes eventType, short sipCode, String phrase, String defaultIdentity, String errorReason) {
        mEventType = eventType;
        mSipCode = sipCode;
        mPhrase = phrase;
        mDefaultIdentity = defaultIdentity;
        mErrorReason = errorReason;
    }

    public NgnRegistrationEventTypes getEventType() {
        return mEventType;
    }

    public short getSipCode() {
        return mSipCode;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public String getDefaultIdentity() {
        return mDefaultIdentity;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mEventType.name());
        out.writeInt(mSipCode);
        out.writeString(mPhrase);
        out.writeString(mDefaultIdentity);
        out.writeString(mErrorReason);
    }

    public static final Creator<NgnRegistrationEventArgs> CREATOR = new Creator<NgnRegistrationEventArgs>() {
        @Override
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()), (short) in.readInt(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };
}

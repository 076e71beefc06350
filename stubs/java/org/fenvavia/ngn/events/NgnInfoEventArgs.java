// Stand-in for the SIP/IMS stack library (its event args), written from the app's callers.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnInfoEventArgs extends NgnEventArgs {
    public static final String ACTION_INFO_EVENT = "org.fenvavia.ngn.events.NgnInfoEventArgs.ACTION_INFO_EVENT";

    private final double mPacketsLost;

    public NgnInfoEventArgs(double packetsLost) {
        mPacketsLost = packetsLost;
    }

    public double getPacketsLost() {
        return mPacketsLost;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mPacketsLost);
    }

    public static final Creator<NgnInfoEventArgs> CREATOR = new Creator<NgnInfoEventArgs>() {
        @Override
        public NgnInfoEventArgs createFromParcel(Parcel in) {
            return new NgnInfoEventArgs(in.readDouble());
        }

        @Override
        public NgnInfoEventArgs[] newArray(int size) {
            return new NgnInfoEventArgs[size];
        }
    };
}

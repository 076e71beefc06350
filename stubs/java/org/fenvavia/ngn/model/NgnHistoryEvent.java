// Stand-in for the SIP/IMS stack library (its call history entry), written from the app's callers.
package org.fenvavia.ngn.model;

import org.fenvavia.ngn.utils.NgnUriUtils;

public class NgnHistoryEvent {
    public enum StatusType {
        Outgoing,
        Incoming,
        Missed,
        AnsweredElsewhere
    }

    private final StatusType mStatus;
    private final String mRemoteParty;
    private final long mStartTime;
    private final long mEndTime;
    private boolean mSeen;
    private Boolean mLdapContact;

    public NgnHistoryEvent(StatusType status, String remoteParty, long startTime, long endTime) {
        mStatus = status;
        mRemoteParty = remoteParty;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public StatusType getStatus() {
        return mStatus;
    }

    public String getDisplayName() {
        return NgnUriUtils.getDisplayName(mRemoteParty);
    }

    public String getRemoteParty() {
        return mRemoteParty;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public boolean isSeen() {
        return mSeen;
    }

    public void setSeen(boolean seen) {
        mSeen = seen;
    }

    public Boolean isLdapContact() {
        return mLdapContact;
    }

    public void setLdapContact(boolean ldapContact) {
        mLdapContact = ldapContact;
    }
}

// Stand-in for the SIP/IMS stack library (its event types), written from the app's callers.
package org.fenvavia.ngn.events;

public enum NgnMessagingEventTypes {
    INCOMING,
    OUTGOING,
    SUCCESS,
    FAILURE
}

// Stand-in for the SIP/IMS stack library (its event types), written from the app's callers.
package org.fenvavia.ngn.events;

public enum NgnSubscriptionEventTypes {
    INCOMING_NOTIFY,
    SUBSCRIPTION_NOK
}

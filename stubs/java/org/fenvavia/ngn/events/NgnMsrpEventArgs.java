// Stand-in for the SIP/IMS stack library (its event args), written from the app's callers.
package org.fenvavia.ngn.events;

public abstract class NgnMsrpEventArgs extends NgnEventArgs {
    public static final String ACTION_MSRP_EVENT = "org.fenvavia.ngn.events.NgnMsrpEventArgs.ACTION_MSRP_EVENT";
}

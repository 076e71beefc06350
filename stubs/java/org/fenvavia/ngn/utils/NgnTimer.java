// Stand-in for the SIP/IMS stack library (its utilities), written from the app's callers.
package org.fenvavia.ngn.utils;

import java.util.Timer;

public class NgnTimer extends Timer {
    public NgnTimer() {
        super(true);
    }
}

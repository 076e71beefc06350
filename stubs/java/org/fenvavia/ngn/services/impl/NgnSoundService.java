// Stand-in for the SIP/IMS stack library (its sound service), written from the app's callers.
// Tones need the native audio device, which the stand-in does not have, so they are not played.
package org.fenvavia.ngn.services.impl;

public class NgnSoundService {
    public void startRingTone() {
    }

    public void stopRingTone() {
    }

    public void startRingBackTone() {
    }

    public void stopRingBackTone() {
    }

    public void startCallWaitingRingTone() {
    }

    public void notifyBadWifiConnection() {
    }
}

/*
 * Carries out user-initiated call continuity for an account. During a call it keys the account's
 * transfer code as DTMF; with no call it dials the pickup number. A static one-shot flag records
 * that this happened, for a later check.
 */
package si.evberen.sip.client;

import java.util.HashMap;

import org.fenvavia.ngn.sip.NgnAVSession;

import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.session.AVSessionManager;

public class UserInitCallContinuity {

    /**
     * Maps non-digit characters to DTMF values: '*' is sent as "10", and no other character has an
     * entry.
     */
    private static HashMap<Character, Integer> charConversionTable = new HashMap<Character, Integer>() {{ put('*', 10); }};

    private static boolean uiccActivated = false;

    private static NgnAVSession callSession = null;

    public static void sendUicc(Account account, int sipAccountNumber) {
        if (AVSessionManager.getActiveSessions().size() > 0) {
            NgnAVSession session = AVSessionManager.getActiveSessions().get(0);
            String uiccTransfer = account.getUiccTransfer();
            // Example: "*12#" sends "10", "1", "2"; '#' is skipped because it is neither a digit
            // nor in the table. Only the first active session receives the tones.
            for (int i = 0; i < uiccTransfer.length(); i++) {
                char ch = uiccTransfer.charAt(i);
                
                if (Character.isDigit(ch)) {
                    session.sendInfo(Character.toString(ch), "application/dtmf");
                } else if (charConversionTable.containsKey(ch)) {
                    session.sendInfo(Integer.toString(charConversionTable.get(ch)), "application/dtmf");
                }
            }
        } else {
            // With no active call, the pickup number is dialled on the given account and the new
            // session is kept for getCallSession.
            callSession = Engine.getInstance().makeVoiceCall(account.getUiccPickup(), sipAccountNumber);
        }
        
        uiccActivated = true;
    }
    
    /**
     * Returns true once per sendUicc and clears the flag, so a second check returns false.
     */
    public static boolean checkUiccActivated() {
        boolean status = false;
        
        if (uiccActivated) {
            uiccActivated = false;
            status = true;
        }
        
        return status;
    }

    public static NgnAVSession getCallSession() {
        return callSession;
    }
}

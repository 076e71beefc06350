/*
 * Runs a balance or remaining-minutes query as a singleton: it places a voice call to a number
 * taken from the account preferences, then waits for a text message whose sender matches that
 * number. callBalance and callMinuteBalance choose the number and hand off to makeUssdCall, which
 * either dials at once or, while a tunnel reset is under way, polls on a background thread and
 * dials on the main looper. Every state change goes through setState and updateState, which drive
 * the two progress dialogs, so progressDialog and activity must be set by a dial through this
 * class before the waiting or connecting states are reached. isUssdMessage recognises the reply
 * and shows it. resetState, the dialog's cancel listener and showErrorMessage return the query to
 * the inactive state so another can start.
 */
package si.evberen.sip.client.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.dialogs.HelpDialogFragment;
import si.evberen.sip.client.session.AVSessionManager;

public class Ussd {
    private static final String TAG = Ussd.class.getCanonicalName();
    /**
     * Created eagerly, so every caller shares one state, number, session and pair of dialogs.
     */
    private static Ussd ourInstance = new Ussd();
    private NgnAVSession avSession;
    private String ussdNumber;
    /**
     * Indeterminate, cancelable dialog built in initProgressDialog; updateState writes its
     * messages.
     */
    private ProgressDialog progressDialog;
    private String message;
    /**
     * Holds one of the Constants USSD values; callBalance and callMinuteBalance act only while it
     * is USSD_INACTIVE, which stops a second query while one is running.
     */
    private int state = Constants.USSD_INACTIVE;
    private Activity activity;
    /**
     * A separate dialog with a custom layout, used in the waiting state when the account at
     * preferences tag 1 registers without the tunnel.
     */
    private ProgressDialog proDialog;

    private Ussd() {
    }

    public static Ussd getInstance() {
        return ourInstance;
    }

    /**
     * Decodes the display name of impu and compares it with the balance and remaining-minutes
     * numbers; on a match it records that number and enters the waiting state, which also updates
     * the dialogs.
     */
    public boolean isUssdCall(String impu) {
        String connectedNumber = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(impu));
        final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        if (connectedNumber != null && (connectedNumber.equals(generalAccount.getBalanceNumber())
                || connectedNumber.equals(generalAccount.getRemainingMinutesNumber()))) {
            ussdNumber = connectedNumber;
            setState(Constants.USSD_WAITING_FOR_USSD_MESSAGE);
            return true;
        }
        return false;
    }

    /**
     * Same match as isUssdCall(String), but with no change to the number or the state.
     */
    public boolean testUssdCall(String impu) {
        String connectedNumber = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(impu));
        final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        if (connectedNumber != null && (connectedNumber.equals(generalAccount.getBalanceNumber())
                || connectedNumber.equals(generalAccount.getRemainingMinutesNumber()))) {
            return true;
        }
        return false;
    }

    /**
     * The activity kept here is later used by updateState to load the waiting text.
     */
    public void callBalance(Activity activity, final ProgressBar progressBar) {
        if (state == Constants.USSD_INACTIVE) {
            this.activity = activity;

            final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
            ussdNumber = generalAccount.getBalanceNumber();
            makeUssdCall(activity, progressBar);
        }

    }

    public void callMinuteBalance(Activity activity, final ProgressBar progressBar) {
        if (state == Constants.USSD_INACTIVE) {
            this.activity = activity;

            final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
            ussdNumber = generalAccount.getRemainingMinutesNumber();
            makeUssdCall(activity, progressBar);
        }
    }

    /**
     * A null or empty number ends the call here with no change of state.
     */
    private void makeUssdCall(final Activity activity, final ProgressBar progressBar) {
        if (!TextUtils.isEmpty(ussdNumber)) {
            final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
            // The tunnel branch sets the state before waiting, so repeated taps are ignored until
            // the call is placed or fails.
            if (generalAccount.isTsmTunelEnabled() && EvberenSipClient.resetingTunelInProcess()) {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                // the query counts as started while it waits, so another tap places no second call
                state = Constants.USSD_CALL_IS_MADE;
                // wait in the background until the tunnel reset is done and connectivity is back
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks every 500 ms, with no time limit, until the reset has finished
                        // and connectivity is back; an interrupt only prints a trace and the loop
                        // goes on.
                        while (EvberenSipClient.resetingTunelInProcess() || !Engine.getInstance().checkConnectivity()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The call and the dialog must be made on the UI thread, so the work is
                        // posted to the activity's main looper.
                        Handler mainHandler = new Handler(activity.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // If no session comes back, the state returns to inactive so the
                                // user can try again.
                                avSession = Engine.getInstance().makeVoiceCall(ussdNumber, generalAccount.getActiveSipAccount());
                                if (avSession != null) {
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                    initProgressDialog(activity);
                                    setState(Constants.USSD_WAITING_FOR_USSD_MESSAGE);
                                } else {
                                    state = Constants.USSD_INACTIVE;
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }).start();

            } else {
                // With no connectivity the query is abandoned and the main activity's sliding menu
                // is toggled.
                if (!Engine.getInstance().checkConnectivity()) {
                    resetState();
                    ((MainActivity)MainActivity.getActivity()).toggleSlidingMenu();
                } else {
                    // A null session here leaves the state inactive, since callers reach this
                    // branch only from that state.
                    avSession = Engine.getInstance().makeVoiceCall(ussdNumber, generalAccount.getActiveSipAccount());
                    if (avSession != null) {
                        initProgressDialog(activity);
                        setState(Constants.USSD_WAITING_FOR_USSD_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Only proDialog is dismissed here; progressDialog is left as it is.
     */
    public void resetState() {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }

        state = Constants.USSD_INACTIVE;
    }

    private void advanceState() {
        // Steps to the next integer state value and then applies it through updateState.
        state++;
        updateState();
    }

    public void setState(int state) {
        this.state = state;
        updateState();
    }

    /**
     * Applies the side effects of the current state; states with no dialog work fall through to a
     * bare break.
     */
    private void updateState() {
        switch (state) {
            case Constants.USSD_INACTIVE:
                break;
            case Constants.USSD_CALL_IS_MADE:
                progressDialog.setMessage("waiting to connect...");
                showProgressDialog();
                break;
            case Constants.USSD_CONNECTED:
                progressDialog.setMessage("connected.");
                break;
            case Constants.USSD_WAITING_FOR_USSD_MESSAGE:
                progressDialog.setMessage(activity.getString(R.string.ussd_progress_info));
                // Reads the account stored under preferences tag 1, not the default account used
                // elsewhere in this class.
                final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
                if (generalAccount.isRegistrationWithoutTunel()) {
                    // Opens a new proDialog only if none is showing, so repeated waiting states do
                    // not stack dialogs.
                    if (proDialog == null || !proDialog.isShowing()) {
                        proDialog = ProgressDialog.show(MainActivity.getActivity(), "title","");
                        proDialog.setContentView(R.layout.progress_dialog);
                    }
                } else {
                    showProgressDialog();
                }
                break;
            case Constants.USSD_MESSAGE_RECEIVED:
                // The state is reset before the reply is shown, so the spinner closes and a new
                // query can start while the reply is on screen.
                resetState();
                showUssdMessage();
                break;
            case Constants.USSD_MESSAGE_DELAY_ERROR:
                break;
            case Constants.USSD_MESSAGE_SWITCHED_TO_TUNNEL:
                resetState();
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!Engine.getInstance().checkConnectivity()) {
                                ((MainActivity) MainActivity.getActivity()).toggleSlidingMenu();
                            }
                        }
                    });
                }
                break;
            case 7:
                break;
            case 8:
                break;
        }
    }

    /**
     * Hides the progress dialog if it is showing, then passes the stored message to a
     * HelpDialogFragment under Constants.STRING_RESOURCE and shows it on the main activity.
     */
    public void showUssdMessage() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }

        final Bundle bundle = new Bundle();
        bundle.putString(Constants.STRING_RESOURCE, message);
        final HelpDialogFragment dialogFragment = new HelpDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(((MainActivity) MainActivity.getActivity()).getSupportFragmentManager(), "");
    }

    /**
     * Assumes at least one active session; get(0) throws on an empty list. It also reads
     * this.avSession, which both call paths set.
     */
    public void isUssdConnected() {

        // Reads the first active session's connection state, but takes the remote party from
        // this.avSession; both must refer to the call being checked.
        final NgnAVSession activeSession = AVSessionManager.getActiveSessions().get(0);
        final NgnSipSession.ConnectionState connectionState = activeSession.getConnectionState();

        String connectedNumber = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(this.avSession.getRemotePartyUri()));
        if (connectionState == NgnSipSession.ConnectionState.CONNECTED && ussdNumber.equals(connectedNumber)) {
            setState(Constants.USSD_WAITING_FOR_USSD_MESSAGE);
        }

    }

    /**
     * A message counts as the USSD reply only if its sender's display name equals the number last
     * dialled. A sender whose name gives no decoded text is no reply.
     */
    public boolean isUssdMessage(String from, String payload) {

        String messageFromNumber = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(from));
        // For example, a message from a sender whose decoded name equals the dialled balance
        // number stores the payload and moves to the received state, which resets and shows it.
        if (messageFromNumber != null && messageFromNumber.equals(ussdNumber)) {
            message = payload;
            setState(Constants.USSD_MESSAGE_RECEIVED);
            return true;
        }

        return false;
    }

    public boolean isUssdCall() {
        // Reports whether the progress dialog is visible; progressDialog must already have been
        // created by a dial.
        return progressDialog.isShowing();
    }

    public void setUssdNumber(String ussdNumber) {
        this.ussdNumber = ussdNumber;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A showing proDialog is swapped for progressDialog first. Codes 488 and 503 each show their
     * own string. Codes 100, 180, 200, 403 and 480 change nothing. Any other code, for example
     * 486, shows the 503 text and resets the state.
     */
    public void showErrorMessage(String phrase, short responseCode) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
            showProgressDialog();
        }

        if (responseCode == 488) {
            setMessage(MainActivity.getActivity().getString(R.string.ussd_488_error));
            showUssdMessage();
            resetState();
        } else if (responseCode == 503) {
            setMessage(MainActivity.getActivity().getString(R.string.ussd_503_error));
            showUssdMessage();
            resetState();
        } else if (responseCode == 100 || responseCode == 200 || responseCode == 180 || responseCode == 403 || responseCode == 480) {
            //dont show loading problem
        } else {
            setMessage(MainActivity.getActivity().getString(R.string.ussd_503_error));
            showUssdMessage();
            resetState();
        }
    }

    private void initProgressDialog(final Activity activity) {
        // A new dialog is created for each placed call and bound to the calling activity.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling hangs up any live session and drops the reference, then frees the
                // state for a new query.
                if (avSession != null) {
                    avSession.hangUpCall();
                    avSession = null;
                }
                state = Constants.USSD_INACTIVE;
            }
        });
    }

    @Override
    public String toString() {
        // Prints the numeric state and the current number, for logging.
        return String.format("state: %s, ussdNumber: %s", state, ussdNumber);
    }

    private void showProgressDialog() {
        // Any exception from show is ignored, so the query carries on without a visible dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

}

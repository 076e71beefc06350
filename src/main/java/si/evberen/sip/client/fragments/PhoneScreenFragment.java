/*
 * Runs the keypad tab: twelve dial buttons append their tagged character to the number field,
 * delete removes the last one or, held, all of them, and the voice and video buttons both go
 * through makeCall. makeCall checks the number, connectivity and the two balance codes before it
 * starts a session with the active account, and only a returned session opens CallScreenActivity.
 * onResume sets the title and shows the video button only for an active account with video codecs
 * enabled.
 */
package si.evberen.sip.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.fenvavia.ngn.sip.NgnAVSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.util.Ussd;

/**
 * The keypad tab: a dialpad that types into the number field and the call buttons.
 */
public class PhoneScreenFragment extends Fragment {

    private static final String TAG = "PhoneScreenFragment";

    /**
     * These three arrays are read by the same index: button i shows DIALER_NUMBERS[i] and
     * DIALER_TEXTS[i], so all three must stay the same length and order.
     */
    private static final int[] DIALER_BUTTON_IDS = {
            R.id.view_dialer_buttons_0, R.id.view_dialer_buttons_1, R.id.view_dialer_buttons_2,
            R.id.view_dialer_buttons_3, R.id.view_dialer_buttons_4, R.id.view_dialer_buttons_5,
            R.id.view_dialer_buttons_6, R.id.view_dialer_buttons_7, R.id.view_dialer_buttons_8,
            R.id.view_dialer_buttons_9, R.id.view_dialer_buttons_star, R.id.view_dialer_buttons_sharp};
    private static final String[] DIALER_NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
    private static final String[] DIALER_TEXTS = {"+", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", ""};

    private final Engine engine = Engine.getInstance();
    private EditText etNumber;
    private View btVideoCall;

    /**
     * The options menu is turned on here, so an instance made another way has none.
     */
    public static PhoneScreenFragment newInstance() {
        PhoneScreenFragment phoneScreen = new PhoneScreenFragment();
        phoneScreen.setHasOptionsMenu(true);
        return phoneScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_screen, container, false);

        etNumber = (EditText) v.findViewById(R.id.screen_tab_dialer_editText_number);
        EvberenSipClient.setTypeface(etNumber);

        for (int i = 0; i < DIALER_BUTTON_IDS.length; i++) {
            View dialerButton = v.findViewById(DIALER_BUTTON_IDS[i]);
            TextView tvNum = (TextView) dialerButton.findViewById(R.id.view_dialer_button_text_textView_num);
            TextView tvText = (TextView) dialerButton.findViewById(R.id.view_dialer_button_text_textView_text);
            EvberenSipClient.setTypeface(tvNum);
            EvberenSipClient.setTypeface(tvText);
            tvNum.setText(DIALER_NUMBERS[i]);
            tvText.setText(DIALER_TEXTS[i]);
            // The tag is what onDialerClick appends; the star button, for example, appends "*".
            dialerButton.setTag(DIALER_NUMBERS[i]);
            dialerButton.setOnClickListener(onDialerClick);
        }
        // Holding 0 types the "+" shown under it.
        v.findViewById(R.id.view_dialer_buttons_0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                etNumber.append("+");
                return true;
            }
        });

        View btDelete = v.findViewById(R.id.screen_tab_dialer_button_del);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable number = etNumber.getText();
                // On an empty field a tap does nothing.
                if (number.length() > 0) {
                    number.delete(number.length() - 1, number.length());
                }
            }
        });
        btDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                etNumber.setText("");
                return true;
            }
        });

        v.findViewById(R.id.screen_tab_dialer_button_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeCall(false);
            }
        });
        btVideoCall = v.findViewById(R.id.screen_tab_dialer_button_video_call);
        btVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeCall(true);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setProgressBarIndeterminateVisibility(false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.phone_tab));

        // The active account can change in the sliding menu while this screen is shown.
        Account account = EvberenSipClient.getActiveSipAccount();
        // With no active account the video button is hidden.
        btVideoCall.setVisibility(account != null && account.isVideoCodecsEnabled() ? View.VISIBLE : View.GONE);

        HockeyApp.sendShowScreen("Keypad");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_phone_screen, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exit:
                ((MainActivity) getActivity()).onLogout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One listener serves all twelve buttons, reading the clicked button's tag.
     */
    private final View.OnClickListener onDialerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            etNumber.append(view.getTag().toString());
        }
    };

    private void makeCall(boolean video) {
        // Surrounding spaces are trimmed, so a field of spaces counts as empty and only shows the
        // toast.
        String number = etNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
            return;
        }
        // Engine sends 112 and 113 to the phone's dialer, which needs no registration; any other
        // call gets the engine's no-network message when no account is registered.
        boolean emergency = !video && EvberenSipClient.hasTelephony() && (number.equals("112") || number.equals("113"));
        // Emergency is only set for a voice call on a device with telephony: voice to "112" there
        // skips the check, while a video call to "112" is checked like any other. When the check
        // fails, makeCall returns without a message of its own.
        if (!emergency && !engine.checkConnectivity()) {
            return;
        }
        // The balance codes are USSD queries, as from the history: Ussd places the call and shows
        // the reply (MainService hands it every call to these numbers).
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        // The balance codes are matched after the connectivity check, and the balance number is
        // tried first, so if both settings hold the same code the balance query wins.
        if (number.equals(generalAccount.getBalanceNumber())) {
            Ussd.getInstance().callBalance(getActivity(), null);
            return;
        } else if (number.equals(generalAccount.getRemainingMinutesNumber())) {
            Ussd.getInstance().callMinuteBalance(getActivity(), null);
            return;
        }

        // The call uses the account currently active in the general preferences.
        int activeSipAccount = generalAccount.getActiveSipAccount();
        NgnAVSession session = video ? engine.makeVideoCall(number, activeSipAccount)
                : engine.makeVoiceCall(number, activeSipAccount);
        // Without a session no call screen is opened.
        if (session == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), CallScreenActivity.class);
        // The call screen finds the call by this session id.
        intent.putExtra(Constants.CALL_SESSION_ID, session.getId());
        intent.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
        // Opened by the call screen's add call: it expects both extras back with the new call.
        Intent mainIntent = getActivity().getIntent();
        if (mainIntent.getBooleanExtra("wakeLockWait", false)
                && mainIntent.getIntExtra("action", Constants.ACTION_NONE) == Constants.ACTION_SHOW_PHONE) {
            intent.putExtra("wakeLockWait", true);
            intent.putExtra("action", Constants.ACTION_SHOW_PHONE);
            // Only wakeLockWait is removed from the host's intent, so the next call from this
            // keypad no longer matches the check and does not pass the extras on again.
            mainIntent.removeExtra("wakeLockWait");
        }
        startActivity(intent);
    }
}

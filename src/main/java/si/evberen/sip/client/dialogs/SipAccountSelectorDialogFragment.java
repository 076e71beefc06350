/*
 * Asks the user to choose between two numbers passed in the "incNumbers" argument and reports the
 * choice to the host activity. onAttach casts the activity to OnSipAccoundSelectorButtonClick, and
 * both dialog buttons go through one listener that forwards the button code with the checked
 * index.
 */
package si.evberen.sip.client.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import si.evberen.sip.client.R;
import si.evberen.sip.client.listener.OnSipAccoundSelectorButtonClick;

public class SipAccountSelectorDialogFragment extends DialogFragment {

    private OnSipAccoundSelectorButtonClick delegate;

    /**
     * Starts at 0, matching the item preselected by setSingleChoiceItems.
     */
    private int selectedNumber = 0;

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            handleDialogButtonClick(which);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Only the first two entries of the argument array are shown, so it must hold at least
        // two.
        CharSequence[] items = {getArguments().getCharSequenceArray("incNumbers")[0],
                getArguments().getCharSequenceArray("incNumbers")[1]};

        builder.setTitle(R.string.sip_account_selector_dialog_title)
                .setPositiveButton(R.string.signin_button, onClickListener)
                .setNegativeButton(R.string.cancel_button, onClickListener)
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedNumber = which;
                    }
                });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement the listener interface, or this cast throws
        // ClassCastException.
        delegate = (OnSipAccoundSelectorButtonClick) activity;
    }

    private void handleDialogButtonClick(int which) {
        // which is the dialog's positive or negative button code, letting the delegate tell
        // sign-in from cancel. Closing with back or an outside touch never reaches here.
        delegate.onSipAccountSelectorButtonClick(which, selectedNumber);
    }
}

package si.evberen.sip.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

import si.evberen.sip.client.data.Constants;

/**
 * Shows the text given in the arguments under Constants.STRING_RESOURCE (already formatted text,
 * not a resource id) with an OK button.
 */
public class HelpDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() != null ? getArguments().getString(Constants.STRING_RESOURCE) : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A web address in the text opens in the browser when tapped; a version number is no link.
        Linkify.addLinks((TextView) getDialog().findViewById(android.R.id.message), Pattern.compile("https?://\\S+"), "http");
    }
}

package si.evberen.sip.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import si.evberen.sip.client.Presence;
import si.evberen.sip.client.R;
import si.evberen.sip.client.fragments.SlidingMenuFragment;

/**
 * Edits the presence mood note shown in the sliding menu; Update saves it and publishes it with
 * the selected status.
 */
public class PresenceNoteDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.presence_note_dialog, null);
        final EditText noteEditText = (EditText) view.findViewById(R.id.presence_note);
        noteEditText.setText(SlidingMenuFragment.getPresenceMoodNote().getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.presence_note_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.presence_note_dialog_update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Presence reads the note back with a String cast, so a plain String is set.
                        String note = noteEditText.getText().toString().trim();

                        SlidingMenuFragment.getPresenceMoodNote().setText(note);
                        Presence.setNoteVisibility(note);

                        Presence.getInstance().publish();
                        Presence.saveStatus();
                    }
                })
                .setNegativeButton(R.string.cancel_button, null);

        return builder.create();
    }
}

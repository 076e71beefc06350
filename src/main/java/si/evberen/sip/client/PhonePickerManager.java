/*
 * Makes the given image buttons open the contact-number chooser. The chooser starts from
 * MainActivity with GET_ONE_NUMBER_REQUEST, so its result goes to that activity's
 * onActivityResult.
 */
package si.evberen.sip.client;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;

public class PhonePickerManager {

    private static final String TAG = PhonePickerManager.class.getCanonicalName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PhonePickerManager ourInstance = new PhonePickerManager();

    public static PhonePickerManager getInstance() {
        return ourInstance;
    }

    private View rootView;

    private PhonePickerManager() {
    }

    /**
     * Each call replaces the stored root view and gives every listed button the same click
     * handling; an empty list only stores the view.
     */
    public void pick(View rootView, List<ImageButton> buttons) {
        this.rootView = rootView;

        for(ImageButton imageButton : buttons) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleEditTextClick(view);
                }
            });
        }
    }

    private void handleEditTextClick(View v) {
        Intent intent = new Intent(EvberenSipClient.getContext(), ChooseContactNumbersActivity.class);
        intent.putExtra(Constants.NUMBER_ONE, true);
        intent.putExtra("action", Constants.ACTION_SHOW_PHONE);
        // The clicked button's tag must hold an Integer; a null tag throws NullPointerException on
        // unboxing, and any other type throws ClassCastException.
        intent.putExtra(Constants.NUMBER_VIEW_ID, ((Integer) v.getTag()).intValue());

        MainActivity.getActivity().startActivityForResult(intent, Constants.GET_ONE_NUMBER_REQUEST);
    }
}

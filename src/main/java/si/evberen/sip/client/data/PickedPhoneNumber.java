package si.evberen.sip.client.data;

/**
 * A number picked from the contacts for the EditText with the given view id.
 */
public class PickedPhoneNumber {

    private int editTextViewId;
    private String number;

    public PickedPhoneNumber(int editTextViewId, String number) {
        this.editTextViewId = editTextViewId;
        this.number = number;
    }

    public int getEditTextViewId() {
        return editTextViewId;
    }

    public String getNumber() {
        return number;
    }
}

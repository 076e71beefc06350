package si.evberen.sip.client.listener;

/**
 * Called with the chosen button and the index of the selected account.
 */
public interface OnSipAccoundSelectorButtonClick {
    public void onSipAccountSelectorButtonClick(int buttonChoice, int selectedAccountIndex);
}

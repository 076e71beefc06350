/*
 * Declares the operations of the emoticon popup controller: the setup steps that wire its views
 * and listeners, queries and calls to show or hide it, switch icon changes, and turning emoji
 * spans back into text.
 */
package si.evberen.sip.client;

import android.text.Spannable;

public interface EmotionIconsPopUpWindowInterface {

    public void setEmotionPopUpWindowSwitchButtonClickListener();

    public void inflatePopUpViewContent();

    public void setKeyboardVisibilityListener();

    public void createPopUpWindow();

    public void setPopUpWindowOnDismissListener();

    public void setEmotionIconsFooterHeight(int height);

    public void setDefaultKeyboardHeight();

    public boolean isVisible();

    public void hide();

    public void setBackButtonOnClickListener();

    public void setChatEditTextOnClickListener();

    /**
     * Returns plain text in which each image span is replaced by its source string.
     */
    public String convertEmotionIconsToStrings(
            Spannable text);

    public void setPopUpWindowSwitchBackgroundToEmoji();

    public void setPopUpWindowSwitchBackgroundToKeyboard();

}

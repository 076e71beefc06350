/*
 * Drives the emoticon panel under the chat compose box: a PopupWindow holding the icon grid,
 * placed at the bottom and sized to the last measured keyboard height. init wires everything in a
 * fixed order, since the popup wraps the inflated content and the grid comes from that inflation.
 * A global layout listener infers the keyboard height from the visible frame, keeps the footer and
 * popup height in step, and closes the popup when the keyboard drops away. The switch button and
 * compose box toggle between popup and keyboard and swap the switch icon; grid taps insert emoji
 * text through Chat, and the backspace button sends a delete key.
 */
package si.evberen.sip.client;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.listener.OnGridViewClickListener;
import si.evberen.sip.client.util.Chat;

public class EmotionIconsPopUpWindow implements
        EmotionIconsPopUpWindowInterface, OnGridViewClickListener {

    private LinearLayout layoutParent;
    private View layoutRootView;
    private View popUpViewContent;
    private GridView emotionGrid;
    private PopupWindow popupWindow;
    /**
     * Height in pixels for popup and footer; starts from the keyboard_height dimension and then
     * takes each measured keyboard height over 100.
     */
    private int keyBoardHeight;
    /**
     * Covered height seen on the previous layout pass, used to spot the keyboard closing.
     */
    private int previousHeightDifference = 0;
    private boolean isKeyboardVisible;
    private ImageButton popUpWindowSwitch;
    private ImageButton backSpaceButton;
    /**
     * Sized to keyBoardHeight; made visible when the popup opens while the keyboard is hidden, and
     * gone again whenever the popup closes.
     */
    private LinearLayout emotionIconsFooter;
    private EditText chatEditText;
    private Button postMessageButton;

    MessagesScreenFragment messagesScreenFragment;
    EmotionIconsGridAdapter gridAdapter;

    /**
     * init runs before messagesScreenFragment is set; the listeners that use it only fire later,
     * on user taps.
     */
    public EmotionIconsPopUpWindow(View layoutRootView,
                                   MessagesScreenFragment messagesScreenFragment) {
        init(layoutRootView);
        this.messagesScreenFragment = messagesScreenFragment;
    }

    private void init(View layoutRootView) {
        this.layoutRootView = layoutRootView;
        this.layoutParent = (LinearLayout) layoutRootView
                .findViewById(R.id.messages_screen_parent);
        this.emotionIconsFooter = (LinearLayout) layoutRootView
                .findViewById(R.id.emotion_icons_footer);
        this.popUpWindowSwitch = (ImageButton) layoutRootView
                .findViewById(R.id.emoji_button);
        this.chatEditText = (EditText) layoutRootView.findViewById(R.id.screen_chat_editText_compose);
        this.postMessageButton = (Button) layoutRootView.findViewById(R.id.screen_chat_button_send);

        setEmotionPopUpWindowSwitchButtonClickListener();
        inflatePopUpViewContent();
        setKeyboardVisibilityListener();
        // Must follow the inflation because it wraps popUpViewContent; keyBoardHeight is still 0
        // here, which is why the switch button calls setHeight before each show.
        createPopUpWindow();
        setPopUpWindowOnDismissListener();
        setDefaultKeyboardHeight();
        // Needs emotionGrid, which inflatePopUpViewContent looks up.
        setGridAdapter();
        setBackButtonOnClickListener();
        setChatEditTextOnClickListener();
        setPopUpWindowSwitchBackgroundToEmoji();
    }

    private void setGridAdapter() {
        this.gridAdapter = new EmotionIconsGridAdapter(this);
        this.emotionGrid.setAdapter(gridAdapter);
    }

    @Override
    public void setEmotionPopUpWindowSwitchButtonClickListener() {
        popUpWindowSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When opening, the popup takes the latest keyboard height; with the keyboard up
                // it covers the keyboard area and the footer stays gone, otherwise the footer is
                // shown to take up the same height in the layout.
                if (!popupWindow.isShowing()) {
                    popupWindow.setHeight(keyBoardHeight);
                    if (isKeyboardVisible) {
                        emotionIconsFooter.setVisibility(LinearLayout.GONE);
                    } else {
                        emotionIconsFooter.setVisibility(LinearLayout.VISIBLE);
                    }
                    popupWindow
                            .showAtLocation(layoutParent, Gravity.BOTTOM, 0, 0);

                    setPopUpWindowSwitchBackgroundToKeyboard();
                } else {
                    // Closing hands input back to typing: the icon returns to emoji and the
                    // fragment shows the keyboard.
                    popupWindow.dismiss();
                    setPopUpWindowSwitchBackgroundToEmoji();
                    messagesScreenFragment.showKeyboard();
                }
            }
        });
    }

    @Override
    public void inflatePopUpViewContent() {
        // Inflated with no parent, so the root layout params of emotion_icons_popup are not
        // applied; the PopupWindow sets the size instead.
        popUpViewContent = LayoutInflater
                .from(MainActivity.getActivity().getApplicationContext())
                .inflate(R.layout.emotion_icons_popup, null);
        emotionGrid = (GridView) popUpViewContent
                .findViewById(R.id.emotion_icons_grid);
        backSpaceButton = (ImageButton) popUpViewContent.findViewById(R.id.back);
    }

    @Override
    public void setKeyboardVisibilityListener() {
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        layoutParent.getWindowVisibleDisplayFrame(r);
                        int screeHeight = layoutParent.getRootView().getHeight();

                        // Screen height covered by the soft keyboard
                        int heightDifference = screeHeight - (r.bottom);

                        // A drop of more than 50 px counts as the keyboard closing and closes the
                        // popup too, e.g. 800 to 0; a small change such as 800 to 780 leaves it
                        // open.
                        if ((previousHeightDifference - heightDifference) > 50) {
                            popupWindow.dismiss();
                        }
                        previousHeightDifference = heightDifference;

                        // Over 100 px counts as a keyboard, and the measured height becomes the
                        // size for the next popup; smaller differences are treated as no keyboard.
                        if (heightDifference > 100) {
                            isKeyboardVisible = true;
                            setEmotionIconsFooterHeight(heightDifference);
                        } else {
                            isKeyboardVisible = false;
                        }
                    }
                });
    }

    @Override
    public void createPopUpWindow() {
        // Not focusable (last argument false), so the compose box keeps focus and key input while
        // the popup is shown.
        popupWindow = new PopupWindow(popUpViewContent,
                LayoutParams.MATCH_PARENT, keyBoardHeight, false);
    }

    @Override
    public void setPopUpWindowOnDismissListener() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every dismiss, whatever the path, so the footer and switch icon are
                // reset in one place.
                emotionIconsFooter.setVisibility(LinearLayout.GONE);
                setPopUpWindowSwitchBackgroundToEmoji();

            }
        });
    }

    @Override
    public void setEmotionIconsFooterHeight(int height) {
        // Heights of 100 or less are ignored, so the resource default must also exceed 100 px to
        // take effect; otherwise keyBoardHeight stays 0 until a keyboard is measured.
        if (height > 100) {
            keyBoardHeight = height;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, keyBoardHeight);
            emotionIconsFooter.setLayoutParams(params);
        }
    }

    @Override
    public void setDefaultKeyboardHeight() {
        // getDimension returns pixels for the current display; the int cast truncates, e.g. 250.7
        // becomes 250.
        float popUpheight = MainActivity.getActivity().getResources()
                .getDimension(R.dimen.keyboard_height);
        setEmotionIconsFooterHeight((int) popUpheight);
    }

    @Override
    public boolean isVisible() {
        return popupWindow.isShowing();
    }

    @Override
    public void hide() {
        popupWindow.dismiss();
    }

    @Override
    public void setBackButtonOnClickListener() {
        this.backSpaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simulate a soft keyboard delete key press
                KeyEvent event = new KeyEvent(0, 0, 0,
                        KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                // Only a down event (action 0) is sent, which the EditText handles as one press of
                // the delete key.
                chatEditText.dispatchKeyEvent(event);

            }
        });

    }

    @Override
    public void setChatEditTextOnClickListener() {
        this.chatEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the compose box while the popup is open swaps back to the keyboard; with
                // the popup closed, the tap is left to normal handling.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    setPopUpWindowSwitchBackgroundToEmoji();
                    messagesScreenFragment.showKeyboard();
                }
            }
        });

    }

    @Override
    public String convertEmotionIconsToStrings(Spannable message) {

        // Works on a copy so the caller's text keeps its spans; each ImageSpan is swapped for its
        // source string, e.g. an image whose source is ":)" becomes the text ":)".
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                message);
        ImageSpan[] imgSpans = spannableStringBuilder.getSpans(0,
                message.length(), ImageSpan.class);
        for (ImageSpan imgSpan : imgSpans) {
            // Start and end are read from the builder on each pass, so they reflect earlier
            // replacements that changed the text length.
            int start = spannableStringBuilder.getSpanStart(imgSpan);
            int end = spannableStringBuilder.getSpanEnd(imgSpan);
            String stringRepresentaionOfEmoji = imgSpan.getSource();
            spannableStringBuilder.delete(start, end);
            spannableStringBuilder.insert(start,
                    stringRepresentaionOfEmoji);

        }

        return spannableStringBuilder.toString();
    }

    @Override
    public void setPopUpWindowSwitchBackgroundToEmoji() {
        this.popUpWindowSwitch
                .setBackgroundResource(R.drawable.ic_insert_emoticon_black_36dp);
    }

    @Override
    public void setPopUpWindowSwitchBackgroundToKeyboard() {
        this.popUpWindowSwitch
                .setBackgroundResource(R.drawable.ic_keyboard_black_36dp);
    }

    @Override
    public void click(final int position) {
        // Maps the tapped cell to its text code in the adapter's list and has Chat insert it into
        // the compose box.
        Chat.getInstance().insertEmoji(chatEditText, gridAdapter.getIcons().get(position));
    }
}

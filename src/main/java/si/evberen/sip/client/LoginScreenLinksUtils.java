/*
 * Wires the login screen's links: the forgotten-password link opens a portal page with a locale
 * query, the register link opens a site with a locale path segment, and the information button
 * shows a help dialog. It must be called after the view holding these ids is inflated, and it
 * reads the locale code once at call time.
 */
package si.evberen.sip.client;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.dialogs.HelpDialogFragment;

public final class LoginScreenLinksUtils {
    private LoginScreenLinksUtils() {
    }

    public static void init(final LoginScreenActivity activity, final View contentView) {
        TextView forgottenPasswordTextLink = (TextView) contentView.findViewById(R.id.forgotten_password);
        TextView registerTextLink = (TextView) contentView.findViewById(R.id.register);

        LinearLayout forgottenPasswordRegisterWrapper = (LinearLayout)
                contentView.findViewById(R.id.forgotten_password_register_wrapper);

        String localeCode = EvberenSipClient.getGeneralAccountPreferences().getLocaleCode();

        // Built once and captured by the listener; for example, locale "sl" yields the portal
        // address followed by "?l=sl".
        final StringBuilder sBuild = new StringBuilder("https://portal.example/sa/wp/mobile/user-forgot-password.xhtml");
        sBuild.append("?l=").append(localeCode);

        forgottenPasswordTextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openURL(sBuild.toString());
            }
        });

        String registerUrl = "http://register.example";

        // An empty register address removes the register link from its wrapper instead of giving
        // it a listener.
        if (!TextUtils.isEmpty(registerUrl)) {
            final StringBuilder sb = new StringBuilder(registerUrl);

            // The check ignores case, so "en" or "EN" keeps the bare address, while "de" appends
            // "/de".
            if (!localeCode.equalsIgnoreCase("en")) {
                sb.append("/").append(localeCode);
            }

            registerTextLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openURL(sb.toString());
                }
            });
        } else {
            forgottenPasswordRegisterWrapper.removeView(registerTextLink);
        }

        ImageButton informationButton = (ImageButton) contentView.findViewById(R.id.information_button);

        informationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle dialogInfo = new Bundle();

                // The formatted text reaches the dialog under Constants.STRING_RESOURCE, so
                // HelpDialogFragment must read that key.
                String messageText = String.format(activity.getString(R.string.login_screen_information_help),
                        "", "");
                dialogInfo.putString(Constants.STRING_RESOURCE, messageText);

                HelpDialogFragment fragment = new HelpDialogFragment();
                fragment.setArguments(dialogInfo);

                fragment.show(activity.getSupportFragmentManager(), "");
            }
        });
    }
}

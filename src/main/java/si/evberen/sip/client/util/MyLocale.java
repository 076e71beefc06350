/*
 * Stores and reads the app's language code in the general account preferences, accepting only
 * codes listed in the language_settings array and otherwise falling back to "en". Both accessors
 * use the same preferences tag, so a saved code is what the next read sees.
 */
package si.evberen.sip.client.util;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;

public class MyLocale {

    public static final String DEFAULT_LANGUAGE = "en"; 
    public static final String ENGLISH = "en";
    public static final String SLOVENIAN = "sl";
    public static final String RUSSIAN = "ru";
    public static final String KAZAKH = "kk";
    public static final String ARMENIAN = "hy";
    public static final String UKRANIAN = "uk";

    /**
     * The account is loaded first so that saving it keeps its other settings.
     */
    public static void setCurrentLanguageCode(String langName) {
    	GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
    	generalAccount.setLocaleCode(testLocaleCode(langName));
    	EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
    }

    public static String getCurrentLanguageCode() {
    	GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
    	return testLocaleCode(generalAccount.getLocaleCode());
    }

    /**
     * Exact, case-sensitive match: a listed "sl" is kept, while "SL", an unlisted code or null all
     * yield "en".
     */
    public static String testLocaleCode(String langName) {
    	String langCode = DEFAULT_LANGUAGE;
    	String[] localeStrings = MainActivity.getActivity().getResources().getStringArray(R.array.language_settings);
    	for(int i = 0; i < localeStrings.length; i++) {
    		if (localeStrings[i].equals(langName)) {
    			langCode = langName;
    			break;
    		}
    	}
    	return langCode;
    }
}

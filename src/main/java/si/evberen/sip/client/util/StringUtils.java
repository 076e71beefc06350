/*
 * Static string helpers for a SIP client. They join and clean name parts, skipping placeholder
 * values. They convert between comma-separated text, phone numbers, SIP URIs and display names,
 * and build SQL LIKE filters that match Slovene č/š/ž with or without the caron. Others validate
 * input, pull parts out of SIP identities, reason headers, XML and LDAP entries, restyle links in
 * a TextView, and register readable labels for service numbers in MainService.phoneNumberResolver.
 * Most helpers are pure. makeAliases writes to that shared resolver, reads account preferences,
 * and calls getString on MainActivity.getActivity().
 */
package si.evberen.sip.client.util;

import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvavia.ngn.utils.NgnUriUtils;
import org.xmlpull.v1.XmlPullParser;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Contact;
import si.evberen.sip.client.data.GeneralAccount;

public class StringUtils {
    private static final String TAG = StringUtils.class.getCanonicalName();

    /**
     * Only null and the zero-length string count as empty; a string of spaces such as " " returns
     * false.
     */
    public static boolean isNullOrEmpty(String myString) {
        return myString == null || myString.equals("");
    }

    /**
     * Null or empty input gives "" rather than null, and only the first character changes, so
     * "abc" becomes "Abc" while "aBC" keeps its tail as "ABC".
     */
    public static String capitalize(String text) {
        char[] arr;
        if(text == null || text.length() == 0) {
            return "";
        }

        arr = text.toCharArray();
        if(!Character.isUpperCase(arr[0])) arr[0] = Character.toUpperCase(arr[0]);
        return String.valueOf(arr);
    }

    /**
     * Skips null, empty, and any part equal to "null" or "unknown" ignoring case. Each kept part
     * gets a leading space, and trim removes the one before the first. For example glue("Doe",
     * null, "Unknown", "Jane") gives "Doe Jane", and no usable parts gives "".
     */
    public static String glue(String... args){
        String s = "";
        for (String s1 : args) {
            if(s1 != null && !s1.equals("") && !s1.toLowerCase(Locale.getDefault()).equals("null") && !s1.toLowerCase(Locale.getDefault()).equals("unknown")) {
                s += " " + s1;
            }
        }
        return s.trim();
    }

    /**
     * Needs at least one ASCII digit, so "" is false; a null argument throws NullPointerException.
     */
    public static boolean isNumeric(String str) {
        return str.matches("[0-9]+");
    }

    /**
     * pos must be in 0..length-1 or substring throws; replaceCharAt("abc", 1, 'x') gives "axc".
     */
    public static String replaceCharAt(String s, int pos, char c) {
        return s.substring(0, pos) + c + s.substring(pos+1);
    }

    public static ArrayList<String> GetArrayFromString(String number) {
        // Splits on commas and swallows the spaces around them, so "a , b,c" gives [a, b, c].
        // String.split drops trailing empty parts ("a," gives [a]), but "" yields one empty
        // element. The result is a fresh, modifiable list.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(number.split("\\s*,\\s*")));
        return list;
    }

    public static String GetStringFromArray(ArrayList<String> number) {
        // Rejoins with ", ", so a round trip through GetArrayFromString normalises the spacing
        // between items.
        return TextUtils.join(", ", number);
    }

    public static ArrayList<String> GetArrayNamesFromUris(ArrayList<String> uris) {
        ArrayList<String> list = new ArrayList<String>();

        for (String number : uris) {
            // Each URI is first reduced to a phone number, then resolved to a name, which is
            // trimmed. The output keeps the input's order and size.
            list.add(EvberenSipClient.resolveDisplayNameByNumber(NgnUriUtils.getValidPhoneNumber(number)).trim());
        }
        return list;
    }

    public static ArrayList<String> GetNumbersFromUris(ArrayList<String> uris) {
        ArrayList<String> list = new ArrayList<String>();

        for (String number : uris) {
            list.add(NgnUriUtils.getValidPhoneNumber(number));
        }
        return list;
    }

    public static ArrayList<String> GetUrisFromNumbers(ArrayList<String> numbers) {
        ArrayList<String> list = new ArrayList<String>();

        for (String number : numbers) {
            String uri = NgnUriUtils.makeValidSipUri(number);
            list.add(uri);
        }
        return list;
    }

    /**
     * Joins family, given and middle name in that order. A column the cursor lacks (index -1) or a
     * null or empty value is skipped. Family "Doe" and given "Jane" with no middle name give "Doe
     * Jane".
     */
    public static String BuildDisplayNameFromCursor(Cursor c) {
        StringBuilder sb = new StringBuilder();

        String lastName = "";
        String firstName = "";
        String middleName = "";

        int columnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
        if (columnIndex!=-1)
            lastName = c.getString(columnIndex);
        columnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        if (columnIndex!=-1)
            firstName = c.getString(columnIndex);
        columnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
        if (columnIndex!=-1)
            middleName = c.getString(columnIndex);

        sb.append(!TextUtils.isEmpty(lastName) ? lastName.concat(" ") : "");
        sb.append(!TextUtils.isEmpty(firstName) ? firstName.concat(" ") : "");
        sb.append( !TextUtils.isEmpty(middleName) ? middleName : "");

        return sb.toString().trim();
    }

    /**
     * Orders first, middle, last, unlike the cursor version, and skips the same placeholders as
     * glue. There is no trim, so if only the last name is usable the result is " Doe" with a
     * leading space.
     */
    public static String BuildDisplayNameFromContact(Contact c) {
        String name = "";
        if (c.getFirstName() != null && !c.getFirstName().isEmpty() && !c.getFirstName().toLowerCase(Locale.getDefault()).equals("null") && !c.getFirstName().toLowerCase(Locale.getDefault()).equals("unknown")) {
            name = c.getFirstName();
        }
        if (c.getMiddleName() != null && !c.getMiddleName().isEmpty() && !c.getMiddleName().toLowerCase(Locale.getDefault()).equals("null") && !c.getMiddleName().toLowerCase(Locale.getDefault()).equals("unknown")) {
            name += " " + c.getMiddleName();
        }
        if (c.getLastName() != null && !c.getLastName().isEmpty() && !c.getLastName().toLowerCase(Locale.getDefault()).equals("null") && !c.getLastName().toLowerCase(Locale.getDefault()).equals("unknown")) {
            name += " " + c.getLastName();
        }

        return name;
    }

    /**
     * Returns one parenthesised OR chain of LIKE clauses over column. The column text goes in as
     * given. The search text is lowercased with the default locale and its quotes are doubled
     * before any variants are built, so every clause stays escaped.
     */
    public static String buildInLikeQuery(String column, String txt) {
        String value = new String("");

        // quotes are doubled so the text stays inside the SQL string literal
        txt = txt.toLowerCase().replace("'", "''");

        // The first clause matches the text exactly as typed.
        value = "(" + column + " LIKE '%" + txt + "%'";

        // Each c/s/z or č/š/ž position adds one clause with only that character swapped, not every
        // combination. "cs" gives (col LIKE '%cs%' OR col LIKE '%čs%' OR col LIKE '%cš%').
        for (int i = 0; i < txt.length(); i++) {
            String txt1 = "";
            switch (txt.charAt(i)) {
                case 'c':
                    // dodaj "č"
                    if (i+1 < txt.length()) {
                        txt1 = txt.substring(0, i) + "č" + txt.substring(i+1);
                    } else {
                        txt1 = txt.substring(0, i) + "č";
                    }
                    value += " OR " + column + " LIKE '%" + txt1 + "%'";
                    break;
                case 's':
                    // dodaj "š"
                    if (i+1 < txt.length()) {
                        txt1 = txt.substring(0, i) + "š" + txt.substring(i+1);
                    } else {
                        txt1 = txt.substring(0, i) + "š";
                    }
                    value += " OR " + column + " LIKE '%" + txt1 + "%'";
                    break;
                case 'z':
                    // dodaj "ž"
                    if (i+1 < txt.length()) {
                        txt1 = txt.substring(0, i) + "ž" + txt.substring(i+1);
                    } else {
                        txt1 = txt.substring(0, i) + "ž";
                    }
                    value += " OR " + column + " LIKE '%" + txt1 + "%'";
                    break;
                case 'č':
                    // dodaj "c"
                    if (i+1 < txt.length()) {
                        txt1 = txt.substring(0, i) + "c" + txt.substring(i+1);
                    } else {
                        txt1 = txt.substring(0, i) + "c";
                    }
                    value += " OR " + column + " LIKE '%" + txt1 + "%'";
                    break;
                case 'š':
                    // dodaj "s"
                    if (i+1 < txt.length()) {
                        txt1 = txt.substring(0, i) + "s" + txt.substring(i+1);
                    } else {
                        txt1 = txt.substring(0, i) + "s";
                    }
                    value += " OR " + column + " LIKE '%" + txt1 + "%'";
                    break;
                case 'ž':
                    // dodaj "z"
                    if (i+1 < txt.length()) {
                        txt1 = txt.substring(0, i) + "z" + txt.substring(i+1);
                    } else {
                        txt1 = txt.substring(0, i) + "z";
                    }
                    value += " OR " + column + " LIKE '%" + txt1 + "%'";
                    break;
                default:
                    break;
            }
        }

        // The closing parenthesis keeps the OR chain grouped when the caller adds it to a larger
        // WHERE clause.
        value += ")";

        return value;
    }

    /**
     * Null or empty input is false before Android's pattern is tried.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static final boolean isValidPhoneNumber(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
    }

    /**
     * Replaces the view's whole text. Both arguments go into the HTML unescaped, and Html.fromHtml
     * turns the anchor into a URLSpan that stripUnderlines can later restyle.
     */
    public static void addLink(TextView textView, String linkThis, String toThis) {
        String URLspan = "<a href=\"" + toThis + "\">" + linkThis + "</a>";

        textView.setText(Html.fromHtml(URLspan));
    }

    /**
     * Captures the word characters between ':' and '@', so "sip:1234@host" gives "1234". A '+'
     * prefix or a missing '@' leaves no match and returns null, as in "sip:+1234@host".
     */
    public static String getNumberFromImpu(String impu) {
        Pattern r = Pattern.compile("(?<=:)(\\w+)(?=@)");

        // Now create matcher object.
        Matcher m = r.matcher(impu);
        if (m.find( )) {
            return m.group(1);
        } else {
            return null;
        }

    }

    public static String getNumberFromLdapString(String phoneNumber) {

        return phoneNumber;
    }

    public static String makeImpu(String number) {
        GeneralAccount gAP = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

        return "sip:" + number + "@" + gAP.getSipRealm();
    }

    public static String faker(String impu) {
        if ("sip:10001000@203.0.113.10".equals(impu)) {
            return "sip:2000@203.0.113.10";
        } else {
            return impu;
        }
    }


    /**
     * Null gives "". Otherwise the span is measured from now with minutes as the finest unit.
     */
    public static String getNoteTime(Date date){

        if (date == null)
            return "";

        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Returns the first start tag's name, that is the root element, so "<presence ...>" gives
     * "presence". setInput resets the passed parser, so any earlier parse on it is lost. A parse
     * error is logged and returns null, as does a document without elements.
     */
    public static String getXmlStartTag(XmlPullParser parser, String xml) {
        try {
            int eventType;
            parser.setInput(new StringReader(xml));
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    return parser.getName();
                }
                eventType = parser.next();
            }
            return null;
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    public static void stripUnderlines(TextView textView) {
        // The view's text must already be Spannable, for example after setText with a spanned
        // value, or this cast throws ClassCastException.
        Spannable s = (Spannable)textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The replacement keeps the URL and the exact start and end range of the span it
            // removes, so the link still covers the same characters.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Keeps URLSpan's click handling and only changes drawing. super.updateDrawState runs first
     * because it turns underlining on, and the next line must override that.
     */
    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * The '*' quantifier lets "" match, unlike isNumeric. \p{Alnum} here covers only ASCII letters
     * and digits, so "č1" is false.
     */
    public static boolean isAlphaNumeric(String str) {
        return str.matches("^[\\p{Alnum}]*$");
    }

    public static void appendLog(String text)
    {
        File myFile = new File(Environment.getExternalStorageDirectory().getPath() + "/evberen_softphone_idms_config.txt");
        try {
            if(!myFile.exists())
            {
                myFile.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(myFile);
            try {
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.append(text);
                myOutWriter.close();
            } finally {
                // Closing in finally releases the file even when the write throws. IOExceptions
                // are printed and never reach the caller.
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the quoted text after IT;text=", case-insensitively. The reluctant group stops at
     * the first closing quote, so X;IT;text="Line busy" gives "Line busy". No match, null or empty
     * input gives "", never null.
     */
    public static String parseSipReasonErrorMessage(String errorReasonMessage) {
        if (!TextUtils.isEmpty(errorReasonMessage)) {
            // pattern to extract string from - IT;text=...
            Pattern pattern = Pattern.compile(Pattern.quote("IT;text=\"") + "(.*?)" + Pattern.quote("\""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(errorReasonMessage);
            String finalString = "";
            // if there is match, get the message
            if (matcher.find()) {
                finalString = matcher.group(1);
            }
            return finalString;
        } else {
            return "";
        }
    }

    /**
     * A null entry gives null. Attribute names come from the general account's LDAP field
     * settings. getAttributeValue yields null for an absent attribute, which is why each trim is
     * guarded. glue then joins last, middle and first name and drops missing or placeholder parts.
     */
    public static String getLdapContactName(Entry result) {
        String name;
        if (result == null) {
            name = null;
        } else {
            // get name - depends on ldap settings
            GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
            String firstName = result.getAttributeValue(generalAccount.getLdapFirstNameField());
            String middleName = result.getAttributeValue(generalAccount.getLdapMiddleNameField());
            String lastName = result.getAttributeValue(generalAccount.getLdapLastNameField());

            if (!TextUtils.isEmpty(firstName)) {
                firstName = firstName.trim();
            }
            if (!TextUtils.isEmpty(middleName)) {
                middleName = middleName.trim();
            }
            if (!TextUtils.isEmpty(lastName)) {
                lastName = lastName.trim();
            }

            name = StringUtils.glue(lastName, middleName, firstName);
        }
        return name;
    }

    public static void makeAliases() {

        // static phone number resolver map: service numbers get readable names
        // init uicc transfer number
        List<Account> accounts = EvberenSipClient.getAllAccountPreferences();
        // Only the first account's UICC transfer number is registered, and with no accounts this
        // step is skipped.
        if (!accounts.isEmpty()) {
            MainService.phoneNumberResolver.put(accounts.get(0).getUiccTransfer(), MainActivity.getActivity().getString(R.string.activate_uicc_description));
        }

        //init callCenterCall number
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        // Each service number is added only when configured, with a label read from the current
        // activity's resources.
        if (!TextUtils.isEmpty(generalAccount.getCallCenterCallNumber())) {
            MainService.phoneNumberResolver.put(generalAccount.getCallCenterCallNumber(), MainActivity.getActivity().getString(R.string.call_center));
        }
        // init balance number
        if (!TextUtils.isEmpty(generalAccount.getBalanceNumber())) {
            MainService.phoneNumberResolver.put(generalAccount.getBalanceNumber(), MainActivity.getActivity().getString(R.string.balance_button));
        }
        // init remaining minutes number
        if (!TextUtils.isEmpty(generalAccount.getRemainingMinutesNumber())) {
            MainService.phoneNumberResolver.put(generalAccount.getRemainingMinutesNumber(), MainActivity.getActivity().getString(R.string.balance_minutes));
        }
        // init test call number
        if (generalAccount.isTestCallEnabled() && !TextUtils.isEmpty(generalAccount.getTestCallNumber())) {
            MainService.phoneNumberResolver.put(generalAccount.getTestCallNumber(), MainActivity.getActivity().getString(R.string.test_call));
        }
        // init test call number
        if (generalAccount.isTestCallEnabled() && !TextUtils.isEmpty(generalAccount.getTestCallNumber())) {
            MainService.phoneNumberResolver.put(generalAccount.getTestCallNumber(), MainActivity.getActivity().getString(R.string.test_call));
        }
    }

    /**
     * Returns null, not the input, for null or empty text and for malformed escapes such as "%zz".
     * As URLDecoder decodes '+' to a space, "a%20b+c" gives "a b c".
     */
    public static String decodeUrlCharacters(String string) {
        String finalString = null;
        if (!TextUtils.isEmpty(string)) {
            try {
                finalString = URLDecoder.decode(string, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                // ignore
            }
        }
        return finalString;
    }
}

/*
 * Loads a directory photo for a personal name in the background and shows it in an ImageView.
 * download starts an AsyncTask whose background step searches by name prefix through the shared
 * LdapMain instance, requesting only the photo attribute. It then decodes the base64 value of the
 * first entry into a Bitmap. The UI-thread step puts that bitmap into the view, or the default
 * avatar when any step yields nothing.
 */
package si.evberen.sip.client.ldap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;

public class LdapPhoto extends LdapMain {

    public static String TAG = LdapPhoto.class.getCanonicalName();


    /**
     * The implicit LdapMain constructor runs first and rebuilds the shared static server and
     * account from the preferences.
     */
    public LdapPhoto() {
        LdapMain.getInstance(); //just in case this hasn't been created yet
    }

    /**
     * Each call starts its own task; arguments are passed untyped and cast back in doInBackground.
     */
    public void download(final String personalName, final ImageView imageView) {
        new Download().execute(personalName, imageView);
    }

    private class Download extends AsyncTask<Object, Void, Bitmap> {

        /**
         * Set on the background thread and read by onPostExecute on the UI thread.
         */
        String personalName;
        ImageView imageView;

        @Override
        protected Bitmap doInBackground(final Object... params) {
            // Assign the variables
            personalName = (String) params[0];
            imageView = (ImageView) params[1];

            Bitmap response = null;

            if (!TextUtils.isEmpty(personalName)) {
                // Searches by personal name with a prefix filter, and only the first entry
                // returned is used. A filter that cannot be built gives the default avatar.
                Filter ldapFilter = LdapMain.createLdapFilter(personalName, SEARCH_BY_PERSONAL_NAME);
                SearchResult sr = ldapFilter == null ? null : LdapMain.getInstance().search(ldapFilter, EvberenSipClient.getGeneralAccountPreferences().getLdapMaxHits(), true);
                if (sr != null
                        && sr.getSearchEntries() != null
                        && sr.getEntryCount() != 0) {
                    Entry entry = sr.getSearchEntries().get(0);
                    //the photo attribute holds the image encoded in base64
                    String encodedPhoto = entry.getAttributeValue(EvberenSipClient.getGeneralAccountPreferences().getLdapPhotoField());
                    if (encodedPhoto != null) {
                        try {
                            // Base64.decode throws IllegalArgumentException on bad input, which
                            // leads to the default avatar.
                            byte[] data = Base64.decode(encodedPhoto, Base64.DEFAULT);

                            // decodeByteArray returns null when the bytes are not a supported
                            // image, which also leads to the default avatar.
                            response = BitmapFactory.decodeByteArray(data, 0, data.length);
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result == null) {
                // Default avatar loaded through the static main activity's resources.
                result = BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.avatar_48);
            }
            imageView.setImageBitmap(result);
        }

        @Override
        protected void onCancelled(Bitmap result) {
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

}

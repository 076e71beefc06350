/*
 * Fetches a web portal token in the background with a GET request to the configured auth URL,
 * using Basic authentication built from the stored DMS user name and password. onPreExecute loads
 * the account and the URL, doInBackground parses the URL and calls getToken, and onPostExecute
 * hands the Response to the delegate. A 200 reply puts the whole body into the content; any
 * exception sets status -1 with its message.
 */
package si.evberen.sip.client.http;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Response;
import si.evberen.sip.client.listener.OnTokenLoaded;

public class WebPortalManager extends AsyncTask<Void, Void, Response> {

    private final String TAG = WebPortalManager.class.getCanonicalName();

    private String wpAuthUrl;
    private String wpLoginUrl;
    private String token;

    private GeneralAccount generalAccount;
    /**
     * Created anew in onPreExecute, so each execution starts from an empty result.
     */
    private Response response;

    private OnTokenLoaded delegate;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        wpAuthUrl = generalAccount.getWpAuthUrl();
        response = new Response();
    }

    @Override
    protected Response doInBackground(Void... params) {

        URL extensionUrl;
        try {
            extensionUrl = new URL(wpAuthUrl);
        } catch (MalformedURLException e) {
            response.setStatus(-1);
            response.setError(e.getMessage());
            return response;
        }

        response = getToken(extensionUrl);

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        if (delegate != null) {
            delegate.onTokenLoadingFinished(response);
        }
    }

    @Override
    protected void onCancelled(Response response) {
        super.onCancelled(response);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    private Response getToken(URL url) {
        final String credentials = generalAccount.getDmsUserName() + ":" + generalAccount.getDmsPassword();
        final String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        HttpsURLConnection urlConnection;
        InputStream is;

        try {
            // An http URL gives a connection that is not an HttpsURLConnection, so the cast throws
            // and the catch reports -1.
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Basic " + encoding);

            is = urlConnection.getInputStream();
            // getInputStream has already thrown for codes of 400 and above, so only lower codes
            // are recorded here; all others end as -1.
            int status = urlConnection.getResponseCode();
            response.setStatus(status);

            if (status == HttpURLConnection.HTTP_OK) {
                String token = IOUtils.toString(is);
                response.setContent(token);
            }
        } catch (Exception e) {
            response.setStatus(-1);
            response.setError(e.getMessage());
        }

        return response;
    }

    /**
     * Optional; without a delegate the Response is dropped once the request finishes.
     */
    public void setDelegate(OnTokenLoaded delegate) {
        this.delegate = delegate;
    }

}

/*
 * Downloads a VPN profile in the background with a Basic-authenticated POST, using a URL and
 * credentials set by the caller. The URL, the credentials and an optional delegate must be set
 * before execute. onPreExecute creates the Response, and doInBackground parses the URL and calls
 * getToken, which reads the whole body on a 200 status. onPostExecute passes the Response to the
 * delegate. Failures come back as status -1 with the exception message.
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


import si.evberen.sip.client.data.Response;
import si.evberen.sip.client.listener.OnTokenLoaded;

public class VPNProfile extends AsyncTask<Void, Void, Response> {

    private final String TAG = VPNProfile.class.getCanonicalName();

    /**
     * Set through setVpnUrl before execution; it is used both to build the URL and to choose the
     * connection type.
     */
    private String vpnUrl;
    private Response response;
    private OnTokenLoaded delegate;
    private String username;
    private String password;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        response = new Response();
    }

    @Override
    protected Response doInBackground(Void... params) {

        URL extensionUrl;
        try {
            extensionUrl = new URL(vpnUrl);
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
        // Concatenation turns a null username or password into the text null inside the encoded
        // credentials.
        final String credentials = username + ":" + password;
        final String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        HttpURLConnection urlConnection = null;
        InputStream is = null;

        try {
            // Only a lowercase http: prefix selects the plain cast; any other scheme is cast to
            // HttpsURLConnection, and a failing cast lands in the catch as status -1.
            if (vpnUrl.startsWith("http:")) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }
            if (urlConnection instanceof HttpURLConnection) {
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
            } else {
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
            }

            is = urlConnection.getInputStream();
            // The input stream is requested before the status, and it throws for codes of 400 and
            // above, so those replies reach the catch as -1 rather than their own code.
            int status = urlConnection.getResponseCode();
            response.setStatus(status);

            if (
                    (urlConnection instanceof HttpURLConnection && status == HttpURLConnection.HTTP_OK) ||
                            (urlConnection instanceof HttpsURLConnection && status == HttpsURLConnection.HTTP_OK)
                    ) {
                // Other success codes such as 201 keep their status but leave the content unset.
                String vpnProfile = IOUtils.toString(is);
                response.setContent(vpnProfile);
            }
        } catch (Exception e) {
            // Any failure, such as a timeout after the five-second connect limit, replaces the
            // status with -1 and records the message.
            response.setStatus(-1);
            response.setError(e.getMessage());
        }

        return response;
    }

    public void setDelegate(OnTokenLoaded delegate) {
        this.delegate = delegate;
    }

    public void setVpnUrl(String vpnUrl) {
        this.vpnUrl = vpnUrl;
    }

    /**
     * Read only when getToken runs, so they must be set before execute.
     */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

}

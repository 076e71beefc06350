/*
 * Finds the device's public IP address off the UI thread by reading the first line returned by a
 * configured service URL, retrying a limited number of times. onPreExecute loads the general
 * account preferences and the service URL on the UI thread. doInBackground runs the retry loop
 * around fetchPublicIp. onPostExecute checks that the text is an IP address, stores it or null in
 * the same account object, saves the preferences and tells the listener.
 */
package si.evberen.sip.client.http;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;

import si.evberen.sip.client.listener.OnFindPublicIpListener;

public class PublicIp extends AsyncTask<Void, Void, String> {

    private static final String TAG = PublicIp.class.getCanonicalName();

    private String publicIpServiceUrl;
    /**
     * Read in onPreExecute and written back in onPostExecute, so it stays null until the task is
     * executed.
     */
    private GeneralAccount generalAccount;

    /**
     * May be null, in which case the result is only saved and not reported.
     */
    private OnFindPublicIpListener delegate;

    public PublicIp(OnFindPublicIpListener delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        publicIpServiceUrl = generalAccount.getPublicIpServiceUrl();
    }

    @Override
    protected String doInBackground(Void... params) {

        int retries = 0;
        String publicIp = null;

        // The check runs before retries is incremented, so at most PUBLIC_IP_MAX_RETRY fetches
        // run; with a limit of 3 and every fetch failing, three fetches and three one-second
        // sleeps happen, since a failure sleeps even on the last attempt.
        while (retries++ < Constants.PUBLIC_IP_MAX_RETRY && publicIp == null) {
            publicIp = fetchPublicIp();
            if (publicIp == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the pause short; the loop carries on with the next
                    // attempt.
                    e.printStackTrace();
                }
            }
        }

        return publicIp;
    }

    private String fetchPublicIp() {
        String publicIp = null;
        // A null or empty service URL skips the request, so every attempt returns null at once.
        if (!TextUtils.isEmpty(publicIpServiceUrl)) {
            URL url = null;
            try {
                url = new URL(publicIpServiceUrl);
            } catch (MalformedURLException e) {
                Log.d(TAG, "malformed URL exception: " + e.getMessage());
                return publicIp;
            }

            URLConnection urlConnection = null;
            HttpsURLConnection urlsConnection = null;
            final String protocol = url.getProtocol();
            if (protocol.equalsIgnoreCase("https")) {
                try {
                    urlsConnection = (HttpsURLConnection) url.openConnection();
                } catch (IOException e) {
                    return publicIp;
                }
            } else {
                try {
                    urlConnection = url.openConnection();
                } catch (IOException e) {
                    return publicIp;
                }
            }

            try {
                BufferedReader in = null;
                if (protocol.equals("https")) {
                    if (urlsConnection != null) {
                        in = new BufferedReader(new InputStreamReader(urlsConnection.getInputStream()));
                    }
                } else {
                    if (urlConnection != null) {
                        in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    }
                }

                if (in != null) {
                    try {
                        // Only the first line of the reply is taken as the address, and the reader
                        // is closed even if reading fails.
                        publicIp = in.readLine();
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "fetch public ip exception: " + e.getMessage());
            }
        }
        return publicIp;
    }

    @Override
    protected void onPostExecute(String publicIp) {
        super.onPostExecute(publicIp);

        try {
            // Pattern.matcher throws on a null input, so the catch turns a failed fetch into null
            // just like text that is not an address.
            boolean isIP = Patterns.IP_ADDRESS.matcher(publicIp).matches();
            if (!isIP) {
                publicIp = null;
            }
        } catch (Exception e) {
            publicIp = null;
        }
        // The result is stored even when null, then persisted with the preferences tag
        // GeneralAccount builds from 1 before the listener hears of it.
        generalAccount.setPublicIp(publicIp);
        EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));

        if (delegate != null) {
            delegate.found(publicIp);
        }
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}

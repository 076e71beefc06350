/*
 * Runs a device-management sync on a background thread. It builds an XML dmsrequest describing the
 * device and license, POSTs it with HTTP Basic auth over http or https, and turns the reply into a
 * list of Account objects plus a GeneralAccount. The constructor loads the general preferences,
 * clears both stored account slots and creates the Handler that later posts the caller's callback;
 * start() then runs sendAPIReq on processRequest. A 200 body is parsed twice:
 * generateMultipleAccounts appends one blank Account and NgnSipService per account element, then
 * ParseXmlResult.parseMultipleResult works on the same lists. Failures are not thrown but recorded
 * as an error code, and sometimes a string, on generalAccount, which callers read through
 * getGeneralResults.
 */
package si.evberen.sip.client.idms;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.LoginScreenActivity;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * Ths class controls threading and HTTP request to the IDMS/IDSM server
 * 
 *
 */
public class ThreadedIdmsRequest {
    /**
     * Asset read only by noIdms, which feeds it through the same two parsing passes as a server
     * reply.
     */
    final private static String assetFile = "33506_33508.xml";
    final private Engine engine;
    private Handler mHandler;
    private Runnable callback;
    private Account account;
    /**
     * Static, so it is shared by all instances; each constructor call replaces it with a new empty
     * list, and getResultsCollection returns whichever list the latest instance created.
     */
    private static List<Account> accountCollection;
    private GeneralAccount generalAccount;
    private List<INgnSipService> sipServiceCollection;

    private String username, password, server, license;

    /**
     * Runs the request and then posts the callback through mHandler, whether sendAPIReq succeeded
     * or not. A Thread can be started only once, so a second start() on the same instance throws
     * IllegalThreadStateException.
     */
    private Thread processRequest = new Thread() {
        public void run() {
            sendAPIReq(server, username, password, license);
            if (null != callback && null != mHandler) {
                mHandler.post(callback);
            }
        }
    };

    public ThreadedIdmsRequest(String server, String username, String password, String license) {
        this.username = username;
        this.password = password;
        this.server = server;
        this.license = license;
        // Handler() binds to the Looper of the constructing thread, so the instance must be built
        // on a thread that has a Looper, and the callback later runs on that thread.
        mHandler = new Handler();
        account = new Account();
        
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

        //delete any stored accounts before the Idms sync:
        EvberenSipClient.deleteAccountPreferences(Account.getPreferencesTag(0));
        // Both slots are deleted here, so earlier accounts are gone even if the sync later fails.
        EvberenSipClient.deleteAccountPreferences(Account.getPreferencesTag(1));
        
        accountCollection = new ArrayList<Account>();
        sipServiceCollection = new ArrayList<INgnSipService>();
        engine = Engine.getInstance();
    }

    /**
     * The callback is stored before the thread starts so the worker sees it; a null callback means
     * nothing is posted.
     */
    public void start(Runnable newRun) {
        callback = newRun;
        this.processRequest.start();
    }

    /**
     * Returns false only for parse failures and thrown exceptions; the 401, 403, 500 and other
     * non-200 branches set an error code and still fall through to return true, so callers must
     * check generalAccount's error code.
     */
    private boolean sendAPIReq(final String server, final String username, final String password,
    final String license) {
        try {
            boolean httpType;
            URL url = new URL(server);
            // Body is one client element with OS version, locale, device id, Wi-Fi MAC, SDK level
            // and model, followed by the license text, all concatenated as-is.
            String postReq = "<dmsrequest><client firmwareVersion=\""
            + System.getProperty("os.version") + "\" "
            + "languageCode=\"" + generalAccount.getLocaleCode() + "\" "
            + "uuid=\"" + EvberenSipClient.getUniqueDeviceId() + "\"  " +
            "mac=\"" + EvberenSipClient.getWifiMacAddress() + "\" " +
            "operatingSystem=\"Android\"  " +
            "operatingSystemDescription=\"Android " + Build.VERSION.SDK_INT + "\" " +
            "deviceModel=\"" + EvberenSipClient.getDeviceName() + "\"" +
            "/>" +
            "<license>" + license + "</license>" +
            "</dmsrequest>";
            String authString = username + ":" + password;
            @SuppressWarnings("deprecation")
			String authEnc = new String(Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));
            HttpURLConnection httpcon = null;
            HttpsURLConnection httpscon = null;

            // Only a URL starting with "http:" uses the plain branch; every other URL is cast to
            // HttpsURLConnection, and a non-https URL there fails the cast and ends in the generic
            // catch.
            if (server.startsWith("http:")) {
                httpType = false;
                httpcon = (HttpURLConnection) url.openConnection();
            } else {
                httpType = true;
                // Installs a new TLS context as the process-wide default socket factory before the
                // connection is opened.
                trustAllHosts(); 
                httpscon = (HttpsURLConnection) url.openConnection();  
                httpscon.setHostnameVerifier(DO_NOT_VERIFY);                  
            }

            if (!httpType) {
                ((HttpURLConnection) httpcon).setConnectTimeout(5000);
                ((HttpURLConnection) httpcon).setRequestMethod("POST");
                ((HttpURLConnection) httpcon).setDoOutput(true);
                ((HttpURLConnection) httpcon).setRequestProperty("Authorization", "Basic " + authEnc);
                ((HttpURLConnection) httpcon).setRequestProperty("Content-type", "text/xml");
            } else {
                ((HttpsURLConnection) httpscon).setConnectTimeout(5000);
                ((HttpsURLConnection) httpscon).setRequestMethod("POST");
                ((HttpsURLConnection) httpscon).setDoOutput(true);
                ((HttpsURLConnection) httpscon).setRequestProperty("Authorization", "Basic " + authEnc);
                ((HttpsURLConnection) httpscon).setRequestProperty("Content-type", "text/xml");
            }

            PrintWriter outStream;
            if (!httpType) {
                outStream = new PrintWriter(httpcon.getOutputStream());
            } else {
                outStream = new PrintWriter(httpscon.getOutputStream());
            }
            char[] arr = postReq.toCharArray();
            outStream.write(arr);
            // Closing the writer flushes the body; getResponseCode below then sends the request
            // and waits for the status line.
            outStream.close();

            int responseCode;

            if (!httpType) {
                responseCode = ((HttpURLConnection) httpcon).getResponseCode();
            } else {
                responseCode = ((HttpsURLConnection) httpscon).getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                generalAccount.setDmsErrorCode(GeneralAccount.ERROR_INVALID_CREDENTIALS);
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {

                InputStream response;

                if (!httpType) {
                    // A 4xx body is readable only through the error stream; getInputStream would
                    // throw for this status.
                    response = ((HttpURLConnection) httpcon).getErrorStream();
                } else {
                    response = ((HttpsURLConnection) httpscon).getErrorStream();
                }

                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(response, null);

                generalAccount.setDmsErrorCode(GeneralAccount.ERROR_CUSTOM);
                // Example: for <reply><error description="Quota"/></reply> the reply tag sets the
                // message to null, then the error tag sets it to "Quota" and stops the loop.
                generalAccount.setDmsErrorString(parse403error(xpp));
            } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                generalAccount.setDmsErrorCode(2);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                generalAccount.setDmsErrorCode(GeneralAccount.ERROR_UNKNOWN);
            } else {
                String inputStreamBuffer;
                InputStream response;

                if (!httpType) {
                    response = ((HttpURLConnection) httpcon).getInputStream();
                } else {
                    response = ((HttpsURLConnection) httpscon).getInputStream();
                }

                // The body is read into a string once because the stream cannot be rewound and is
                // parsed twice.
                inputStreamBuffer = IOUtils.toString(response, "UTF-8");
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // getBytes() re-encodes with the platform default charset; a null encoding lets
                // the parser detect it from the bytes.
                xpp.setInput(new ByteArrayInputStream(inputStreamBuffer.getBytes()), null);

                if (!generateMultipleAccounts(xpp)) {
                    generalAccount.setDmsErrorCode(GeneralAccount.ERROR_PARSING_IDMS);
                    generalAccount.setDmsErrorString(MainActivity.getActivity().getString(R.string.idms_parsing_error_notification));
                    return false;
                } else {
                    // A fresh parser over the same bytes starts the second pass from the beginning
                    // of the document.
                    xpp = Xml.newPullParser();
                    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    xpp.setInput(new ByteArrayInputStream(inputStreamBuffer.getBytes()), null);

                    if (!ParseXmlResult.parseMultipleResult(xpp, generalAccount, accountCollection)) {
                        generalAccount.setDmsErrorCode(GeneralAccount.ERROR_PARSING_IDMS);
                        generalAccount.setDmsErrorString(MainActivity.getActivity().getString(R.string.idms_parsing_error_notification));
                        return false;
                    }
                }

                // An empty or null realm falls back to the registrar, both on the general account
                // and on every parsed account.
                if (TextUtils.isEmpty(generalAccount.getSipRealm())) {
                    generalAccount.setSipRealm(generalAccount.getSipRegistrar());
                    for (Account act : accountCollection) {
                        act.setSipRealm(generalAccount.getSipRegistrar());
                    }
                }
                // The LDAP unique-id field defaults to "uid" when the reply gives none.
                if (TextUtils.isEmpty(generalAccount.getLdapUniqueIdField()))
                    generalAccount.setLdapUniqueIdField("uid");
            }
            return true;
        } catch (FileNotFoundException ex) {
            // FileNotFoundException extends IOException, so it is caught before Exception to get
            // its own code.
            generalAccount.setDmsErrorCode(GeneralAccount.ERROR_FILE_NOT_FOUND);
            return false;
        } catch (Exception ex) {
            // Every other failure, such as a bad URL, a connect timeout, IO errors or runtime
            // errors, maps to ERROR_NO_DESTINATION.
            generalAccount.setDmsErrorCode(GeneralAccount.ERROR_NO_DESTINATION);
            return false;
        }
    }

    /**
     * The loop stops at the first END_TAG, at the end of the document or at an <error> element. The
     * result is the description attribute of the last event seen, and can be null if that attribute
     * is absent or the event is text. The default
     * "403 - Forbidden" survives only if nothing is read before a parse or IO error.
     */
    private String parse403error(XmlPullParser xpp) {
        String message = "403 - Forbidden";
        int eventType;

        try {
            while ((eventType = xpp.next()) != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                message = xpp.getAttributeValue(null, "description");
                if ("error".equalsIgnoreCase(name)) {
                    message = xpp.getAttributeValue(null, "description");
                    break;
                }

            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        return message;
    }

    /**
     * Looks only at element names: a reply with two account elements adds two Accounts and two
     * NgnSipServices, ready for the second pass to fill. Any exception returns false and leaves
     * the entries added so far in both lists.
     */
    private boolean generateMultipleAccounts(final XmlPullParser xpp) {
        int eventType;
        int i = 0;

        try {
            while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("account")) {
                        Log.i("TIR", "account start");
                        accountCollection.add(new Account());
                        sipServiceCollection.add(new NgnSipService());
                    }
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if (xpp.getName().equals("account")) {
                        Log.i("TIR", "account stop");
                        i++;
                    }
                }
            }

        } catch (XmlPullParserException e) {
            Log.i("ThreadedHttpRequest", e.getMessage());
            Log.i("TIR", "number of accounts = " + accountCollection.size());
            
            return false;
        } catch (IOException e) {
            Log.i("TIR", "number of accounts = " + accountCollection.size());          

            return false;
        } catch (Exception e) {
            Log.i("TIR", "exception: " + e.getMessage());
            Log.i("TIR", "number of accounts = " + accountCollection.size());
           
            return false;
        }

        Log.i("TIR", "Generated number of accounts = " + accountCollection.size());
        return true;
    }
   
    public Account getResults() {
        return account;
    }

    public static List<Account> getResultsCollection() {
        return accountCollection;
    }

    public GeneralAccount getGeneralResults() {
        return generalAccount;
    }

    public List<INgnSipService> getSipServiceCollection() {
		return sipServiceCollection;
	}

	/**
	 * generateMultipleAccounts appends to whatever list this field holds, so a list set here
	 * receives later entries.
	 */
	public void setSipServiceCollection(List<INgnSipService> sipServiceCollection) {
		this.sipServiceCollection = sipServiceCollection;
	}
    
    /**
     * Delegates every check to the platform's default hostname verifier, so hostnames are checked
     * as on a plain HttpsURLConnection.
     */
    public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    @SuppressLint("TrulyRandom")
    private static void trustAllHosts() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and trust managers make init use the platform defaults.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
            .getSocketFactory());
        } catch (Exception e) {
            // Failure is only printed, and the previous default socket factory stays in place.
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings("unused")
	private void noIdms() {
        InputStream file;
        // Depends on LoginScreenActivity.context having been set before this runs.
        AssetManager amanager = LoginScreenActivity.context.getResources().getAssets();

        try {
        	file = amanager.open(assetFile);

        	XmlPullParser xpp = Xml.newPullParser();
        	xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        	xpp.setInput(file, null);
        	generateMultipleAccounts(xpp);

        	// The first stream was consumed by generateMultipleAccounts, so the asset is opened
        	// again for the second pass on the same parser.
        	file = amanager.open(assetFile);
        	xpp.setInput(file, null);
        	// The result is only logged; parsed accounts stay in accountCollection.
        	if (ParseXmlResult.parseMultipleResult(xpp, generalAccount, accountCollection)) {
        		Log.i("TIR", "d");
        	}
        } catch (IOException e2) {
        	Log.i("TIR", e2.getMessage());
        } catch (XmlPullParserException e2) {
            Log.i("TIR", e2.getMessage());
        }
    }
    
}

/*
 * Holds the settings of one LDAP server and turns them into an open connection on demand.
 * getConnection rejects asking for both SSL and StartTLS, opens the socket plain or over SSL,
 * upgrades it with StartTLS when asked, then binds. Any LDAP error after the socket is open closes
 * it before being rethrown, so the caller gets either a ready connection or an exception, never an
 * open half-set-up one. Error texts come from the app's string resources.
 */
package si.evberen.sip.client.ldap;

import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;

/**
 * One LDAP server's settings. Every getConnection() opens a new connection, secured with SSL or
 * StartTLS as asked, and binds with the bind DN and password when both are given.
 */
public class ServerInstance {

    private String id;
    private String host;
    private int port;
    private boolean useSSL;
    private boolean useStartTLS;
    private String bindDN;
    private String bindPW;
    private String baseDN;

    public ServerInstance(String id, String host, int port, boolean useSSL, boolean useStartTLS,
                          String bindDN, String bindPW, String baseDN) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        this.useStartTLS = useStartTLS;
        this.bindDN = bindDN;
        this.bindPW = bindPW;
        this.baseDN = baseDN;
    }

    public String getBaseDN() {
        return baseDN;
    }

    /**
     * The caller closes the connection. Certificates are not checked.
     */
    public LDAPConnection getConnection() throws LDAPException {
        // Asking for both is refused before any socket is opened.
        if (useSSL && useStartTLS) {
            throw new LDAPException(ResultCode.PARAM_ERROR,
                    getString(R.string.server_instance_err_cannot_combine_ssl_and_start_tls));
        }

        LDAPConnection conn;
        if (useSSL) {
            SocketFactory socketFactory;
            try {
                // An SSL setup failure is reported as a LOCAL_ERROR LDAPException with the
                // original exception as cause.
                socketFactory = new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new LDAPException(ResultCode.LOCAL_ERROR,
                        getString(R.string.server_instance_err_cannot_initialize_ssl), e);
            }
            // This constructor connects at once, so from here the connection must be closed on any
            // later failure.
            conn = new LDAPConnection(socketFactory, host, port);
        } else {
            conn = new LDAPConnection(host, port);
        }

        // Covers StartTLS and the bind, so the catch below closes the open connection before
        // rethrowing.
        try {
            if (useStartTLS) {
                SSLContext sslContext;
                try {
                    sslContext = new SSLUtil(new TrustAllTrustManager()).createSSLContext();
                } catch (GeneralSecurityException e) {
                    throw new LDAPException(ResultCode.LOCAL_ERROR,
                            getString(R.string.server_instance_err_cannot_initialize_ssl), e);
                }

                ExtendedResult result = conn.processExtendedOperation(new StartTLSExtendedRequest(sslContext));
                // A failed StartTLS becomes an exception carrying the server's own result code.
                if (result.getResultCode() != ResultCode.SUCCESS) {
                    throw new LDAPException(result.getResultCode(),
                            getString(R.string.server_instance_err_start_tls_failed));
                }
            }

            // With either value null or empty no bind is made, and the connection is returned
            // unbound.
            if (bindDN != null && !bindDN.isEmpty() && bindPW != null && !bindPW.isEmpty()) {
                conn.bind(bindDN, bindPW);
            }
        } catch (LDAPException le) {
            conn.close();
            throw le;
        }

        return conn;
    }

    /**
     * Error texts are read through the application context.
     */
    private static String getString(int resId) {
        return EvberenSipClient.getContext().getString(resId);
    }
}

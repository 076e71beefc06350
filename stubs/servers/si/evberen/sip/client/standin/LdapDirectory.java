// Stands in for the operator's company LDAP directory: UnboundID's in-memory directory server on
// 127.0.0.1, loaded from stubs/servers/directory.ldif.
package si.evberen.sip.client.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;

public class LdapDirectory {

    public static final String BASE_DN = "dc=example,dc=com";
    public static final String PEOPLE_DN = "ou=people,dc=example,dc=com";
    public static final String BIND_DN = "uid=phonebook,ou=services,dc=example,dc=com";
    public static final String BIND_PASSWORD = "ldapsecret";

    private InMemoryDirectoryServer server;

    public void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // No schema: the directory carries the attribute names the provisioning reply names.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new File(IdmsServer.DIR, "directory.ldif"));
        server.startListening();
    }

    public void stop() {
        if (server != null) {
            server.shutDown(true);
        }
    }

    public int getPort() {
        return server.getListenPort();
    }
}

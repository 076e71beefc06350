// Stand-in for the OpenVPN library's configuration parser: reads the .ovpn text it is given into
// a VpnProfile, keeping only the first remote server it names.
package com.alrolin.Durai.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import com.alrolin.Durai.VpnProfile;

public class ConfigParser {

    private String serverName;
    private String serverPort;

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (serverName == null && words.length > 1 && words[0].equals("remote")) {
                serverName = words[1];
                if (words.length > 2)
                    serverPort = words[2];
            }
        }
    }

    /**
     * Throws IOException when the configuration names no remote server.
     */
    public VpnProfile convertProfile() throws IOException {
        if (serverName == null)
            throw new IOException("No remote server in the configuration");

        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = serverName;
        if (serverPort != null)
            profile.mServerPort = serverPort;
        return profile;
    }
}

// Stand-in for the OpenVPN library's VPN profile: the name, the UUID and the remote server the
// imported configuration names. No tunnel is ever opened with it.
package com.alrolin.Durai;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    private UUID mUuid;

    public VpnProfile(String name) {
        mName = name;
        mUuid = UUID.randomUUID();
    }

    public UUID getUUID() {
        return mUuid;
    }
}

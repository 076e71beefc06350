// Stand-in for the OpenVPN library's profile manager: keeps the profiles by UUID (one per name),
// stores each in a private file and their list in SharedPreferences, and remembers which one
// OpenVPNService runs until it is marked disconnected.
package com.alrolin.Durai.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alrolin.Durai.VpnProfile;

public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "VPNList";
    private static final String PREF_PROFILES = "vpnlist";
    private static final String PREF_CONNECTED = "lastConnectedProfile";

    private static ProfileManager instance;

    private Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /**
     * A profile with the same name is replaced.
     */
    public void addProfile(VpnProfile profile) {
        // Same-name profiles are removed here before the put, unlike the OpenVPN library's
        // addProfile, which only puts the profile under its UUID.
        Iterator<VpnProfile> it = profiles.values().iterator();
        while (it.hasNext()) {
            if (it.next().mName.equals(profile.mName))
                it.remove();
        }
        profiles.put(profile.getUUID().toString(), profile);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name))
                return profile;
        }
        return null;
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUID().toString() + ".vp", Context.MODE_PRIVATE));
        out.writeObject(profile);
        out.close();
    }

    public void saveProfileList(Context context) {
        getPreferences(context).edit().putStringSet(PREF_PROFILES, new HashSet<>(profiles.keySet())).apply();
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        getPreferences(context).edit().putString(PREF_CONNECTED, profile.getUUID().toString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        getPreferences(context).edit().remove(PREF_CONNECTED).apply();
    }

    private void loadProfiles(Context context) {
        for (String uuid : getPreferences(context).getStringSet(PREF_PROFILES, new HashSet<String>())) {
            try {
                ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
                VpnProfile profile = (VpnProfile) in.readObject();
                in.close();
                profiles.put(uuid, profile);
            } catch (IOException | ClassNotFoundException e) {
                Log.w(TAG, "Cannot load VPN profile " + uuid, e);
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

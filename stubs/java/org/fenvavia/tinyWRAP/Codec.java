// Stand-in for the native media engine's Java wrapper, written from the app's callers.
package org.fenvavia.tinyWRAP;

public class Codec {
    private final tdav_codec_id_t mId;

    Codec(tdav_codec_id_t id) {
        mId = id;
    }

    public String getName() {
        return mId.name().substring("tdav_codec_id_".length());
    }
}

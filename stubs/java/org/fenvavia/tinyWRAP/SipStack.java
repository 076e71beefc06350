// Stand-in for the native media engine's Java wrapper, written from the app's callers.
package org.fenvavia.tinyWRAP;

import java.util.EnumMap;
import java.util.Map;

public class SipStack {
    private static final Map<tdav_codec_id_t, Integer> sCodecPriorities = new EnumMap<tdav_codec_id_t, Integer>(tdav_codec_id_t.class);

    public static boolean setCodecPriority(tdav_codec_id_t codecId, int priority) {
        sCodecPriorities.put(codecId, priority);
        return true;
    }

    // The audio or video codec with the best (lowest) priority, or null when none was given one.
    static Codec getCodec(boolean video) {
        tdav_codec_id_t best = null;
        for (Map.Entry<tdav_codec_id_t, Integer> priority : sCodecPriorities.entrySet()) {
            final boolean videoCodec = priority.getKey().compareTo(tdav_codec_id_t.tdav_codec_id_h264_bp) >= 0;
            if (videoCodec == video && (best == null || priority.getValue() < sCodecPriorities.get(best))) {
                best = priority.getKey();
            }
        }
        return best == null ? null : new Codec(best);
    }
}

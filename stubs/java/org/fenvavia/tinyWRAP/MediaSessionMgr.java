// Stand-in for the native media engine's Java wrapper, written from the app's callers.
// The echo canceller defaults belong to the native audio device, which the stand-in does not have.
package org.fenvavia.tinyWRAP;

public class MediaSessionMgr {
    private final boolean mVideo;

    public MediaSessionMgr(boolean video) {
        mVideo = video;
    }

    public static boolean defaultsSetEchoSuppEnabled(boolean enabled) {
        return true;
    }

    public static boolean defaultsSetEchoTail(long echoTail) {
        return true;
    }

    // No video codec is in use on an audio-only session.
    public Codec producerGetCodec(twrap_media_type_t mediaType) {
        final boolean video = mediaType == twrap_media_type_t.twrap_media_video;
        return video && !mVideo ? null : SipStack.getCodec(video);
    }
}

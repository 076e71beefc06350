// Stand-in for the native media engine's Java wrapper, written from the app's callers.
package org.fenvavia.tinyWRAP;

public enum twrap_media_type_t {
    twrap_media_audio,
    twrap_media_video,
    twrap_media_audiovideo
}

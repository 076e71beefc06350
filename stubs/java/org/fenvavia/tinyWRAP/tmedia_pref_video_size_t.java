// Stand-in for the native media engine's Java wrapper, written from the app's callers.
package org.fenvavia.tinyWRAP;

public enum tmedia_pref_video_size_t {
    tmedia_pref_video_size_720p,
    tmedia_pref_video_size_cif
}

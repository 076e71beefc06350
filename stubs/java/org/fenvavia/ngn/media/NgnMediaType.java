// Stand-in for the SIP/IMS stack library (its media types), written from the app's callers.
package org.fenvavia.ngn.media;

public enum NgnMediaType {
    Audio,
    Video,
    AudioVideo,
    Msrp,
    FileTransfer;

    public static boolean isChat(NgnMediaType mediaType) {
        return mediaType == Msrp;
    }

    public static boolean isFileTransfer(NgnMediaType mediaType) {
        return mediaType == FileTransfer;
    }

    public static boolean isAudioVideoType(NgnMediaType mediaType) {
        return mediaType == Audio || mediaType == Video || mediaType == AudioVideo;
    }
}

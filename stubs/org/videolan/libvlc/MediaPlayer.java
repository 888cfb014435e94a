// Stand-in for LibVLC's MediaPlayer: it keeps the player's state (media, playing, time, length)
// and decodes nothing, so the time moves only by seeks; it draws into no view.
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private Media media;
    private boolean playing;
    private long time;
    private long length;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { }

    public void detachViews() { }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
    }

    public Media getMedia() { return media; }

    public void play() {
        if (media != null && !released) playing = true;
    }

    public void pause() { playing = false; }

    public void stop() {
        playing = false;
        time = 0;
    }

    public boolean isPlaying() { return playing; }

    public long getTime() { return time; }

    public void setTime(long time) {
        if (time < 0) time = 0;
        if (length > 0 && time > length) time = length;
        this.time = time;
    }

    /** The stand-in decodes nothing, so the length is what whoever plays the decoder's part sets. */
    public long getLength() { return length; }

    public void setLength(long length) { this.length = length; }

    public void updateVideoSurfaces() { }

    public void release() {
        playing = false;
        released = true;
    }
}

// Stand-in for LibVLC's Media: it keeps the location and decodes nothing.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() { return uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { }

    public void release() { }
}

// Stand-in for LibVLC for Android (native code that cannot run here): the library handle a
// player is built on. It decodes nothing.
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}

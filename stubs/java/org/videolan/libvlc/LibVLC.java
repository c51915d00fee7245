/*
 * Stand-in for LibVLC (org.videolan.libvlc), whose real library is native Android code that
 * cannot load on this host. Its MediaPlayer keeps what the calls set and decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}

// Stand-in for SDL3's Java layer (org.libsdl.app.SDLActivity), which no registry serves and
// whose real class loads the native libraries and runs the game on its surface. This one
// holds only what DelveActivity uses: the SDL surface as the content view, and the library list.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class SDLActivity extends Activity {

    protected static SurfaceView mSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SurfaceView(this);
        // SDL's own class places its SDLSurface inside a RelativeLayout and sets that as content;
        // here the plain SurfaceView is the content view itself.
        setContentView(mSurface);
    }

    /** Names of the native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }
}

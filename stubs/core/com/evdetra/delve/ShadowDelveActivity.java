// Stand-in for the native game core (libdelve) under Robolectric: receives DelveActivity's
// three native calls and keeps what it received, for the tests to read.
package com.evdetra.delve;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DelveActivity.class)
public class ShadowDelveActivity extends ShadowActivity {

    /** {which, status} pairs, in the order received. */
    public static final List<int[]> filesResults = new ArrayList<>();
    public static final List<byte[]> imported = new ArrayList<>();
    public static final List<Boolean> audioFocus = new ArrayList<>();

    @Implementation
    protected static void nativeFilesResult(int which, int status) {
        filesResults.add(new int[] { which, status });
    }

    @Implementation
    protected static void nativeImported(byte[] bytes) {
        imported.add(bytes);
    }

    @Implementation
    protected static void nativeAudioFocus(boolean gained) {
        audioFocus.add(gained);
    }
}

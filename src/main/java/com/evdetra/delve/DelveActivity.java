package com.evdetra.delve;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/** Thin glue for the few things that are genuinely Android-specific: audio
 *  focus, display refresh rate, haptics, orientation, window insets, gesture
 *  exclusion and save-file import/export. Everything else is SDL3. */
public class DelveActivity extends SDLActivity {

    private static final int    MAX_SAVE = 64 * 1024;
    private static final int    REQ_EXPORT = 7001;   // create-document picker for export
    private static final int    REQ_IMPORT = 7002;   // open file Uri picked -> IMPORT bytes
    private String              exportPath;          // save game file queued for export

    // Implemented in the native library.
    private static native void nativeFilesResult(int which, int status);
    private static native void nativeImported(byte[] bytes);
    private static native void nativeAudioFocus(boolean gained);

    private android.media.AudioFocusRequest focusRequest;

    // Audio focus: on a gain we tell the native core it has focus; on a
    // permanent or transient loss we tell it focus is gone. Ducking losses
    // are ignored.
    private void requestAudioFocus() {
        android.media.AudioManager am = (android.media.AudioManager)
                getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // The request object is built once and reused, so each onResume re-requests with the same
        // listener.
        if (focusRequest == null) {
            focusRequest = new android.media.AudioFocusRequest.Builder(
                    android.media.AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_GAME)
                            .setContentType(
                                    android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(focusChange -> {
                        if (focusChange == android.media.AudioManager
                                .AUDIOFOCUS_GAIN) {
                            nativeAudioFocus(true);
                        } else if (focusChange
                                == android.media.AudioManager.AUDIOFOCUS_LOSS
                                || focusChange
                                == android.media.AudioManager
                                    .AUDIOFOCUS_LOSS_TRANSIENT) {
                            nativeAudioFocus(false);
                        }
                    })
                    .build();
        }
        // Re-requested on every onResume; report focus to the core only when
        // the request is granted.
        int result = am.requestAudioFocus(focusRequest);
        if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // An immediate grant is reported here as well as through the listener, so the core may
            // get true twice.
            nativeAudioFocus(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Give focus back so other apps' audio resumes; onResume requests it again.
        android.media.AudioManager am = (android.media.AudioManager)
                getSystemService(AUDIO_SERVICE);
        if (am != null && focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "delve" };
    }

    /** Ask the display for a fixed-source 60Hz frame rate on the SDL surface
     *  (Android 11+). */
    @SuppressWarnings("deprecation")
    public void delveFrameRate() {
        // Surface.setFrameRate exists only from Android 11 (API 30).
        if (android.os.Build.VERSION.SDK_INT < 30) return;
        runOnUiThread(() -> {
            // The SDL surface may not exist yet, so the request is skipped rather than queued.
            if (mSurface == null) return;
            android.view.Surface s = mSurface.getHolder().getSurface();
            if (s != null && s.isValid()) {
                s.setFrameRate(60f,
                    android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        });
    }

    /** Short haptic tick; honours the user's touch-feedback setting. */
    public void haptic() {
        runOnUiThread(() ->
            getWindow().getDecorView().performHapticFeedback(
                android.view.HapticFeedbackConstants.KEYBOARD_TAP));
    }

    /** Set the requested orientation: 1 = user landscape, 2 = user portrait,
     *  anything else = full user (any rotation the user allows). */
    @SuppressWarnings("deprecation")
    public void delveOrientation(int mode) {
        runOnUiThread(() -> setRequestedOrientation(mode == 1
            ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            : (mode == 2
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER)));
    }

    // ---- Inset helpers -----------------------------------------------------

    /** Best-effort safe insets in PIXELS: [left, top, right, bottom, navBottom].
     *  left/top/right/bottom = display cutout insets; navBottom = the bottom
     *  mandatory-system-gestures inset (available from Android 10). */
    @SuppressWarnings("deprecation")
    public int[] delveInsets() {
        int[] ins = new int[5];
        android.view.WindowInsets wi =
            getWindow().getDecorView().getRootWindowInsets();
        // Before the decor view is attached there are no insets, so all five values stay 0.
        if (wi == null) return ins;
        // Below Android 11 the cutout comes from DisplayCutout, which may be null when the screen
        // has none. The gesture inset is read only from Android 10 up.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets cut = wi.getInsets(
                android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets nav = wi.getInsets(
                android.view.WindowInsets.Type.mandatorySystemGestures());
            ins[0] = cut.left;  ins[1] = cut.top;
            ins[2] = cut.right; ins[3] = cut.bottom;
            ins[4] = nav.bottom;
        } else {
            android.view.DisplayCutout dc = wi.getDisplayCutout();
            if (dc != null) {
                ins[0] = dc.getSafeInsetLeft();  ins[1] = dc.getSafeInsetTop();
                ins[2] = dc.getSafeInsetRight(); ins[3] = dc.getSafeInsetBottom();
            }
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                ins[4] = wi.getMandatorySystemGestureInsets().bottom;
            }
        }
        return ins;
    }

    /** Exclude the given screen-space rects (x,y,w,h quads, flattened) from
     *  Android 10+ system-gesture detection. */
    public void delveGestureExclusion(final int[] rects) {
        if (android.os.Build.VERSION.SDK_INT < 29) return;
        runOnUiThread(() -> {
            java.util.List<android.graphics.Rect> list = new java.util.ArrayList<>();
            // Only complete x,y,w,h quads are used; 1–3 leftover ints are ignored. Width and
            // height become right and bottom, so {10,20,30,40} becomes Rect(10,20,40,60).
            for (int i = 0; i + 3 < rects.length; i += 4) {
                list.add(new android.graphics.Rect(
                    rects[i],     rects[i + 1],
                    rects[i] + rects[i + 2], rects[i + 1] + rects[i + 3]));
            }
            // The whole list replaces any earlier exclusion rects; an empty array clears them.
            getWindow().getDecorView().setSystemGestureExclusionRects(list);
        });
    }

    // ---- Handheld import/export (save-file transfer) ----------------------

    /** Queue a save file for export and launch the system "save as" picker;
     *  the user chooses the destination + filename. */
    public void delveExport(String path, String suggestedName) {
        runOnUiThread(() -> {
            // Only one export can be pending; a second call before the picker returns replaces the
            // path that onActivityResult will copy.
            exportPath = path;
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/octet-stream");
            i.putExtra(Intent.EXTRA_TITLE, suggestedName);
            // If no app can handle the picker intent, the core gets an export failure (-1) instead
            // of waiting for a result.
            try { startActivityForResult(i, REQ_EXPORT); }
            catch (Exception e) { nativeFilesResult(1, -1); }
        });
    }

    /** Launch the system "open file" picker; the chosen file's bytes come back
     *  through nativeImported(). */
    public void delveImport() {
        runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // Same failure path for import, reported as which = 2.
            try { startActivityForResult(i, REQ_IMPORT); }
            catch (Exception e) { nativeFilesResult(2, -1); }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code go only to the superclass.
        if (requestCode != REQ_EXPORT && requestCode != REQ_IMPORT) return;
        // The native side tells the two requests apart by this code: 1 = export, 2 = import.
        int which = (requestCode == REQ_EXPORT) ? 1 : 2;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // Status convention here: 1 = done, 0 = cancelled or no Uri, -1 = failure.
            nativeFilesResult(which, 0);  // cancelled / no destination
            return;
        }
        try {
            if (which == 1) {
                // EXPORT: stream the queued save file to the chosen Uri.
                try (InputStream in = new FileInputStream(exportPath);
                     OutputStream os = getContentResolver().openOutputStream(
                             data.getData(), "wt")) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                nativeFilesResult(1, 1);
            } else {
                // IMPORT: read the chosen file's bytes (size-capped) and hand
                // them to the core.
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    byte[] chunk = new byte[8192];
                    int n;
                    // The cap is checked before each write, so reading stops once more than
                    // MAX_SAVE (65536) bytes are buffered, at most one 8192-byte chunk past the
                    // cap; larger files are never fully read.
                    while ((n = in.read(chunk)) > 0 && buf.size() <= MAX_SAVE)
                        buf.write(chunk, 0, n);
                }
                // Exactly 65536 bytes is accepted and 65537 is rejected. A successful import is
                // reported only through nativeImported, never as nativeFilesResult(2, 1).
                if (buf.size() > MAX_SAVE) { nativeFilesResult(2, -1); return; }
                nativeImported(buf.toByteArray());
            }
        } catch (Exception e) {
            nativeFilesResult(which, -1);
        }
    }
}

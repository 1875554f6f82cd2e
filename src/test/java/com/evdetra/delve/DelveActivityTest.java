/*
 * Robolectric tests that launch DelveActivity from the app's launcher intent, call its delve*
 * entry points, and check what the framework shadows saw. ShadowDelveActivity keeps the activity's
 * native calls in static lists, which launch() clears before the activity is built. Picker flows
 * are driven by capturing the started intent and feeding results back through
 * ShadowActivity.receiveResult, which reaches the activity's onActivityResult. In filesResults, 1
 * marks an export and 2 an import.
 */
package com.evdetra.delve;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.*;
import android.net.Uri;
import android.view.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DelveActivityTest {
    /**
     * Export and import files live here and are deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Intent launcher;
    /**
     * The activity class is only known at runtime, from the manifest, so the controller's type is
     * a wildcard narrowed by asSubclass.
     */
    private ActivityController<? extends DelveActivity> controller;
    private DelveActivity activity;
    private View decor;

    /** Starts the game as Android does: the manifest's launcher entry, brought up to resumed. */
    @Before
    public void launch() throws Exception {
        // The shadow's lists are static and would otherwise keep entries from earlier tests;
        // clearing before setup() leaves only calls made during this launch.
        ShadowDelveActivity.filesResults.clear();
        ShadowDelveActivity.imported.clear();
        ShadowDelveActivity.audioFocus.clear();
        Application app = RuntimeEnvironment.getApplication();
        // This resolves the MAIN/LAUNCHER activity from the merged manifest, so the test checks
        // that DelveActivity is what actually starts.
        launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(
            launcher.getComponent().getClassName()).asSubclass(DelveActivity.class), launcher).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
    }

    private List<String> filesResults() {
        // int[] compares by identity, so each pair becomes a string such as {1,-1} to "1,-1" and
        // the lists can be compared by value.
        return ShadowDelveActivity.filesResults.stream().map(r -> r[0] + "," + r[1]).toList();
    }

    @Test
    public void start() {
        assertEquals(DelveActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(activity.isResumed());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        assertEquals(activity.getColor(R.color.backdrop), ((ColorDrawable) decor.getBackground()).getColor());
        // SDLActivity lists {"SDL3","main"}, so this only passes if DelveActivity overrides
        // getLibraries.
        assertArrayEquals(new String[] { "SDL3", "delve" }, activity.getLibraries());
        // Exactly one focus report is expected, coming from the request made while resuming.
        assertEquals(List.of(true), ShadowDelveActivity.audioFocus);
    }

    @Test
    public void audioFocusRequestAndChanges() {
        ShadowAudioManager am = shadowOf(activity.getSystemService(AudioManager.class));
        AudioFocusRequest request = am.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_GAME, request.getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, request.getAudioAttributes().getContentType());

        AudioManager.OnAudioFocusChangeListener listener = am.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(List.of(true, false, true, false), ShadowDelveActivity.audioFocus);

        // With the next request set to fail, pause must abandon the same request object it
        // registered, and the failed request on resume must report nothing to the core.
        ShadowDelveActivity.audioFocus.clear();
        am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.pause();
        assertSame(request, am.getLastAbandonedAudioFocusRequest());
        controller.resume();
        assertEquals(List.of(), ShadowDelveActivity.audioFocus);
    }

    @Test
    public void hapticPerformsKeyboardTap() {
        activity.haptic();
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(decor).lastHapticFeedbackPerformed());
    }

    @Test
    public void orientationModes() {
        // Mode numbers map 1 to user landscape, 2 to user portrait and 0 to full user rotation.
        activity.delveOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        activity.delveOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        activity.delveOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void gestureExclusionTakesWholeQuadsAndAnEmptyArrayClears() {
        // Values are read as left, top, width, height: {10,20,30,40} becomes Rect(10,20,40,60),
        // and the trailing 1,2,3 is fewer than four and ignored.
        activity.delveGestureExclusion(new int[] { 10, 20, 30, 40, 1, 2, 3 });
        assertEquals(List.of(new Rect(10, 20, 40, 60)), decor.getSystemGestureExclusionRects());
        activity.delveGestureExclusion(new int[0]);
        assertEquals(List.of(), decor.getSystemGestureExclusionRects());
    }

    /** The insets are handed to the window as the window manager does, through its insets controller. */
    @Test
    public void insetsAreTheCutoutAndTheBottomGestureInset() {
        ViewRootImpl root = decor.getViewRootImpl();
        // This copies the controller's current state, so the sources added below are sent as one
        // new state.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        int cutout = WindowInsets.Type.displayCutout();
        // Four cutout strips of thickness left 1, top 2, right 320-317=3 and bottom 470-466=4 give
        // the first four values, 1,2,3,4.
        state.getOrCreateSource(71, cutout).setFrame(0, 0, 1, 470);
        state.getOrCreateSource(72, cutout).setFrame(0, 0, 320, 2);
        state.getOrCreateSource(73, cutout).setFrame(317, 0, 320, 470);
        state.getOrCreateSource(74, cutout).setFrame(0, 466, 320, 470);
        // The bottom mandatory gesture strip is 470-440=30 high, giving the fifth value.
        state.getOrCreateSource(75, WindowInsets.Type.mandatorySystemGestures()).setFrame(0, 440, 320, 470);
        root.getInsetsController().onStateChanged(state);
        // Insets reach the decor view through the main looper, so it must run before they are
        // read.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[] { 1, 2, 3, 4, 30 }, activity.delveInsets());
    }

    @Test
    public void exportWritesTheSaveFileToThePickedUri() throws Exception {
        // The fixed seed makes the 20000 bytes the same on every run.
        byte[] save = new byte[20000];
        new Random(1).nextBytes(save);
        File source = tmp.newFile("save.dat");
        Files.write(source.toPath(), save);
        File dest = tmp.newFile("picked.dat");
        ShadowActivity shadow = shadowOf(activity);

        activity.delveExport(source.getPath(), "delve.sav");
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/octet-stream", picker.getType());
        assertEquals("delve.sav", picker.getStringExtra(Intent.EXTRA_TITLE));
        // A picked Uri receives an exact copy and reports "1,1".
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
        assertArrayEquals(save, Files.readAllBytes(dest.toPath()));

        // Cancel and OK with no Uri each report "1,0". An export whose source file does not exist
        // reports "1,-1" once a Uri is picked.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent());
        activity.delveExport(new File(tmp.getRoot(), "missing.dat").getPath(), "delve.sav");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
        assertEquals(List.of("1,1", "1,0", "1,0", "1,-1"), filesResults());
    }

    @Test
    public void importHandsTheCoreAtMost64KiB() throws Exception {
        // 65537 bytes is one more than 64 KiB, so exact.dat sits on the limit and over.dat is just
        // past it.
        byte[] save = new byte[65537];
        new Random(2).nextBytes(save);
        File exact = tmp.newFile("exact.dat");
        Files.write(exact.toPath(), Arrays.copyOf(save, 65536));
        File over = tmp.newFile("over.dat");
        Files.write(over.toPath(), save);
        ShadowActivity shadow = shadowOf(activity);

        activity.delveImport();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exact)));
        assertEquals(1, ShadowDelveActivity.imported.size());
        assertArrayEquals(Arrays.copyOf(save, 65536), ShadowDelveActivity.imported.get(0));
        // A successful import hands its bytes over and reports no status, unlike export's "1,1".
        assertEquals(List.of(), filesResults());

        // An over-limit file reports "2,-1" and adds nothing to imported, and cancel reports
        // "2,0".
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(over)));
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Request code 42 is not one the activity started, so this result records nothing.
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exact)));
        assertEquals(1, ShadowDelveActivity.imported.size());
        assertEquals(List.of("2,-1", "2,0"), filesResults());
    }
}

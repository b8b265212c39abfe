/*
 * Checks what a plain launch sets up: the environment the game library sees when it loads, the
 * library name, keep-screen-on, a 1×1 text capture view added last to the content, and system bars
 * hidden until a swipe shows them for a while. It also checks that a link opens in another app or
 * falls back to a toast, and that exitGame finishes the activity.
 */
package io.github.jaldezo.eqoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import host.GameLibrary;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheGameInItsEnvironment() {
        EqoaActivity activity = Game.launch(null).get();
        File files = activity.getFilesDir(), cache = activity.getCacheDir();
        // Config goes under the files directory, and dnas and update go under the cache directory.
        assertEquals(new File(files, "config").getPath(), GameLibrary.environment.get("EQOA_CONFIG"));
        assertEquals(new File(cache, "dnas").getPath(), GameLibrary.environment.get("EQOA_CACHE"));
        assertEquals(new File(cache, "update").getPath(), GameLibrary.environment.get("EQOA_UPDATE_DIR"));
        assertEquals(activity.getPackageCodePath(), GameLibrary.environment.get("EQOA_APK"));
        assertEquals(files.getPath(), GameLibrary.environment.get("HOME"));
        assertEquals(cache.getPath(), GameLibrary.environment.get("TMPDIR"));
        assertEquals("1", GameLibrary.environment.get("RUST_BACKTRACE"));
        // Only the first two calls are fixed: the library named in the manifest's metadata is
        // loaded, then resume unpauses the game.
        assertEquals(List.of("load[eqoa_android]", "nativePaused[false]"), GameLibrary.calls.subList(0, 2));

        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View capture = content.getChildAt(content.getChildCount() - 1);
        // The capture view is the content's last child.
        assertTrue(capture instanceof EqoaActivity.TextSink);
        assertEquals(1, capture.getLayoutParams().width);
        assertEquals(1, capture.getLayoutParams().height);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // No system bar is among the requested visible types, so the bars stay hidden until a
        // swipe shows them briefly.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    }

    @Test
    public void aLinkOpensInAnAppOrElseInAToast() {
        EqoaActivity activity = Game.launch(null).get();
        activity.openLink("https://example.org/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        // With activity checking on, starting an intent that no app resolves throws
        // ActivityNotFoundException, so the second openLink must fall back to a toast of the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openLink("https://example.org/news");
        assertEquals("https://example.org/news", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishesTheActivity() {
        EqoaActivity activity = Game.launch(null).get();
        activity.exitGame();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Helpers the tests share: launch starts EqoaActivity from the package's launch intent after
 * clearing what GameLibrary and ProcessEnvironment hold, calls collects what the game receives
 * during an action, dialog and press work the latest alert dialog, and key and motion build input
 * events. Because launch clears the recordings, a test that launches again sees only the newest
 * launch's environment and calls.
 */
package io.github.jaldezo.eqoa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import host.GameLibrary;
import host.ProcessEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts EqoaActivity as the launcher does, and reads what the game stand-in receives.
final class Game {
    // A fresh process environment and game stand-in, then create, start, resume and focus.
    static ActivityController<EqoaActivity> launch(android.os.Bundle extras) {
        // Both resets come first because GameLibrary takes its environment snapshot while onCreate
        // loads the library, and leftovers from an earlier launch would show up in it.
        GameLibrary.reset();
        ProcessEnvironment.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) launch.putExtras(extras);
        return Robolectric.buildActivity(EqoaActivity.class, launch).setup();
    }

    // The calls the game receives while `action` runs.
    static List<String> calls(Action action) throws Exception {
        // Clearing first drops the launch's own calls, such as load and nativePaused[false].
        GameLibrary.calls.clear();
        action.run();
        // Work the action posts to the main thread runs before the list is read, so calls made
        // from it are included.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(GameLibrary.calls);
    }

    // The message of the dialog on screen.
    static String dialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // Presses a button of the dialog on screen, such as DialogInterface.BUTTON_POSITIVE.
    static void press(int button) {
        // AlertDialog.getButton gives null for a button the dialog lacks, and the click then
        // throws NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike Runnable, lets a lambda throw checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }

    static KeyEvent key(int action, int code, int repeat, int device, int flags, int source) {
        // Meta state and scan code are 0; repeat, device, flags and source come from the caller.
        return new KeyEvent(0, 0, action, code, repeat, 0, device, 0, flags, source);
    }

    // One pointer per id; each pointer's axis values come in pairs: axis, value.
    static MotionEvent motion(int action, int source, int device, int[] ids, float[]... axes) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int p = 0; p < ids.length; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = ids[p];
            coords[p] = new MotionEvent.PointerCoords();
            // Each axes[p] needs an even length, one array per id; an odd length throws
            // ArrayIndexOutOfBoundsException. Example: {AXIS_X, 10, AXIS_Y, 20} sets x to 10 and y
            // to 20.
            for (int a = 0; a < axes[p].length; a += 2) coords[p].setAxisValue((int) axes[p][a], axes[p][a + 1]);
        }
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, device, 0, source, 0);
    }
}

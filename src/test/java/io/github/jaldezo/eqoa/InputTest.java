/*
 * Drives EqoaActivity's input handling with built events and checks, through calls, exactly which
 * game calls each produces and in what order. It covers touch, keys, gamepad buttons and axes,
 * unplugged pads, soft keyboard text, keyboard height, pause and resume, and debug settings taken
 * from the launch intent. Events come from Game.key and Game.motion, and on attaches an
 * InputDevice so that the activity can read a pad's id, name and motion ranges. The expected lists
 * pin down the numbers the game relies on, such as touch phases and the choice of left, right and
 * trigger axes.
 */
package io.github.jaldezo.eqoa;

import static android.view.InputDevice.SOURCE_GAMEPAD;
import static android.view.InputDevice.SOURCE_JOYSTICK;
import static android.view.InputDevice.SOURCE_KEYBOARD;
import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.MotionEvent.AXIS_X;
import static android.view.MotionEvent.AXIS_Y;
import static io.github.jaldezo.eqoa.Game.calls;
import static io.github.jaldezo.eqoa.Game.key;
import static io.github.jaldezo.eqoa.Game.motion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import host.GameLibrary;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private final ActivityController<EqoaActivity> controller = Game.launch(null);
    private final EqoaActivity activity = controller.get();

    @Test
    public void touchSendsEachPointerWithItsPhase() throws Exception {
        // The index bits mark pointer index 1, id 8, as the one going down, so only that pointer
        // is sent with phase 0.
        int down = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // No index bits, so pointer index 0, id 3, is the one going up.
        int up = MotionEvent.ACTION_POINTER_UP;
        float[] a = {AXIS_X, 10, AXIS_Y, 20}, b = {AXIS_X, 30, AXIS_Y, 40};
        // The phases traced from the events are 0 for down, 1 for move (sent for every pointer), 2
        // for up and 3 for cancel; the second number is the pointer id, not its index.
        assertEquals(List.of("nativeTouch[0, 3, 10.0, 20.0]", "nativeTouch[0, 8, 30.0, 40.0]",
                "nativeTouch[1, 3, 10.0, 20.0]", "nativeTouch[1, 8, 30.0, 40.0]",
                "nativeTouch[2, 3, 10.0, 20.0]", "nativeTouch[3, 8, 30.0, 40.0]"), calls(() -> {
            activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 0, 0, new int[] {3}, a));
            activity.dispatchTouchEvent(motion(down, 0, 0, new int[] {3, 8}, a, b));
            activity.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, 0, 0, new int[] {3, 8}, a, b));
            activity.dispatchTouchEvent(motion(up, 0, 0, new int[] {3, 8}, a, b));
            activity.dispatchTouchEvent(motion(MotionEvent.ACTION_CANCEL, 0, 0, new int[] {8}, b));
        }));
    }

    @Test
    public void keysGoToTheGameButSystemKeysStayWithAndroid() throws Exception {
        // nativeKey carries the key code, the Unicode character, down, the repeat count and
        // whether the soft keyboard sent it: A down with repeat 2 and FLAG_SOFT_KEYBOARD gives 29,
        // 97, true, 2, true. Back reaches the game as KEYCODE_ESCAPE, 111, with no character,
        // while volume up gives no call.
        assertEquals(List.of("nativeKey[29, 97, true, 2, true]", "nativeKey[29, 97, false, 0, false]",
                "nativeKey[111, 0, true, 0, false]", "nativeText[0, word]"), calls(() -> {
            activity.dispatchKeyEvent(key(ACTION_DOWN, KeyEvent.KEYCODE_A, 2, 1,
                KeyEvent.FLAG_SOFT_KEYBOARD, SOURCE_KEYBOARD));
            activity.dispatchKeyEvent(key(ACTION_UP, KeyEvent.KEYCODE_A, 0, 1, 0, SOURCE_KEYBOARD));
            activity.dispatchKeyEvent(key(ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 1, 0, SOURCE_KEYBOARD));
            // An ACTION_MULTIPLE event with characters arrives as text: delete 0, add word.
            activity.dispatchKeyEvent(new KeyEvent(0, "word", 1, 0));
            activity.dispatchKeyEvent(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, 1, 0, SOURCE_KEYBOARD));
        }));
    }

    @Test
    public void gamepadButtonsAndDpadGoToThePadHandler() throws Exception {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").build();
        // The source picks the route: gamepad and joystick keys go to nativePadKey, named
        // controller when the event has no device, while the same D-pad key from a keyboard goes
        // to nativeKey.
        assertEquals(List.of("nativePadKey[7, Pad, 96, true]", "nativePadKey[9, controller, 19, false]",
                "nativeKey[19, 0, true, 0, false]"), calls(() -> {
            activity.dispatchKeyEvent(on(pad, key(ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 7, 0, SOURCE_GAMEPAD)));
            activity.dispatchKeyEvent(key(ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0, 9, 0, SOURCE_JOYSTICK));
            activity.dispatchKeyEvent(key(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 1, 0, SOURCE_KEYBOARD));
        }));
    }

    @Test
    public void gamepadSticksHatAndTriggersReachTheGame() throws Exception {
        // Only this pad declares an AXIS_RZ range, and that makes its right stick come from AXIS_Z
        // and AXIS_RZ.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad")
            .addMotionRange(MotionEvent.AXIS_RZ, SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        // Without that range the right stick comes from AXIS_RX and AXIS_RY instead, as the 0.5,
        // 0.6 below show.
        InputDevice old = new InputDevice.Builder().setId(8).setName("Old pad").build();
        float[] axes = {AXIS_X, .1f, AXIS_Y, .2f, MotionEvent.AXIS_Z, .3f, MotionEvent.AXIS_RZ, .4f,
            MotionEvent.AXIS_RX, .5f, MotionEvent.AXIS_RY, .6f,
            MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1,
            MotionEvent.AXIS_LTRIGGER, .2f, MotionEvent.AXIS_BRAKE, .7f,
            MotionEvent.AXIS_RTRIGGER, .9f, MotionEvent.AXIS_GAS, .8f};
        int move = MotionEvent.ACTION_MOVE;
        // Each trigger takes the larger of its two axes: left is max(0.2 LTRIGGER, 0.7 BRAKE) =
        // 0.7, and right is max(0.9 RTRIGGER, 0.8 GAS) = 0.9.
        assertEquals(List.of("nativePadAxes[7, Pad, 0.1, 0.2, 0.3, 0.4, -1.0, 1.0, 0.7, 0.9]",
                "nativePadAxes[8, Old pad, 0.1, 0.2, 0.5, 0.6, -1.0, 1.0, 0.7, 0.9]"), calls(() -> {
            activity.dispatchGenericMotionEvent(on(pad, motion(move, SOURCE_JOYSTICK, 7, new int[] {0}, axes)));
            activity.dispatchGenericMotionEvent(on(old, motion(move, SOURCE_JOYSTICK, 8, new int[] {0}, axes)));
            // A mouse event is reported as handled, yet the game gets no call for it.
            assertTrue(activity.dispatchGenericMotionEvent(
                motion(move, InputDevice.SOURCE_MOUSE, 1, new int[] {0}, axes)));
        }));
    }

    private static <T extends InputEvent> T on(InputDevice device, T event) {
        // Events built here carry only a device id; setting the device on the shadow makes
        // getDevice return this one, with its name and ranges.
        Shadow.<ShadowInputEvent>extract(event).setDevice(device);
        return event;
    }

    @Test
    public void anUnpluggedGamepadIsReported() throws Exception {
        InputManager input = activity.getSystemService(InputManager.class);
        // Both pads are registered first; 7, missing from the report, is told to the game, and 6,
        // still present, is not.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(6).build());
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(7).build());
        // Android's own report: the devices still there, as id and generation. It never drops
        // the device at index 0, so two are plugged in.
        assertEquals(List.of("nativePadGone[7]"), calls(() -> ReflectionHelpers.callInstanceMethod(
            InputManagerGlobal.getInstance(), "onInputDevicesChanged",
            ReflectionHelpers.ClassParameter.from(int[].class, new int[] {6, 0}))));
    }

    @Test
    public void softKeyboardTypesIntoTheGame() throws Exception {
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View capture = content.getChildAt(content.getChildCount() - 1);
        activity.wantText(true);
        // Wanting text shows the soft keyboard and focuses the capture view, whose input
        // connection then feeds the game.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(capture.isFocused());
        InputConnection typed = capture.onCreateInputConnection(new EditorInfo());
        // Composing text is sent as a difference from the last composed text: from te to teh sends
        // h, and from teh to the keeps t, deletes 2 and adds he. Finishing sends nothing, deleting
        // one character before the cursor sends 1 with no text, and keys or Done from the keyboard
        // go to nativeKey marked soft, Done as Enter down and then up.
        assertEquals(List.of("nativeText[0, a]", "nativeText[0, t]", "nativeText[0, e]", "nativeText[0, h]",
                "nativeText[2, he]", "nativeText[1, ]", "nativeKey[67, 0, true, 0, true]",
                "nativeKey[66, 0, true, 0, true]", "nativeKey[66, 0, false, 0, true]"), calls(() -> {
            typed.commitText("a", 1);
            typed.setComposingText("t", 1);
            typed.setComposingText("te", 1);
            typed.setComposingText("teh", 1);
            typed.setComposingText("the", 1);
            typed.finishComposingText();
            typed.deleteSurroundingText(1, 0);
            typed.sendKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            typed.performEditorAction(EditorInfo.IME_ACTION_DONE);
        }));
        keyboard.hideSoftInputFromWindow(capture.getWindowToken(), 0);
        // Regaining window focus while text is still wanted shows the keyboard again.
        activity.onWindowFocusChanged(true);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.wantText(false);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(capture.isFocused());
    }

    @Test
    public void keyboardHeightIsReportedWhenItChanges() throws Exception {
        WindowInsets keyboard = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).build();
        View decor = activity.getWindow().getDecorView();
        // The same 600-pixel bottom inset twice gives one call, because only a change of height is
        // told.
        assertEquals(List.of("nativeKeyboard[600]"), calls(() -> {
            decor.dispatchApplyWindowInsets(keyboard);
            decor.dispatchApplyWindowInsets(keyboard);
        }));
    }

    @Test
    public void pauseAndResumeAreTold() throws Exception {
        assertEquals(List.of("nativePaused[true]", "nativePaused[false]"),
            calls(() -> controller.pause().resume()));
    }

    @Test
    public void debuggableLaunchTakesSettingsFromTheIntent() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("EQOA_LOG", "debug");
        extras.putString("EQOA_INPUT_TRACE", "1");
        // trace is static and outlives a test, so it is cleared before checking that a launch that
        // is not debuggable leaves it off.
        EqoaActivity.trace = false;
        Game.launch(extras);
        assertEquals(null, GameLibrary.environment.get("EQOA_LOG"));
        assertFalse(EqoaActivity.trace);

        // From here the application is debuggable, so the same extras become environment variables
        // and key events are logged under eqoa-input.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags
            |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        EqoaActivity debug = Game.launch(extras).get();
        assertEquals("debug", GameLibrary.environment.get("EQOA_LOG"));
        assertEquals("1", GameLibrary.environment.get("EQOA_INPUT_TRACE"));
        debug.dispatchKeyEvent(key(ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 1, 0, SOURCE_KEYBOARD));
        assertFalse(ShadowLog.getLogsForTag("eqoa-input").isEmpty());
    }
}

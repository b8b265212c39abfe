/*
 * Runs a native game inside a NativeActivity and connects it to Android. Before the native side
 * starts, onCreate exports directories and settings as environment variables and opens any
 * remembered disc image. After that, touch, key, gamepad and soft-keyboard input are turned into
 * native calls. Public entry points such as wantText, pickDisc, keepDisc, installUpdate and
 * exitGame move onto the UI thread to show dialogs, the file picker or the keyboard, and the
 * user's answers go back through nativeDisc, nativeDiscAnswer and nativeInstall. Disc images are
 * handed over as /proc/self/fd paths, and updates go through a permission prompt, a
 * PackageInstaller session and a status broadcast receiver.
 */
package io.github.jaldezo.eqoa;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.hardware.input.InputManager;
import android.system.Os;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;

public class EqoaActivity extends android.app.NativeActivity {

    static {
        // The static initializer runs once when the class loads, before onCreate, so every native
        // method declared at the bottom is linked before its first call.
        System.loadLibrary("eqoa_android");
    }

    private static final String TITLE = "EverQuest Online Adventures";
    private static final String PREFS = "eqoa";
    private static final String KEPT_DISC = "disc";
    /**
     * Request code that lets onActivityResult recognise the picker's answer and ignore any other
     * result.
     */
    private static final int PICK_DISC = 1;

    /**
     * Uri of the disc image last opened successfully and handed to the native side. It is set only
     * after open succeeds, and keepDisc persists it.
     */
    private android.net.Uri picked;
    /**
     * Reason the remembered disc could not be opened. The next pickDisc call without a problem of
     * its own shows it once and then clears it.
     */
    private String keptNote;
    private TextSink text;
    /**
     * Last keyboard request from wantText, reapplied whenever the window regains focus.
     */
    private boolean wantText;
    /**
     * Starts at -1 so the first reported height, even 0, differs and is passed to the native side.
     */
    private int keyboardHeight = -1;
    /**
     * Only removals are reported, so the game can drop a pad's state. The listener is registered
     * in onResume and removed in onPause.
     */
    private final InputManager.InputDeviceListener devices =
        new InputManager.InputDeviceListener() {
            public void onInputDeviceAdded(int id) {}
            public void onInputDeviceChanged(int id) {}
            public void onInputDeviceRemoved(int id) {
                nativePadGone(id);
            }
        };

    /**
     * Set only from a debuggable build's launch extras in onCreate, and read by the trace calls
     * throughout input handling.
     */
    static boolean trace;

    static void trace(String what) {
        if (trace) Log.d("eqoa-input", what);
    }

    protected void onCreate(android.os.Bundle state) {
        // Paths and settings for the native game, set before it starts.
        setenv("EQOA_CONFIG", new File(getFilesDir(), "config").getPath());
        setenv("EQOA_CACHE", new File(getCacheDir(), "dnas").getPath());
        setenv("EQOA_UPDATE_DIR", new File(getCacheDir(), "update").getPath());
        // Path of the installed APK, passed as EQOA_APK.
        setenv("EQOA_APK", getPackageCodePath());
        // HOME and TMPDIR point into the app's private files and cache directories.
        setenv("HOME", getFilesDir().getPath());
        setenv("TMPDIR", getCacheDir().getPath());
        // A panic in the Rust/FFI boundary should show a backtrace in the log.
        setenv("RUST_BACKTRACE", "1");

        // Debuggable builds take EQOA_ settings from the launch intent's extras.
        android.os.Bundle extra = getIntent() != null ? getIntent().getExtras() : null;
        // Launch-intent overrides are honoured only when the app is built debuggable.
        boolean debug = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug && extra != null) {
            for (String key : extra.keySet()) {
                // String.valueOf turns an extra of any type into text, so numbers and booleans
                // arrive as their string form.
                if (key.startsWith("EQOA_")) setenv(key, String.valueOf(extra.get(key)));
            }
            // Tracing turns on only when the extra is exactly "1"; a missing key yields "null" and
            // leaves it off.
            trace = "1".equals(String.valueOf(extra.get("EQOA_INPUT_TRACE")));
        }
        // A disc kept from an earlier run is opened before the game starts.
        openKeptDisc();
        // NativeActivity starts the native code inside super.onCreate, so all setenv calls and the
        // disc lookup above must happen before this line.
        super.onCreate(state);
        // Input is taken from the activity's dispatch methods rather than the native input queue.
        getWindow().takeInputQueue(null);
        // Keeps the display awake while the activity's window is shown.
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A 1x1 view for the soft keyboard to type into.
        addContentView(text = new TextSink(this),
            new android.view.ViewGroup.LayoutParams(1, 1));
        watchKeyboard();
        immersive();
        // The install-status receiver is registered here, before any update session can commit and
        // broadcast its result.
        watchInstalls();
    }

    // Reports the soft keyboard's height to the game.
    private void watchKeyboard() {
        android.view.View decor = getWindow().getDecorView();
        // From API 30 the IME inset gives the keyboard's height directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            decor.setOnApplyWindowInsetsListener((view, insets) -> {
                keyboard(insets.getInsets(
                    android.view.WindowInsets.Type.ime()).bottom);
                // Passing the insets on to the view keeps the default inset handling after the
                // height is read.
                return view.onApplyWindowInsets(insets);
            });
        } else {
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                android.graphics.Rect visible = new android.graphics.Rect();
                decor.getWindowVisibleDisplayFrame(visible);
                // Estimates the keyboard as whatever the visible frame leaves uncovered at the
                // bottom of the decor view. Anything up to an eighth of its height counts as no
                // keyboard: with a 1920-pixel decor, a 130-pixel navigation bar reports 0 and an
                // 800-pixel keyboard reports 800.
                int covered = decor.getHeight() - visible.bottom;
                keyboard(covered > decor.getHeight() / 8 ? covered : 0);
            });
        }
    }

    /**
     * Both listeners fire often, so only an actual change in height reaches nativeKeyboard.
     */
    private void keyboard(int bottom) {
        if (bottom != keyboardHeight) {
            keyboardHeight = bottom;
            nativeKeyboard(bottom);
        }
    }

    /**
     * Overwrites any existing value. A failure is only logged, so the game then starts without
     * that variable.
     */
    private static void setenv(String name, String value) {
        try {
            Os.setenv(name, value, true);
        } catch (Exception e) {
            Log.w("eqoa", "setenv " + name + ": " + e);
        }
    }

    protected void onResume() {
        super.onResume();
        // The native side is unpaused before the other resume work, then a pending update is
        // checked, the device listener is re-registered and the system bars are hidden again.
        nativePaused(false);
        // Called on every resume; it does nothing unless the install-permission settings were
        // opened by askInstallLeave.
        backFromInstallSettings();
        getSystemService(InputManager.class)
            .registerInputDeviceListener(devices, null);
        immersive();
    }

    protected void onPause() {
        // The native side is paused before the activity's own pause handling runs.
        nativePaused(true);
        getSystemService(InputManager.class)
            .unregisterInputDeviceListener(devices);
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process after the activity is destroyed, so a later launch loads the
        // library and sets the environment afresh.
        System.exit(0);
    }

    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) {
            // Reapplies the requested keyboard state when focus comes back.
            keyboardShown(wantText);
            immersive();
        }
    }

    /**
     * Called on create, on resume, on focus gain and when the keyboard closes, so the bars stay
     * hidden after each of those.
     */
    private void immersive() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // From API 30 the insets controller hides the bars; a swipe shows them briefly.
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(android.view.WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Before API 30 the same effect uses the older system UI visibility flags.
            getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // Forwards each pointer to the game: 0 down, 1 move, 2 up, 3 cancel.
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // On a down or pointer-down event only the pointer at the action index changed, so
                // only that pointer is reported. Pointer ids stay stable across events, so the
                // game can track each finger by its id.
                int i = event.getActionIndex();
                nativeTouch(0, event.getPointerId(i), event.getX(i), event.getY(i));
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is reported with phase 1.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    nativeTouch(1, event.getPointerId(i), event.getX(i), event.getY(i));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = event.getActionIndex();
                nativeTouch(2, event.getPointerId(i), event.getX(i), event.getY(i));
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends every pointer at once, so each one is reported with phase 3.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    nativeTouch(3, event.getPointerId(i), event.getX(i), event.getY(i));
                }
                return true;
            default:
                // Other touch actions are consumed without being forwarded.
                return true;
        }
    }

    /**
     * Requires all bits of the gamepad or joystick source, not just an overlapping class bit.
     */
    private static boolean fromPad(android.view.InputEvent e) {
        int src = e.getSource();
        return (src & android.view.InputDevice.SOURCE_GAMEPAD)
                == android.view.InputDevice.SOURCE_GAMEPAD
            || (src & android.view.InputDevice.SOURCE_JOYSTICK)
                == android.view.InputDevice.SOURCE_JOYSTICK;
    }

    private static String label(android.view.InputDevice device) {
        // Falls back to "controller" when the event has no device attached.
        return device != null ? device.getName() : "controller";
    }

    // Joystick motion: sticks, hat and triggers. A pad with no RZ range reports its
    // right stick on RX/RY; otherwise it is read from Z/RZ.
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Only joystick move events are forwarded. Every other generic motion event is still
        // consumed by the return at the end.
        if ((e.getSource() & android.view.InputDevice.SOURCE_JOYSTICK)
                == android.view.InputDevice.SOURCE_JOYSTICK
                && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            android.view.InputDevice d = e.getDevice();
            // A null device gives false here, so the right stick is then read from Z/RZ.
            boolean rightStickOnRx = d != null
                && d.getMotionRange(MotionEvent.AXIS_RZ, e.getSource()) == null;
            nativePadAxes(e.getDeviceId(), label(d),
                e.getAxisValue(MotionEvent.AXIS_X),
                e.getAxisValue(MotionEvent.AXIS_Y),
                e.getAxisValue(rightStickOnRx ? MotionEvent.AXIS_RX : MotionEvent.AXIS_Z),
                e.getAxisValue(rightStickOnRx ? MotionEvent.AXIS_RY : MotionEvent.AXIS_RZ),
                e.getAxisValue(MotionEvent.AXIS_HAT_X),
                e.getAxisValue(MotionEvent.AXIS_HAT_Y),
                Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    e.getAxisValue(MotionEvent.AXIS_BRAKE)),
                Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    e.getAxisValue(MotionEvent.AXIS_GAS)));
        }
        return true;
    }

    // System keys go to Android; everything else is the game's.
    public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        // Everything except the system keys is consumed here, so Android's default key handling
        // never sees it.
        if (systems(e.getKeyCode())) return super.dispatchKeyEvent(e);
        key(e);
        return true;
    }

    // Back is sent as Escape. Gamepad buttons and d-pad keys from a pad go to the pad
    // handler, labelled with the device's name. Also called by the capture view.
    void key(android.view.KeyEvent e) {
        // Called both from dispatchKeyEvent and from TextSink before the IME, so every hardware
        // key ends up here.
        int code = e.getKeyCode();
        trace("key " + e);
        // Some keyboards speak a whole word as one event.
        if (e.getAction() == android.view.KeyEvent.ACTION_MULTIPLE) {
            String s = e.getCharacters();
            if (s != null) nativeText(0, s);
            return;
        }
        // Any action other than ACTION_DOWN, which by this point means ACTION_UP, is sent as a
        // release.
        boolean down = e.getAction() == android.view.KeyEvent.ACTION_DOWN;
        if (fromPad(e) && (android.view.KeyEvent.isGamepadButton(code)
                || code == android.view.KeyEvent.KEYCODE_DPAD_UP
                || code == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                || code == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                || code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Pad buttons skip the keyboard path and its Back-to-Escape mapping.
            nativePadKey(e.getDeviceId(), label(e.getDevice()), code, down);
            return;
        }
        // Back is not a gamepad button or d-pad code, so Back from any device reaches this line
        // and is sent as Escape.
        if (code == android.view.KeyEvent.KEYCODE_BACK) code = android.view.KeyEvent.KEYCODE_ESCAPE;
        // A key counts as typed on the soft keyboard if it carries the soft-keyboard flag or comes
        // from the virtual keyboard device.
        boolean soft = (e.getFlags() & android.view.KeyEvent.FLAG_SOFT_KEYBOARD) != 0
            || e.getDeviceId() == android.view.KeyCharacterMap.VIRTUAL_KEYBOARD;
        // getUnicodeChar gives 0 for keys with no character, such as arrows or Escape.
        nativeKey(code, e.getUnicodeChar(), down, e.getRepeatCount(), soft);
    }

    // From native code: show or hide the soft keyboard and its capture view.
    public void wantText(boolean open) {
        // Moved to the UI thread because views and the input method manager must be used there.
        runOnUiThread(() -> {
            wantText = open;
            keyboardShown(open);
        });
    }

    /**
     * Opening makes the capture view focusable and focused first, so the IME has a target.
     * restartInput makes the view create a fresh Typed connection with a resting buffer. Closing
     * reverses these steps and hides the system bars again.
     */
    private void keyboardShown(boolean open) {
        android.view.inputmethod.InputMethodManager imm =
            getSystemService(android.view.inputmethod.InputMethodManager.class);
        if (open) {
            text.setFocusable(true);
            text.setFocusableInTouchMode(true);
            text.requestFocus();
            imm.restartInput(text);
            imm.showSoftInput(text, 0);
        } else {
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            text.clearFocus();
            text.setFocusable(false);
            text.setFocusableInTouchMode(false);
            immersive();
        }
    }

    // The view the soft keyboard talks to; what it types is passed on to the game.
    static final class TextSink extends android.view.View {
        private final EqoaActivity activity;
        TextSink(EqoaActivity activity) {
            super(activity);
            this.activity = activity;
            setFocusable(false);
        }
        // Keys reach the game before the IME sees them, except the system's keys.
        public boolean dispatchKeyEventPreIme(android.view.KeyEvent e) {
            // System keys go through the normal pre-IME path, as in dispatchKeyEvent.
            if (systems(e.getKeyCode())) return super.dispatchKeyEventPreIme(e);
            activity.key(e);
            return true;
        }
        public android.view.inputmethod.InputConnection onCreateInputConnection(
            android.view.inputmethod.EditorInfo attrs) {
            // Plain visible text without suggestions; the action key is Done.
            attrs.inputType = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            attrs.imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN
                | android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
            // The caret starts after the resting text.
            attrs.initialSelStart = Typed.REST.length();
            attrs.initialSelEnd = Typed.REST.length();
            // A new connection is made on each restart, so its buffer always starts at rest.
            return new Typed(this);
        }
        /**
         * Returning true lets the IME treat this plain view as a text editor.
         */
        public boolean onCheckIsTextEditor() {
            return true;
        }
    }

    // Turns the IME's edits of a small resting buffer into backspaces and text for the game.
    static final class Typed extends android.view.inputmethod.BaseInputConnection {
        // What the buffer holds between edits, with the caret at its end.
        static final String REST = "    ";
        /**
         * Buffer contents after the previous edit; each change is diffed against it.
         */
        private String last = REST;

        Typed(android.view.View view) {
            // The true argument makes this a full editor, so the base class keeps its own Editable
            // for the IME to edit.
            super(view, true);
            rest();
        }

        /**
         * The resting spaces give the IME something to delete. deleteSurroundingText(1, 0) on the
         * four spaces leaves three, and the diff turns that into one backspace instead of no
         * change at all.
         */
        private void rest() {
            android.text.Editable e = getEditable();
            e.replace(0, e.length(), REST);
            android.text.Selection.setSelection(e, REST.length());
            last = REST;
        }

        /**
         * Finds the longest common prefix of the old and new buffer, then sends backspaces for the
         * rest of the old text and the rest of the new text as additions. For example, if an IME
         * corrects a composing "    helo" to "    hello", the common prefix is 7 characters, so
         * back is 8 - 7 = 1 and add is "lo".
         */
        private void changed() {
            android.text.Editable e = getEditable();
            String cur = e.toString();
            trace("typed '" + cur + "' after '" + last + "', composing "
                + android.view.inputmethod.BaseInputConnection
                    .getComposingSpanStart(e));
            int common = 0;
            while (common < cur.length() && common < last.length()
                    && cur.charAt(common) == last.charAt(common)) common++;
            int back = last.length() - common;
            String add = cur.substring(common);
            // Nothing is sent when the buffer did not change, for example when finishComposingText
            // leaves the text as it was.
            if (back > 0 || !add.isEmpty()) {
                EqoaActivity.nativeText(back, add);
            }
            // last is recorded before a possible rest(), which sets it back to REST together with
            // the buffer.
            last = cur;
            // Once nothing is being composed, the buffer goes back to rest.
            if (android.view.inputmethod.BaseInputConnection
                    .getComposingSpanStart(e) < 0) {
                rest();
            }
        }

        /**
         * Each edit override lets the base class change the Editable first, then diffs the result,
         * and passes back the base class's return value.
         */
        public boolean commitText(CharSequence text, int newCursorPosition) {
            boolean r = super.commitText(text, newCursorPosition);
            changed();
            return r;
        }
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            boolean r = super.setComposingText(text, newCursorPosition);
            changed();
            return r;
        }
        public boolean finishComposingText() {
            boolean r = super.finishComposingText();
            changed();
            return r;
        }
        public boolean deleteSurroundingText(int before, int after) {
            boolean r = super.deleteSurroundingText(before, after);
            changed();
            return r;
        }
        // Keys the IME sends go to the game as soft-keyboard keys.
        public boolean sendKeyEvent(android.view.KeyEvent e) {
            trace("keyboard's key " + e);
            // Only presses and releases are forwarded, always marked as soft-keyboard keys; other
            // actions are dropped but still reported as handled.
            if (e.getAction() == android.view.KeyEvent.ACTION_DOWN
                    || e.getAction() == android.view.KeyEvent.ACTION_UP) {
                EqoaActivity.nativeKey(e.getKeyCode(), e.getUnicodeChar(),
                    e.getAction() == android.view.KeyEvent.ACTION_DOWN, e.getRepeatCount(), true);
            }
            return true;
        }
        // The editor action is sent as a press and release of Enter.
        public boolean performEditorAction(int actionCode) {
            // The action code is ignored, so any editor action produces Enter, with no character
            // attached.
            EqoaActivity.nativeKey(android.view.KeyEvent.KEYCODE_ENTER, 0, true, 0, true);
            EqoaActivity.nativeKey(android.view.KeyEvent.KEYCODE_ENTER, 0, false, 0, true);
            return true;
        }
    }

    /**
     * Runs before native start. On success it exports EQOA_ISO and records picked. On failure it
     * leaves EQOA_ISO unset and stores keptNote for the next disc prompt.
     */
    private void openKeptDisc() {
        String kept = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEPT_DISC, null);
        if (kept == null) return;
        android.net.Uri uri = android.net.Uri.parse(kept);
        try {
            setenv("EQOA_ISO", open(uri));
            picked = uri;
        } catch (Exception e) {
            keptNote = "The disc image chosen last time cannot be used (" + e.getMessage() + ").";
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons always answers: Choose opens the
     * picker and Quit reports a null path.
     */
    public void pickDisc(String problem) {
        runOnUiThread(() -> {
            // An explicit problem takes precedence over the note; the note is cleared either way,
            // so it is shown at most once.
            String told = problem != null ? problem : keptNote;
            keptNote = null;
            new AlertDialog.Builder(this)
                .setTitle(TITLE)
                .setMessage((told != null ? told + "\n\n" : "")
                    + "Choose your EverQuest Online Adventures: Frontiers disc image "
                    + "(SLUS-20744), an .iso file on this device.")
                .setCancelable(false)
                .setPositiveButton("Choose", (d, i) -> openPicker())
                .setNegativeButton("Quit", (d, i) -> nativeDisc(null))
                .show();
        });
    }

    private void openPicker() {
        // Any type is accepted, so the picker does not filter by extension. The persistable flag
        // lets the grant be kept for later starts.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(i, PICK_DISC);
        } catch (Exception e) {
            // Without a picker the prompt comes back with the reason, so the user can still choose
            // Quit.
            pickDisc("This device has no file picker (" + e.getMessage() + ").");
        }
    }

    protected void onActivityResult(int request, int result,
                                    Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes are left to the base class.
        if (request != PICK_DISC) return;
        android.net.Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        // A cancelled or empty pick shows the prompt again; keptNote is already cleared by then,
        // so the prompt appears without a message.
        if (uri == null) { pickDisc(null); return; }
        // Keep reading across reboots if it ends up kept.
        try {
            getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}
        try {
            // picked changes only after open succeeds, so a failed pick never replaces the image
            // that keepDisc would store.
            String path = open(uri);
            picked = uri;
            nativeDisc(path);
        } catch (Exception e) {
            pickDisc(name(uri) + " cannot be opened (" + e.getMessage() + ").");
        }
    }

    // From native code: remember the picked image for the next start.
    public void keepDisc() {
        // Does nothing when no image has been opened; apply writes the preference in the
        // background.
        android.net.Uri uri = picked;
        if (uri != null) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEPT_DISC, uri.toString()).apply();
        }
    }

    // Opens the image through the content provider and hands back a path the native side
    // can open, via the detached descriptor under /proc/self/fd.
    private String open(android.net.Uri uri) throws Exception {
        // detachFd passes ownership of the descriptor out of the ParcelFileDescriptor, so it stays
        // open and the native side can open it by path. A descriptor number of 57, for example,
        // gives "/proc/self/fd/57". Nothing here closes it.
        android.os.ParcelFileDescriptor fd = getContentResolver()
            .openFileDescriptor(uri, "r");
        // A null result becomes an exception, so callers handle it like any other failure to open.
        if (fd == null) throw new java.io.FileNotFoundException("it is not there any more");
        return "/proc/self/fd/" + fd.detachFd();
    }

    private String name(android.net.Uri uri) {
        // A query can fail in ways that cost only the message.
        try (android.database.Cursor c = getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            // The display name from the first row is used if the provider returns one.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        return "The file chosen";
    }

    public void confirmDisc(String question) {
        // The dialog cannot be cancelled, so the native side always gets either true or false.
        runOnUiThread(() -> new AlertDialog.Builder(this)
            .setTitle(TITLE)
            .setMessage(question)
            .setCancelable(false)
            .setPositiveButton("Play anyway", (d, i) -> nativeDiscAnswer(true))
            .setNegativeButton("Choose another", (d, i) -> nativeDiscAnswer(false))
            .show());
    }

    // Without an app to open it, the link is shown in a toast.
    public void openLink(String url) {
        // Any failure other than a missing app is not caught here.
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
            } catch (android.content.ActivityNotFoundException e) {
                android.widget.Toast.makeText(this, url,
                    android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---- Updates --------------------------------------------------------------------
    //
    // The game hands over the path of an APK, installed through a PackageInstaller session
    // once the app has Android's leave to install apps.

    private static final int INSTALL_SHOWN = 0;
    private static final int INSTALL_CANCELLED = 1;
    private static final int INSTALL_FAILED = 2;
    private static final int INSTALL_DENIED = 3;
    private static final int INSTALL_DONE = 4;

    /**
     * Reports an update outcome with one of the INSTALL_ codes; detail carries text only for
     * failures and is null otherwise.
     */
    static native void nativeInstall(int outcome, String detail);

    /**
     * Path of the update waiting while the user is in the install-permission settings.
     */
    private String installWaiting;
    /**
     * Set when those settings are opened, so the next onResume knows to check the permission
     * again.
     */
    private boolean installAsked;

    /**
     * With permission already granted the install starts right away; otherwise the user is asked
     * first.
     */
    public void installUpdate(String path) {
        runOnUiThread(() -> {
            if (getPackageManager().canRequestPackageInstalls()) install(path);
            else askInstallLeave(path);
        });
    }

    private void askInstallLeave(String path) {
        installWaiting = path;
        new AlertDialog.Builder(this)
            .setTitle(TITLE)
            .setMessage("To install its update, EQOA needs Android's leave to install "
                + "apps. This is asked once: on the next screen turn on \"Allow from "
                + "this source\", then come back to the game.")
            .setCancelable(false)
            .setPositiveButton("Open settings", (d, i) -> {
                try {
                    // Set before the settings are opened, so the resume that follows will check;
                    // it is reset if the settings cannot be opened.
                    installAsked = true;
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    installAsked = false;
                    installWaiting = null;
                    installFailed("Android's setting cannot be opened (" + e.getMessage() + ").");
                }
            })
            .setNegativeButton("Not now", (d, i) -> {
                // Declining drops the waiting path, so a later resume installs nothing.
                installWaiting = null;
                nativeInstall(INSTALL_DENIED, null);
                toast("The update is not installed: the game offers it again later.");
            })
            .show();
    }

    // On return from the install-permission settings, installs the waiting update if leave was given.
    private void backFromInstallSettings() {
        // Both fields are cleared before anything else, so a single trip to the settings is
        // handled once.
        if (!installAsked) return;
        installAsked = false;
        String waiting = installWaiting;
        installWaiting = null;
        if (waiting == null) return;
        // The permission is checked again, since the user may have returned without granting it.
        if (getPackageManager().canRequestPackageInstalls()) install(waiting);
        else {
            nativeInstall(INSTALL_DENIED, null);
            toast("EQOA may not install apps, so the update is not installed: the game offers it again later.");
        }
    }

    private void install(String path) {
        // The copy runs off the UI thread.
        new Thread(() -> {
            try {
                PackageInstaller installer = getPackageManager()
                    .getPackageInstaller();
                // Sessions left behind by earlier tries are abandoned first.
                for (PackageInstaller.SessionInfo old
                        : installer.getMySessions()) {
                    // Sessions this app left open from earlier attempts are abandoned first; any
                    // failure to abandon one is ignored.
                    try { installer.abandonSession(old.getSessionId()); } catch (Exception ignored) {}
                }
                PackageInstaller.SessionParams params
                    = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                File apk = new File(path);
                // The session is told the file's size up front and written with the same length.
                params.setSize(apk.length());
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (java.io.InputStream in = new java.io.FileInputStream(apk);
                         java.io.OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                        byte[] buf = new byte[256 * 1024];
                        // Copies in 256 KiB chunks until read returns -1 at end of file.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        // fsync makes sure the written bytes are stored before the stream closes
                        // and the session commits.
                        session.fsync(out);
                    }
                    // From API 31 a pending intent must state its mutability, and it must be
                    // mutable here so the installer can add its status extras.
                    int mutable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        ? android.app.PendingIntent.FLAG_MUTABLE : 0;
                    android.content.IntentSender result = android.app.PendingIntent
                        .getBroadcast(this, id,
                            new Intent(INSTALL_STATUS).setPackage(getPackageName()),
                            mutable | android.app.PendingIntent.FLAG_UPDATE_CURRENT)
                        .getIntentSender();
                    // The install result arrives later as a broadcast to the receiver registered
                    // in watchInstalls.
                    session.commit(result);
                }
            } catch (Exception e) {
                // Failures are reported on the UI thread because installFailed shows a dialog.
                runOnUiThread(() -> installFailed(e.toString()));
            }
        }, "install").start();
    }

    /**
     * The action string matched by the receiver's filter and set on the pending intent.
     */
    private static final String INSTALL_STATUS = "io.github.sample.eqoa.INSTALL_STATUS";

    private void watchInstalls() {
        BroadcastReceiver result = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no status counts as a failure and falls through to the default
                // branch.
                switch (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE)) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm == null) {
                            installFailed("Android's installer gave no screen "
                                + "to confirm it on.");
                            return;
                        }
                        try {
                            startActivity(confirm);
                            // INSTALL_SHOWN is reported only after the confirmation screen
                            // actually starts.
                            nativeInstall(INSTALL_SHOWN, null);
                        } catch (Exception e) {
                            installFailed(e.toString());
                        }
                        break;
                    }
                    case PackageInstaller.STATUS_SUCCESS:
                        nativeInstall(INSTALL_DONE, null);
                        break;
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                        nativeInstall(INSTALL_CANCELLED, null);
                        toast("The update is not installed: the game offers it again later.");
                        break;
                    default:
                        // Every other status ends here with the installer's message, which may be
                        // null; the dialog then shows no detail.
                        installFailed(intent.getStringExtra(
                            PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
            }
        };
        IntentFilter filter = new IntentFilter(INSTALL_STATUS);
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(result, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(result, filter);
    }

    private void installFailed(String detail) {
        // The native side is told before the dialog appears. This dialog, unlike the others, can
        // be dismissed without pressing OK.
        nativeInstall(INSTALL_FAILED, detail);
        new AlertDialog.Builder(this)
            .setTitle(TITLE)
            .setMessage("The update could not be installed"
                + (detail != null ? " (" + detail + ")" : "")
                + ". The game offers it again later; the newest APK is also on "
                + "the project's release page.")
            .setPositiveButton("OK", null)
            .show();
    }

    private void toast(String text) {
        android.widget.Toast.makeText(this, text,
            android.widget.Toast.LENGTH_LONG).show();
    }

    // From native code: the game quit, and the activity leaves its task list with it.
    public void exitGame() {
        // Finishing the task leads to onDestroy, which ends the process.
        runOnUiThread(this::finishAndRemoveTask);
    }

    // Keys left to Android: volume, camera, headset hook, search, mute and assist.
    private static boolean systems(int code) {
        // Checked both in dispatchKeyEvent and in TextSink before the IME, so these keys never
        // reach the game.
        return code == android.view.KeyEvent.KEYCODE_VOLUME_UP
            || code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
            || code == android.view.KeyEvent.KEYCODE_CAMERA
            || code == android.view.KeyEvent.KEYCODE_HEADSETHOOK
            || code == android.view.KeyEvent.KEYCODE_SEARCH
            || code == android.view.KeyEvent.KEYCODE_VOLUME_MUTE
            || code == android.view.KeyEvent.KEYCODE_ASSIST;
    }

    /**
     * Called from key() for hardware keys and from Typed for IME keys; soft tells the two sources
     * apart.
     */
    static native void nativeKey(int code, int unicode, boolean down, int repeat, boolean soft);

    static native void nativeDisc(String path);
    /**
     * The game deletes back characters and then inserts add; whole-word key events send back as 0.
     */
    static native void nativeText(int back, String add);
    /**
     * Phase is 0 down, 1 move, 2 up or 3 cancel; x and y are the pointer's coordinates within the
     * view receiving the event.
     */
    static native void nativeTouch(int phase, int pointer, float x, float y);
    static native void nativeKeyboard(int bottom);
    static native void nativePaused(boolean paused);
    static native void nativePadKey(int device, String name, int code, boolean down);
    static native void nativePadAxes(int device, String name, float lx, float ly,
        float rx, float ry, float hx, float hy, float lt, float rt);
    static native void nativePadGone(int device);
    static native void nativeDiscAnswer(boolean use);
}

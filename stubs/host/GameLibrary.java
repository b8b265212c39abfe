// Stand-in for the game's native library eqoa_android, a whole game and renderer that is not part
// of this project. It records, in order, every call EqoaActivity makes into it, with its
// arguments, and the environment the game found when it was loaded.
package host;

import android.system.Os;
import io.github.jaldezo.eqoa.EqoaActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EqoaActivity.class)
public class GameLibrary extends NativeActivityShadow {
    public static final List<String> calls = new ArrayList<>();
    public static final Map<String, String> environment = new TreeMap<>();

    static void load(String library) {
        // Only names set through ProcessEnvironment are captured, not the whole process
        // environment a loaded library can read.
        for (String name : ProcessEnvironment.names()) environment.put(name, Os.getenv(name));
        record("load", library);
    }

    private static void record(String method, Object... args) {
        calls.add(method + Arrays.toString(args));
    }

    public static void reset() {
        calls.clear();
        environment.clear();
    }

    @Implementation
    protected static void nativeInstall(int outcome, String detail) {
        record("nativeInstall", outcome, detail);
    }

    @Implementation
    protected static void nativeKey(int code, int unicode, boolean down, int repeat, boolean soft) {
        record("nativeKey", code, unicode, down, repeat, soft);
    }

    @Implementation
    protected static void nativeDisc(String path) {
        record("nativeDisc", path);
    }

    @Implementation
    protected static void nativeText(int back, String add) {
        record("nativeText", back, add);
    }

    @Implementation
    protected static void nativeTouch(int phase, int pointer, float x, float y) {
        record("nativeTouch", phase, pointer, x, y);
    }

    @Implementation
    protected static void nativeKeyboard(int bottom) {
        record("nativeKeyboard", bottom);
    }

    @Implementation
    protected static void nativePaused(boolean paused) {
        record("nativePaused", paused);
    }

    @Implementation
    protected static void nativePadKey(int device, String name, int code, boolean down) {
        record("nativePadKey", device, name, code, down);
    }

    @Implementation
    protected static void nativePadAxes(int device, String name, float lx, float ly,
            float rx, float ry, float hx, float hy, float lt, float rt) {
        record("nativePadAxes", device, name, lx, ly, rx, ry, hx, hy, lt, rt);
    }

    @Implementation
    protected static void nativePadGone(int device) {
        record("nativePadGone", device);
    }

    @Implementation
    protected static void nativeDiscAnswer(boolean use) {
        record("nativeDiscAnswer", use);
    }
}

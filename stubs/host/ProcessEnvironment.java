// Stand-in for the process environment behind android.system.Os: Robolectric's libcore.io.Linux
// drops setenv and answers null to getenv. Variables set here are kept for getenv, over the JVM's.
package host;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ProcessEnvironment extends ShadowLinux {
    private static final Map<String, String> set = new TreeMap<>();

    static Set<String> names() {
        return set.keySet();
    }

    public static void reset() {
        set.clear();
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        // Any name is kept, while Android's setenv rejects an empty name or one containing '='.
        if (overwrite || getenv(name) == null) set.put(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return set.containsKey(name) ? set.get(name) : System.getenv(name);
    }
}

// Stand-in for the native half of android.app.NativeActivity, which Robolectric cannot run: its
// onCreate casts the class loader to dalvik's BaseDexClassLoader and loads the game's native code.
// This does the Java part of it and tells the game stand-in which library Android would load.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeActivityShadow extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle state) throws PackageManager.NameNotFoundException {
        // NativeActivity's onCreate also takes the window's surface and sets its own content view;
        // this only takes the input queue.
        activity.getWindow().takeInputQueue(activity);
        Bundle meta = activity.getPackageManager().getActivityInfo(
            activity.getIntent().getComponent(), PackageManager.GET_META_DATA).metaData;
        GameLibrary.load(meta != null ? meta.getString(NativeActivity.META_DATA_LIB_NAME, "main") : "main");
        reflector(ActivityReflector.class, activity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}

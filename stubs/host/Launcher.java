// The start: does what the phone's launcher does, under Robolectric as the host. It takes the
// launch intent for the package from the manifest, starts the activity with it (create, start,
// resume), and prints the game's environment and what the game stand-in received.
// Run: mvn test -Dtest=Launcher
package host;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
            launch).setup();
        System.out.println("Launched " + launch.getComponent().flattenToShortString());
        System.out.println("The game's environment:");
        GameLibrary.environment.forEach((name, value) -> System.out.println("  " + name + "=" + value));
        System.out.println("The game received:");
        GameLibrary.calls.forEach(call -> System.out.println("  " + call));
    }
}

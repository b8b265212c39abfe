package io.github.jaldezo.eqoa;

import android.content.Intent;
import host.GameLibrary;
import host.ProcessEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Starts EqoaActivity as the launcher does, with a fresh process environment and game stand-in.
final class Game {
    static EqoaActivity launch(android.os.Bundle extras) {
        GameLibrary.reset();
        ProcessEnvironment.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) launch.putExtras(extras);
        return Robolectric.buildActivity(EqoaActivity.class, launch).setup().get();
    }
}

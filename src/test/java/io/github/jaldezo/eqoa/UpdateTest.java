/*
 * Checks installUpdate, which copies the APK off the UI thread into Android's package installer
 * and reports each step to the game through nativeInstall. The codes seen here are 0 once the copy
 * is committed, 4 on success, 1 when the user aborts, 2 with a detail on failure, and 3 while
 * installing unknown apps is not allowed. leave sets that permission, answer plays the installer's
 * status broadcast and copied waits for the copy, so the order in each test is set permission,
 * install, then answer.
 */
package io.github.jaldezo.eqoa;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static io.github.jaldezo.eqoa.Game.calls;
import static io.github.jaldezo.eqoa.Game.dialog;
import static io.github.jaldezo.eqoa.Game.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import host.SystemInstaller;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final ActivityController<EqoaActivity> controller = Game.launch(null);
    private final EqoaActivity activity = controller.get();
    /**
     * Four bytes that the committed update must equal.
     */
    private final byte[] apk = {'P', 'K', 3, 4};

    private void leave(boolean given) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(given);
    }

    private void install() throws Exception {
        File update = File.createTempFile("update", ".apk");
        Files.write(update.toPath(), apk);
        activity.installUpdate(update.getPath());
        copied();
    }

    // Waits for the copy that runs off the UI thread, then for what it hands back.
    private static void copied() throws InterruptedException {
        // getAllStackTraces lists only live threads, so a copy that has already ended is not
        // waited for; idling then runs what the copy posted to the main thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("install")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What Android's installer answers once the user has chosen.
    private void answer(int status, String message) {
        // Addressed to the app's own package, carrying the status and message the activity turns
        // into a nativeInstall code.
        activity.sendBroadcast(new Intent("io.github.sample.eqoa.INSTALL_STATUS")
            .setPackage(activity.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
    }

    @Test
    public void anUpdateIsInstalledWithLeave() throws Exception {
        leave(true);
        assertEquals(List.of("nativeInstall[0, null]"), calls(this::install));
        assertArrayEquals(apk, SystemInstaller.committed);
        assertEquals(SystemInstaller.CONFIRM, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of("nativeInstall[4, null]"),
            calls(() -> answer(PackageInstaller.STATUS_SUCCESS, null)));
        assertEquals(List.of("nativeInstall[1, null]"),
            calls(() -> answer(PackageInstaller.STATUS_FAILURE_ABORTED, null)));
        // An abort is told as 1 with a toast, and a failure as 2 with the installer's message and
        // a dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The update is not installed"));
        assertEquals(List.of("nativeInstall[2, INSTALL_FAILED_INVALID_APK]"),
            calls(() -> answer(PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_FAILED_INVALID_APK")));
        assertTrue(dialog().startsWith("The update could not be installed (INSTALL_FAILED_INVALID_APK)."));
        // An APK that can't be read fails in the copy, and the game hears why.
        assertEquals(List.of("nativeInstall[2, java.io.FileNotFoundException: /gone.apk (No such file or directory)]"),
            calls(() -> { activity.installUpdate("/gone.apk"); copied(); }));
        assertTrue(dialog().startsWith("The update could not be installed (java.io.FileNotFoundException"));
    }

    @Test
    public void withoutLeaveAndroidsSettingIsOffered() throws Exception {
        leave(false);
        install();
        // Without the permission a dialog asks first, and declining tells the game 3.
        assertTrue(dialog().startsWith("To install its update"));
        assertEquals(List.of("nativeInstall[3, null]"), calls(() -> press(BUTTON_NEGATIVE)));

        install();
        press(BUTTON_POSITIVE);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        // The setting opens for this package only, as package: followed by its name.
        assertEquals("package:io.github.jaldezo.eqoa", setting.getDataString());
        // The answer waits for the return from settings: on resume, with the permission still
        // refused, the game hears 3 and a toast explains.
        assertEquals(List.of("nativePaused[true]", "nativePaused[false]", "nativeInstall[3, null]"),
            calls(() -> controller.pause().resume()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("EQOA may not install apps"));

        install();
        press(BUTTON_POSITIVE);
        // Permission given while in settings lets the resume carry on with the install, so the
        // copy runs and commits as with leave.
        leave(true);
        assertEquals(List.of("nativePaused[true]", "nativePaused[false]", "nativeInstall[0, null]"),
            calls(() -> { controller.pause().resume(); copied(); }));
        assertArrayEquals(apk, SystemInstaller.committed);
    }
}

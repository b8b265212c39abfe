// Stand-in for Android's installer behind PackageInstaller.Session. It keeps what the app writes,
// and answers a commit as a phone does for an app's own install: STATUS_PENDING_USER_ACTION, with
// the confirm screen's intent in EXTRA_INTENT. The final status follows the user's choice there.
package host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {
    public static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
    public static byte[] committed;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Unlike Android, which keeps a separate entry per name and honours offset and length, this
     * stub ignores all three, so every stream appends to one shared buffer.
     */
    @Implementation
    protected OutputStream openWrite(String name, long offset, long length) {
        return written;
    }

    @Implementation
    protected void commit(IntentSender result) {
        committed = written.toByteArray();
        Intent status = new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM));
        try {
            result.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: it hands over the real
// descriptor number and keeps the file open for the rest of the process, as Android does.
package host;

import android.os.ParcelFileDescriptor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class DetachedDescriptor extends ShadowParcelFileDescriptor {
    // Held so that the descriptor is never closed by the garbage collector.
    private static final List<DetachedDescriptor> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        // Android throws if already closed and marks it closed; this doesn't.
        detached.add(this);
        return getFd();
    }
}

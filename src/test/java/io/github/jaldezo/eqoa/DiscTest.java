/*
 * Checks the disc flow of EqoaActivity: the prompt for a disc image, the document picker it opens,
 * what the game is told, keeping the choice for the next launch, and confirming a doubtful image.
 * choose presses the prompt's positive button, answers the picker and returns the calls
 * GameLibrary recorded meanwhile. read turns a recorded call back into the bytes behind its
 * /proc/self/fd path, so the tests check that the game got an open descriptor of the file and not
 * the file's own path.
 */
package io.github.jaldezo.eqoa;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static io.github.jaldezo.eqoa.Game.calls;
import static io.github.jaldezo.eqoa.Game.dialog;
import static io.github.jaldezo.eqoa.Game.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import host.GameLibrary;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DiscTest {
    /**
     * JUnit builds a new DiscTest for every test, so each test starts from its own launch with
     * empty recordings.
     */
    private final EqoaActivity activity = Game.launch(null).get();
    private final byte[] image = {'E', 'Q', 'O', 'A'};

    // Chooses in the system picker that the disc dialog's Choose opens; null cancels.
    private List<String> choose(Uri uri) throws Exception {
        press(BUTTON_POSITIVE);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A null uri is answered as RESULT_CANCELED and any other as RESULT_OK with the uri as
        // data; calls also idles the main looper, so calls the result posts are included.
        return calls(() -> shadowOf(activity).receiveResult(picker.intent,
            uri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().setData(uri)));
    }

    private static byte[] read(String call) throws Exception {
        // The greedy pattern keeps only the descriptor path, so nativeDisc[/proc/self/fd/42]
        // becomes /proc/self/fd/42, which on Linux reads the file that descriptor still holds
        // open.
        return Files.readAllBytes(Paths.get(call.replaceAll(".*(/proc/self/fd/\\d+).*", "$1")));
    }

    @Test
    public void aChosenDiscImageReachesTheGame() throws Exception {
        File disc = File.createTempFile("disc", ".iso");
        Files.write(disc.toPath(), image);
        activity.pickDisc(null);
        assertTrue(dialog().startsWith("Choose your"));
        assertEquals(List.of(), choose(null));
        assertTrue(dialog().startsWith("Choose your"));

        Uri gone = Uri.fromFile(new File(disc.getPath() + ".gone"));
        assertEquals(List.of(), choose(gone));
        // With no display name from the content resolver, the error names the uri's path.
        assertTrue(dialog(), dialog().startsWith("The file chosen cannot be opened (" + gone.getPath()));
        // This cursor answers every column with disc.iso, which gives the uri a display name; the
        // next error then uses that name instead of the path.
        shadowOf(activity.getContentResolver()).setCursor(gone, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "disc.iso"; }
            public void close() {}
        });
        choose(gone);
        assertTrue(dialog(), dialog().startsWith("disc.iso cannot be opened ("));

        // A readable file reaches the game as a /proc/self/fd path whose content is the image, not
        // as the file's own path.
        List<String> chosen = choose(Uri.fromFile(disc));
        assertTrue(chosen.get(0), chosen.get(0).startsWith("nativeDisc[/proc/self/fd/"));
        assertArrayEquals(image, read(chosen.get(0)));

        activity.pickDisc("Not a disc.");
        assertTrue(dialog().startsWith("Not a disc.\n\nChoose your"));
        // Declining tells the game there is no disc, as nativeDisc with null.
        assertEquals(List.of("nativeDisc[null]"), calls(() -> press(BUTTON_NEGATIVE)));
    }

    @Test
    public void aKeptDiscOpensAtTheNextLaunch() throws Exception {
        File disc = File.createTempFile("disc", ".iso");
        Files.write(disc.toPath(), image);
        activity.keepDisc();
        assertFalse(activity.getSharedPreferences("eqoa", 0).contains("disc"));
        activity.pickDisc(null);
        choose(Uri.fromFile(disc));
        activity.keepDisc();

        // Relaunching clears the recordings but not the shared preferences, so the kept disc comes
        // back as EQOA_ISO, again as a readable descriptor path.
        Game.launch(null);
        assertArrayEquals(image, read(GameLibrary.environment.get("EQOA_ISO")));

        // Once the kept file is gone, the next launch sets no EQOA_ISO and the disc prompt says
        // why.
        disc.delete();
        EqoaActivity next = Game.launch(null).get();
        assertEquals(null, GameLibrary.environment.get("EQOA_ISO"));
        next.pickDisc(null);
        assertTrue(dialog(), dialog().startsWith("The disc image chosen last time cannot be used ("));
    }

    @Test
    public void aDoubtfulDiscIsConfirmed() throws Exception {
        activity.confirmDisc("This image looks odd.");
        assertEquals("This image looks odd.", dialog());
        assertEquals(List.of("nativeDiscAnswer[true]"), calls(() -> press(BUTTON_POSITIVE)));
        activity.confirmDisc("This image looks odd.");
        assertEquals(List.of("nativeDiscAnswer[false]"), calls(() -> press(BUTTON_NEGATIVE)));
    }
}

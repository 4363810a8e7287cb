/*
 * Runs backup, restore from a picked file and restore of the kept copy one after another on a
 * single started app. Each step relies on the files the one before left: the export in files/Exp,
 * the copy in files/Imp/asiamapdb_backup and the database asiamapdb itself. Menu steps go through
 * drawer, and dialogs go through answer, which checks a title and presses a button. mapsShown
 * reads the maps list the app shows after a restore.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import util.BitmapLoader;

/**
 * Backup to an export file that is offered for sharing, restore from a picked file after
 * keeping a backup copy, putting that copy back, and the missing-copy message; the maps list then
 * shows the data of the database in place.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBackupJobTest {

    @Test
    public void backupRestoreFromFileAndRestoreBackup() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startApp().get();
        TMApplication app = (TMApplication) main.getApplication();
        AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment, 20000);
        // The database file is read as raw bytes throughout, so each check compares whole files,
        // and the export must match the live database byte for byte.
        File db = app.getDatabasePath("asiamapdb");

        // Backup (52): the database copied to Exp/ and offered to share.
        drawer(main, ViewIds.NAV_BACKUP);
        answer("Backup", DialogInterface.BUTTON_POSITIVE);
        File[] exports = new File(app.getFilesDir(), "Exp").listFiles();
        assertEquals(1, exports.length);
        assertTrue(exports[0].getName().matches("db_export_.*\\.db"));
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(exports[0].toPath()));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the share intent, and the shared file goes out as a content URI under
        // the app's own file provider authority.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        Uri shared = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("eu.valriza.game.asiamap.fileprovider", shared.getAuthority());
        answer("Export OK", DialogInterface.BUTTON_POSITIVE);

        // A map made after the backup; the saved file then replaces the database (53).
        BitmapLoader.createRegion(app, "Borneo");
        // This snapshot is taken after Borneo was added, so it is what the restore must keep aside
        // as its copy.
        byte[] withBorneo = Files.readAllBytes(db.toPath());
        drawer(main, ViewIds.NAV_RESTORE_FILE);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked result points at the export made before Borneo existed. After the restore
        // only Asia is listed, and the replaced database, Borneo included, sits in
        // Imp/asiamapdb_backup.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exports[0])));
        answer("Restore", DialogInterface.BUTTON_POSITIVE);
        answer("Import OK", DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(withBorneo, Files.readAllBytes(new File(app.getFilesDir(), "Imp/asiamapdb_backup").toPath()));
        assertEquals(List.of("Asia"), mapsShown(main));

        // Restore backup (54) puts the kept copy back.
        drawer(main, ViewIds.NAV_RESTORE);
        // Putting the copy back restores the database that had Borneo, so both maps are listed
        // again.
        answer("Restore backup", DialogInterface.BUTTON_POSITIVE);
        answer("Import OK", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Asia", "Borneo"), mapsShown(main));

        // A picked file whose reading fails midway leaves the database as it is.
        byte[] live = Files.readAllBytes(db.toPath());
        Uri broken = Uri.parse("content://picker/broken.db");
        // The stream yields the first 4096 bytes of the live database and then throws, so the
        // restore fails partway through reading.
        shadowOf(main.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
                new ByteArrayInputStream(live, 0, 4096), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read failed");
                    }
                }));
        drawer(main, ViewIds.NAV_RESTORE_FILE);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(broken));
        answer("Restore", DialogInterface.BUTTON_POSITIVE);
        // The read failure is reported with the text "File not found.", the same as for the
        // missing copy below.
        assertEquals("File not found.", shadowOf(latestDialog()).getMessage().toString());
        assertArrayEquals(live, Files.readAllBytes(db.toPath()));
        latestDialog().dismiss();

        // Without the copy it says the file is missing.
        new File(app.getFilesDir(), "Imp/asiamapdb_backup").delete();
        drawer(main, ViewIds.NAV_RESTORE);
        answer("Restore backup", DialogInterface.BUTTON_POSITIVE);
        assertEquals("File not found.", shadowOf(latestDialog()).getMessage().toString());

        // The picked database file is not handed to a new country's editor as its image.
        main.handler.obtainMessage(23).sendToTarget();
        AppDriver.idleFor(100);
        // Message 23, sent to the activity's handler above, must have opened a MapEditFragment, or
        // the cast fails. Its imageUri has to stay null even though a picked file result was
        // handled earlier.
        assertNull(((MapEditFragment) AppDriver.currentFragment(main)).imageUri);
    }

    private static void drawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(ViewIds.NAV_VIEW);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        AppDriver.idleFor(100);
    }

    private static AlertDialog latestDialog() {
        // Waits up to 2 seconds for the newest dialog to show, so a dialog opened by work still
        // queued on the looper is found.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 2000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Checks the title of the open dialog and presses a button. */
    private static void answer(String title, int button) {
        AlertDialog dialog = latestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // The short idle lets the button's click handler, and what it posts, run before the next
        // check.
        AppDriver.idleFor(100);
    }

    private static List<String> mapsShown(MainActivity main) {
        // The view must exist too, since the fragment can be current before its view is created.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof MapFragment
                && AppDriver.currentFragment(main).getView() != null, 5000));
        ListView list = AppDriver.currentFragment(main).getView().findViewById(ViewIds.maps_list_view);
        // Waits up to 2 seconds until each adapter row has a child view; only rows with a child
        // view are read below.
        AppDriver.idleUntil(() -> list.getChildCount() == list.getCount(), 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first shown text of each row is taken as that map's title.
            titles.add(AppDriver.visibleTexts(list.getChildAt(i)).get(0));
        }
        return titles;
    }
}

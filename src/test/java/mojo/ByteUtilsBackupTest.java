/*
 * Runs ByteUtils' backup, restore and pruning against a Robolectric activity's files directory and
 * a backup root on shadowed external storage. The setup makes storage read as mounted and the
 * write permission as granted. The first test follows one stamp directory through a backup, a
 * newer save, a refused and an accepted restore, and the restore directory's priority. The second
 * checks which stamp directories pruning keeps, both when called directly and through the
 * background cleanup.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsBackupTest {
    private GameActivity activity;
    private File files;
    private File root;

    @Before
    public void mountStorageAndGrantWrite() {
        activity = Robolectric.buildActivity(GameActivity.class).get();
        // Platform.activity is static, so each test's fresh activity replaces the one a previous
        // test left there.
        Platform.activity = activity;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        // indexOf gives -1 unless the manifest requests this permission, and the next line would
        // then throw.
        int i = Arrays.asList(info.requestedPermissions).indexOf("android.permission.WRITE_EXTERNAL_STORAGE");
        info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        files = activity.getFilesDir();
        // This is the backup root the assertions look in: a directory named after the package plus
        // .backup under external storage.
        root = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + activity.getPackageName() + ".backup");
    }

    private static void put(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String get(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Returns null for a missing file, so assertEquals(null, ...) can check that a file was
        // not restored.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static String[] sorted(File dir) {
        String[] names = dir.list();
        // File.list order is not fixed, so names are sorted before the arrays are compared.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void backupCopiesSaveFilesAndRestoreFillsOnlyAnEmptyFilesDir() throws Exception {
        put(files, "0", "save");
        put(files, "3", "tracker");
        put(files, "settings", "prefs");
        put(files, "cache.bin", "skip");
        // With a stamp already present, the filter below must find exactly one new directory, so
        // backup creates a fresh stamp rather than writing into the old one.
        put(new File(root, "202001010000"), "0", "old");  // an older stamp
        ByteUtils.backupAppFiles(activity);
        File[] dirs = root.listFiles((d, n) -> !n.equals("202001010000"));
        assertEquals(1, dirs.length);
        File stamp = dirs[0];
        // settings is copied but cache.bin is not, so backup does not copy every file in the
        // directory.
        assertArrayEquals(new String[] {"0", "3", "settings"}, sorted(stamp));
        assertEquals("save", get(stamp, "0"));

        // A newer save replaces the copy in the same stamp directory.
        put(files, "0", "save2");
        // Pushing the mtime 5 s past the copy's makes the save clearly newer, even where the
        // filesystem keeps coarse timestamps.
        new File(files, "0").setLastModified(new File(stamp, "0").lastModified() + 5000);
        ByteUtils.backupAppFiles(activity);
        assertEquals("save2", get(stamp, "0"));

        // Only an empty files dir is restored into: from the newest stamp, save files only.
        new File(files, "3").delete();
        ByteUtils.restoreAppFiles(activity);
        // files still held 0 and settings, so the restore was skipped and 3 stays missing.
        assertEquals(null, get(files, "3"));
        for (File f : files.listFiles()) f.delete();
        // notes is not a save file, so the check below shows it is not restored.
        put(stamp, "notes", "x");
        ByteUtils.restoreAppFiles(activity);
        assertArrayEquals(new String[] {"0", "3", "settings"}, sorted(files));
        assertEquals("save2", get(files, "0"));
        assertEquals("tracker", get(files, "3"));

        // A "restore" directory comes before any stamp.
        for (File f : files.listFiles()) f.delete();
        put(new File(root, "restore"), "0", "chosen");
        ByteUtils.restoreAppFiles(activity);
        // Only 0 comes back, so the restore directory is used on its own and the stamp's files are
        // not merged in.
        assertArrayEquals(new String[] {"0"}, sorted(files));
        assertEquals("chosen", get(files, "0"));
    }

    @Test
    public void pruningKeepsTheTenNewestAndAnythingFromTheLastTenDays() throws Exception {
        // 1 old + 11 recent (year 2998) stamps: of the two oldest, only the old one goes.
        put(new File(root, "200101010000"), "0", "old");
        for (int d = 10; d <= 20; d++) {
            put(new File(root, "29980101" + d + "00"), "0", "new");
        }
        put(new File(root, "restore"), "0", "r");
        ByteUtils.pruneOldBackups(activity);
        assertFalse(new File(root, "200101010000").exists());
        // The eleven recent stamps and the restore directory remain: 12 entries.
        assertEquals(12, root.list().length);

        // 15 entries schedule a background prune; of 15 old stamps the 10 newest stay.
        for (File f : root.listFiles()) ByteUtils.deleteRecursively(f);
        for (int d = 10; d < 25; d++) {
            // Fifteen old stamps whose names sort in the order of d, so only the
            // keep-the-newest-ten rule can save any.
            put(new File(root, "20100101" + d + "30"), "0", "old");
        }
        ByteUtils.scheduleCleanup(activity);
        // The prune runs on another thread, so this polls every 50 ms, for up to 5 s, until 10 or
        // fewer entries remain.
        for (int i = 0; i < 100 && root.list().length > 10; i++) Thread.sleep(50);
        assertArrayEquals(new String[] {"201001011530", "201001011630", "201001011730", "201001011830",
                "201001011930", "201001012030", "201001012130", "201001012230", "201001012330",
                "201001012430"}, sorted(root));
        // A kept stamp keeps its contents.
        assertTrue(new File(root, "201001012430/0").exists());
    }
}

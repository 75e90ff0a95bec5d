/*
 * Exercises StorageHelper on Robolectric's file system. It covers where folders are placed with
 * and without external storage, cache clean-up and sizes, copying files, streams and trees, and
 * moving wallpaper files. The LoadedImgHelper database and media-scan broadcasts are observed as
 * side effects. Files are written and read as UTF-8 text, so every copy is checked by its content.
 * Results are read straight from disk, from the database file opened read-only, and from the
 * broadcasts Robolectric recorded on the application.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.StorageHelper;
import ru.pelvaFen.sd.SimpleFile;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    /**
     * One day in milliseconds, 86,400,000. The 1000L makes the arithmetic long, matching what
     * File.setLastModified takes.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates the folder chain first, so callers can name nested folders that do not exist yet.
     */
    private File file(File dir, String name, String content) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Opens the database file directly and sorts by name, so assertions compare ordered lists.
     */
    private List<String> loadedNames() {
        List<String> names = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(LoadedImgHelper.DB_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT name FROM " + LoadedImgHelper.TABLE + " ORDER BY name", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    /**
     * Paths of every scan request the application has broadcast so far. This is how the tests see
     * which files were handed to the media scanner.
     */
    private List<String> scanned() {
        List<String> paths = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) paths.add(intent.getData().getPath());
        }
        return paths;
    }

    /**
     * The cast to SimpleFile gives a plain File for reading results from disk.
     */
    private File downloaded() {
        return ((SimpleFile) PathHelper.getDownloadedFolder(context)).getCurrentDir();
    }

    @Test
    public void folders() {
        // With storage removed, the folder goes under the app's internal files dir, still with a
        // .nomedia marker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File inner = StorageHelper.getStorageDir("Fon", context);
        assertEquals(new File(context.getFilesDir(), "Fon"), inner);
        assertTrue(new File(inner, ".nomedia").exists());
        assertFalse(StorageHelper.isSDCardMounted());

        // After mounting, the same name resolves under external storage, so the storage state is
        // read on each call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageHelper.isSDCardMounted());
        File root = StorageHelper.getStorageDir("Fon", context);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Fon"), root);
        assertTrue(new File(root, ".nomedia").exists());
        File temp = StorageHelper.getTempDir(context, "Fon");
        assertEquals(new File(root, "temp"), temp);
        assertTrue(temp.isDirectory());
        // getTempFile creates a real empty file, not only a path.
        assertTrue(StorageHelper.getTempFile(context, "Fon", "a.tmp").isFile());
        assertTrue(new File(temp, "a.tmp").exists());
        assertEquals(new File(temp, "thumbs"), StorageHelper.getTempSubdir(context, "Fon", "thumbs"));
        assertTrue(new File(temp, "thumbs").isDirectory());
        // Even this folder gets a .nomedia marker.
        File saved = StorageHelper.getDirForWritable(context, "Fon", "saved", false);
        assertEquals(new File(root, "saved"), saved);
        assertTrue(new File(saved, ".nomedia").exists());
    }

    @Test
    public void cleanUp() throws IOException {
        File dir = new File(context.getCacheDir(), "cache");
        File old = file(new File(dir, "old"), "a.jpg", "old");
        // Backdated two days against a one-day limit, so the file is deleted, and so is its folder
        // once empty. The young file of 6 bytes ("young!" in UTF-8) stays, so dirSize is 6.
        old.setLastModified(System.currentTimeMillis() - 2 * DAY);
        File young = file(dir, "b.jpg", "young!");
        StorageHelper.clearCache(dir, DAY);
        assertFalse(old.exists());
        assertFalse(old.getParentFile().exists());
        assertTrue(young.exists());
        assertEquals(6, StorageHelper.dirSize(dir));
        // A missing folder counts as 0 rather than failing.
        assertEquals(0, StorageHelper.dirSize(new File(dir, "missing")));

        StorageHelper.delete(dir);
        assertFalse(dir.exists());
        // Deleting a path that is already gone throws FileNotFoundException instead of passing
        // silently.
        try {
            StorageHelper.delete(dir);
            fail("a missing file is reported");
        } catch (FileNotFoundException expected) {
        }
        // Free space is exactly what File.getFreeSpace reports for the internal and external files
        // dirs.
        assertEquals(context.getFilesDir().getFreeSpace(), StorageHelper.getFreeMemoryInternal(context));
        assertEquals(context.getExternalFilesDir(null).getFreeSpace(), StorageHelper.getFreeMemoryExternal(context));
    }

    @Test
    public void copies() throws IOException {
        File dir = context.getCacheDir();
        File src = file(dir, "src.jpg", "picture");
        File out = new File(dir, "a/b/out.jpg");
        // The missing parent folders a/b are created. A missing source gives false rather than an
        // exception, in both the File and DocumentFile versions.
        assertTrue(StorageHelper.copyFile(src, out));
        assertEquals("picture", read(out));
        assertFalse(StorageHelper.copyFile(new File(dir, "missing.jpg"), out));
        assertFalse(StorageHelper.copyFile(DocumentFile.fromFile(new File(dir, "missing.jpg")), DocumentFile.fromFile(out)));

        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        StorageHelper.copyStream(new ByteArrayInputStream(bytes), os);
        assertArrayEquals(bytes, os.toByteArray());
        // Yields 2000 bytes and then throws, so the failure comes after part of the data has been
        // copied. copyStream must pass that IOException on.
        InputStream failing = new InputStream() {
            int left = 2000;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) throw new IOException("read error");
                return 7;
            }
        };
        try {
            StorageHelper.copyStream(failing, new ByteArrayOutputStream());
            fail("a read error in the middle of a copy is reported");
        } catch (IOException expected) {
        }

        // One nested file checks that copyFolder recurses and keeps relative paths.
        File tree = new File(dir, "tree");
        file(new File(tree, "sub"), "1.jpg", "one");
        file(tree, "2.jpg", "two");
        File copy = new File(dir, "copy");
        StorageHelper.copyFolder(tree, copy);
        assertEquals("one", read(new File(copy, "sub/1.jpg")));
        assertEquals("two", read(new File(copy, "2.jpg")));
    }

    @Test
    public void movingFilesTakesOnlyWallpaperNames() throws IOException {
        File src = new File(context.getCacheDir(), "src");
        File dest = new File(context.getCacheDir(), "dest");
        // Of these five names only 123.jpg and a42.jpg are moved. ab1.jpg, 1.JPG and
        // 12345678901.jpg stay in src untouched.
        for (String name : new String[]{"123.jpg", "a42.jpg", "ab1.jpg", "1.JPG", "12345678901.jpg"}) file(src, name, name);
        StorageHelper.copyFolderWithDeleting(src, dest);
        assertEquals(Arrays.asList("123.jpg", "a42.jpg"), Arrays.asList(sorted(dest.list())));
        assertEquals("123.jpg", read(new File(dest, "123.jpg")));
        assertEquals(Arrays.asList("1.JPG", "12345678901.jpg", "ab1.jpg"), Arrays.asList(sorted(src.list())));
        // Each moved file is recorded by name in the table and sent to the scanner at its new
        // path.
        assertEquals(Arrays.asList("123.jpg", "a42.jpg"), loadedNames());
        assertTrue(scanned().contains(new File(dest, "123.jpg").getPath()));

        File docs = new File(context.getCacheDir(), "docs");
        file(docs, "77.jpg", "seventy-seven");
        file(docs, "cover.png", "cover");
        file(src, "123.jpg", "again");
        StorageHelper.copyFolderWithDeleting(DocumentFile.fromFile(docs), DocumentFile.fromFile(downloaded()));
        // 123.jpg is moved a second time yet appears only once in the table, so a repeated name
        // adds no row. cover.png stays behind in docs.
        StorageHelper.copyFolderWithDeleting(DocumentFile.fromFile(src), DocumentFile.fromFile(downloaded()));
        assertEquals("seventy-seven", read(new File(downloaded(), "77.jpg")));
        assertEquals("again", read(new File(downloaded(), "123.jpg")));
        assertEquals(Arrays.asList("cover.png"), Arrays.asList(docs.list()));
        assertEquals(Arrays.asList("123.jpg", "77.jpg", "a42.jpg"), loadedNames());
        // The DocumentFile version sends the scan for the source path, whereas the File version
        // used the destination.
        assertTrue(scanned().contains(new File(docs, "77.jpg").getPath()));
    }

    @Test
    public void aFailedMoveKeepsItsSource() throws IOException {
        File src = new File(context.getCacheDir(), "src");
        File kept = file(src, "5.jpg", "five");
        File dest = new File(context.getCacheDir(), "dest");
        // A directory already at the target name makes the move fail, and the source file must
        // survive that in both versions.
        new File(dest, "5.jpg").mkdirs();
        StorageHelper.copyFolderWithDeleting(src, dest);
        assertEquals("five", read(kept));

        new File(downloaded(), "5.jpg").mkdirs();
        StorageHelper.copyFolderWithDeleting(DocumentFile.fromFile(src), DocumentFile.fromFile(downloaded()));
        assertEquals("five", read(kept));
    }

    @Test
    public void copyFilesToTheDownloadedFolder() throws IOException {
        File dir = new File(context.getCacheDir(), "loaded");
        File full = file(dir, "5.jpg", "five");
        // The empty 6.jpg is deleted but not copied, while 5.jpg is moved. Both sources are gone
        // afterwards, and the scan uses the source path.
        File empty = file(dir, "6.jpg", "");
        StorageHelper.copyFilesToDir(new DocumentFile[]{DocumentFile.fromFile(full), DocumentFile.fromFile(empty)},
                PathHelper.getDownloadedFolder(context));
        assertEquals("five", read(new File(downloaded(), "5.jpg")));
        assertFalse(full.exists());
        assertFalse(empty.exists());
        assertFalse(new File(downloaded(), "6.jpg").exists());
        assertTrue(scanned().contains(full.getPath()));
    }

    /**
     * Sorts in place and returns the same array, because File.list gives no guaranteed order.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}

package com.fennonia.plugin;

import static com.fennonia.BananaTextLite.OpenFile.getFilePath;
import static com.fennonia.BananaTextLite.OpenFile.plugin;
import static com.fennonia.BananaTextLite.OpenFile.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.fennonia.BananaTextLite.MainActivity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BananaTextPluginTest {

    /**
     * Each test gets a new folder that is deleted afterward, so file names like bad.md can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Another app's provider: a file "notes.md" with the given _data path, at Dropbox's "path" /Apps/notes.md. */
    public static class OtherApp extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each call to provided overwrites
         * it before registering.
         */
        static String data;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets this single row, whatever URI, projection or selection it asks for;
            // a null data leaves _data empty.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, "_data", "path"});
            cursor.addRow(new Object[]{"notes.md", data, "/Apps/notes.md"});
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String provided(String uri, String data) {
        OtherApp.data = data;
        Robolectric.setupContentProvider(OtherApp.class, Uri.parse(uri).getAuthority());
        // The provider has no openFile, so the shadow resolver supplies the "# notes" bytes for
        // this exact URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse(uri), new ByteArrayInputStream("# notes".getBytes(StandardCharsets.UTF_8)));
        // Handing the URI back lets a test pass provided(...) straight to start.
        return uri;
    }

    private static String cacheCopy(Activity activity) {
        return "success: \"file://" + new File(activity.getCacheDir(), "notes.md~").getPath() + "\"";
    }

    /**
     * Files.write truncates an existing file, and the file is returned for chaining.
     */
    private File write(File file, byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void localFileAnswersItsDecodedPath() throws Exception {
        // The space turns into %20 in Uri.fromFile, and the expected answer keeps the raw space.
        File file = write(folder.newFile("my notes.md"), "# notes".getBytes(StandardCharsets.UTF_8));
        String answer = "success: \"file://" + file.getPath() + "\"";
        assertEquals(answer, getFilePath(start(Uri.fromFile(file).toString()).get()));
        assertEquals(answer, getFilePath(start(file.getPath()).get()));
    }

    @Test
    public void startWithoutFileAnswersUndefinedPath() throws Exception {
        assertEquals("error: \"undefined l00l000l0101 path\"", getFilePath(start(null).get()));
    }

    @Test
    public void corruptedFileAnswersItsLineAndTheSdcardHint() throws Exception {
        byte[] bytes = {'o', 'k', '\n', (byte) 0xff, (byte) 0xfe, '\n'};
        File file = write(folder.newFile("bad.md"), bytes);
        assertEquals("error: \"file " + file.getPath() + " seems to be corrupted  ( L.2 ) \"",
                getFilePath(start(file.getPath()).get()));
        // The only change is the folder named sdcard, and the expected answer gains the sdcard
        // hint.
        File onCard = write(new File(folder.newFolder("sdcard"), "bad.md"), bytes);
        assertEquals("error: \"file " + onCard.getPath() + " seems to be corrupted  ( L.2 )  ,  check your sdcard !\"",
                getFilePath(start(onCard.getPath()).get()));
    }

    @Test
    public void contentFileIsCopiedToTheCacheUnlessItsDataLiesUnderStorage() throws Exception {
        // With null _data the content is copied, and the copy holds the registered "# notes".
        Activity activity = start(provided("content://com.example.docs/doc/9", null)).get();
        assertEquals(cacheCopy(activity), getFilePath(activity));
        assertEquals("# notes", new String(Files.readAllBytes(new File(activity.getCacheDir(), "notes.md~").toPath())));
        // With _data under /storage the answer is that path and no copy is expected.
        String stored = provided("content://com.example.docs/doc/10", "/storage/emulated/0/notes.md");
        assertEquals("success: \"file:///storage/emulated/0/notes.md\"", getFilePath(start(stored).get()));
    }

    @Test
    public void seafileAndDocumentUrisAnswerTheStoragePathTheyHold() throws Exception {
        // No provider is registered here, so the answer must come from the path in the URI itself.
        assertEquals("success: \"file:///storage/emulated/0/Seafile/notes.md\"", getFilePath(start(
                "content://com.seafile.seadroid2.cordovaplugin/storage/emulated/0/Seafile/notes.md").get()));
        // The document id decodes to raw:/storage/emulated/0/Download/my notes.md, and the
        // expected answer drops the raw: prefix.
        assertEquals("success: \"file:///storage/emulated/0/Download/my notes.md\"", getFilePath(start(
                "content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fmy%20notes.md").get()));
    }

    @Test
    public void dropboxFileWithoutScratchCopyAnswersTheCacheCopy() throws Exception {
        Activity activity = start(provided("content://com.dropbox.android.FileCache/filecache/1", null)).get();
        assertEquals(cacheCopy(activity), getFilePath(activity));
    }

    @Test
    public void contentFileOpenedWhileRunningAnswersItsCacheCopy() throws Exception {
        ActivityController<MainActivity> app = start(null);
        // provided runs before newIntent, so the provider exists when the new intent is handled.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(provided("content://com.example.docs/doc/9", null))));
        assertEquals(cacheCopy(app.get()), getFilePath(app.get()));
    }

    @Test
    public void fileOpenedWhileRunningReachesThePageThatAskedBefore() throws Exception {
        File bad = write(folder.newFile("bad.md"), new byte[]{(byte) 0xff, '\n'});
        File good = write(folder.newFile("good.md"), "# notes".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> app = start(bad.getPath());
        // The page asks while the bad file is open, before any later intent arrives.
        String[] page = getFilePath(app.get(), new String[1]);
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(good)));
        // The test expects the same callback to receive the file opened later, replacing the first
        // answer.
        assertEquals("success: \"file://" + good.getPath() + "\"", page[0]);
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));
        // 0xff is on the first line here, so the error names L.1.
        assertEquals("error: \"file " + bad.getPath() + " seems to be corrupted  ( L.1 ) \"", page[0]);
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // No callback context is passed, and the test expects false for an action the plugin does
        // not know.
        assertFalse(plugin(start(null).get()).execute("saveFile", "[]", null));
    }

}

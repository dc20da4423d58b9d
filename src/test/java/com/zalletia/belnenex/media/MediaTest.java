/*
 * Checks the media layer against a fixed tree of files in external storage. It covers
 * ScreenManager's roots, listings, apk search and change listener; MediaViewModel's grouping into
 * image folders, audio, video and documents; ImageSaver's copying of content URIs; and how two
 * adapters bind rows. setUp gives each file a chosen modified time so newest-first orders can be
 * checked, and results that arrive later are awaited by idling the main looper between short
 * sleeps.
 */
package com.zalletia.belnenex.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.FileListAdapter;
import com.zalletia.belnenex.media.adapter.FolderGridAdapter;
import com.zalletia.belnenex.viewmodel.MediaViewModel;
import com.zalletia.escreen.core.ScreenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Writes the relative path as the content and gives the file and its folder the same time. A
     * folder therefore ends with the time of its last written file: DCIM 3000, Pictures 2000,
     * Download 1000.
     */
    private File make(String path, long modified) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        file.setLastModified(modified);
        file.getParentFile().setLastModified(modified);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Two image folders with distinct times, an upper-case extension, one audio file, one
        // video, two documents, and an apk that must not count as a document.
        make("DCIM/a.jpg", 1000);
        make("DCIM/b.PNG", 3000);
        make("Pictures/c.gif", 2000);
        make("Music/s.mp3", 1000);
        make("Movies/v.mp4", 1000);
        make("Download/d.pdf", 1000);
        make("Download/e.docx", 2000);
        make("Download/app.apk", 1000);
    }

    @After
    public void tearDown() {
        // Lets go of the shared ScreenManager this test used before the next test runs.
        ScreenManager.getInstance(app).release();
    }

    @Test
    public void screenManagerListsRootsFoldersAndApksAndReportsChanges() {
        ScreenManager manager = ScreenManager.getInstance(app);
        assertSame(manager, ScreenManager.getInstance(app));
        List<File> roots = manager.getRootDirs();
        // The external storage root is expected as the first root directory.
        assertEquals(root, roots.get(0));
        assertTrue(manager.isRootDir(root));
        assertFalse(manager.isRootDir(new File(root, "DCIM")));

        List<File> listing = manager.listFiles(root);
        // '.#' is the parent entry placed first; FileListAdapter shows it as '..'.
        assertEquals(new File(root, ".#"), listing.get(0));
        // The folders after it come in name order.
        assertTrue(listing.indexOf(new File(root, "DCIM")) < listing.indexOf(new File(root, "Download")));
        assertTrue(listing.indexOf(new File(root, "Download")) < listing.indexOf(new File(root, "Movies")));
        assertEquals(Arrays.asList(new File(root, "Download/app.apk")), manager.listApks());

        // A MediaStore change reaches a listener registered through getInstance.
        Listener listener = new Listener(app);
        // getInstance with a ContextWrapper that is also a ScreenListener returns the same manager
        // and registers that listener.
        assertSame(manager, ScreenManager.getInstance(listener));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Idling lets main-looper work from the notification run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.changes);
        manager.release();
        // After release, a further change must not reach the listener, so the count stays 1.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.changes);
    }

    static class Listener extends ContextWrapper implements ScreenManager.ScreenListener {
        int changes;

        Listener(Application app) {
            super(app);
        }

        @Override
        public void onDataChanged() {
            changes++;
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * time so posted updates reach the LiveData. It returns null if no value ever came.
     */
    private static <T> List<T> await(LiveData<List<T>> data) throws InterruptedException {
        for (int i = 0; i < 500 && data.getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return data.getValue();
    }

    private static List<String> names(List<? extends FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getFile().getName());
        }
        return names;
    }

    @Test
    public void viewModelClassifiesMediaNewestFirst() throws Exception {
        MediaViewModel model = new MediaViewModel(app);
        model.loadFolders();
        model.loadAudios();
        model.loadVideos();
        model.loadDocuments();
        List<FolderItem> folders = await(model.getFolders());
        // Only folders that hold images appear, newest first: DCIM (3000) before Pictures (2000).
        assertEquals(Arrays.asList("DCIM", "Pictures"), names(folders));
        List<ImageItem> images = new ArrayList<>(folders.get(0).getImages());
        // ItemDateComparator puts b.PNG (3000) before a.jpg (1000), which is newest first; the
        // upper-case PNG still counts as an image.
        images.sort(new ItemDateComparator());
        assertEquals(Arrays.asList("b.PNG", "a.jpg"), names(images));
        assertEquals(Arrays.asList("s.mp3"), names(await(model.getAudios())));
        assertEquals(Arrays.asList("v.mp4"), names(await(model.getVideos())));
        // e.docx (2000) comes before d.pdf (1000), and app.apk is not listed as a document.
        assertEquals(Arrays.asList("e.docx", "d.pdf"), names(await(model.getDocuments())));
    }

    @Test
    public void imageSaverCopiesContentUnderItsNameOrReportsTheError() throws Exception {
        Uri uri = Uri.parse("content://docs/picked/report.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("pdf".getBytes()));
        // The copy holds the three bytes of the registered stream.
        assertEquals("pdf", new String(Files.readAllBytes(save(uri).get(5, TimeUnit.SECONDS).toPath())));
        // A second save of the same URI still names the copy report.pdf.
        assertEquals("report.pdf", save(uri).get(5, TimeUnit.SECONDS).getName());
        try {
            // A file URI to a missing file reaches onError with a FileNotFoundException, which the
            // future wraps in an ExecutionException.
            save(Uri.fromFile(new File(root, "missing.pdf"))).get(5, TimeUnit.SECONDS);
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
        }
    }

    /** The copy, once the callback has come on the main thread. */
    private CompletableFuture<File> save(Uri uri) throws Exception {
        CompletableFuture<File> result = new CompletableFuture<>();
        ImageSaver.save(app, uri, new ImageSaver.SaveCallback() {
            @Override
            public void onError(Exception error) {
                result.completeExceptionally(error);
            }

            @Override
            public void onSaved(File file) {
                // A callback on any other thread completes with null, so the callers' toPath and
                // getName fail.
                result.complete(Looper.myLooper() == Looper.getMainLooper() ? file : null);
            }
        });
        // Idles the main looper every 10 ms for up to five seconds so a callback posted there can
        // run. If none comes, the returned future is still open and get times out.
        for (long end = System.currentTimeMillis() + 5000; !result.isDone() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void adaptersBindNameAndPicture() {
        FolderItem folder = new FolderItem(new File(root, "DCIM"));
        folder.getImages().add(new ImageItem(new File(root, "DCIM/a.jpg")));
        FolderGridAdapter folders = new FolderGridAdapter(app);
        folders.setItems(Arrays.asList(folder));
        View cell = folders.getView(0, null, new FrameLayout(app));
        // The label is the folder name with its image count in brackets.
        assertEquals("DCIM (1)", ((TextView) cell.findViewById(R.id.tv_media_name)).getText().toString());

        FileListAdapter files = new FileListAdapter(app);
        List<File> listing = ScreenManager.getInstance(app).listFiles(root);
        files.setFiles(listing);
        // Clearing the source list afterwards leaves item 0 in place, so the adapter keeps its own
        // list.
        listing.clear();
        assertEquals(new File(root, ".#"), files.getItem(0));
        View row = files.getView(0, null, new FrameLayout(app));
        assertEquals("..", ((TextView) row.findViewById(R.id.tv_media_name)).getText().toString());
        // Passing the row back as convertView reuses it and rebinds it to the item at position 1.
        assertSame(row, files.getView(1, row, new FrameLayout(app)));
        assertEquals("DCIM", ((TextView) row.findViewById(R.id.tv_media_name)).getText().toString());
    }
}

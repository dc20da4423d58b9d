/*
 * Drives the documents screen under Robolectric, with a local Receiver as the connected device:
 * the screen lists files from external storage, sends taps and long presses as Openfile commands,
 * opens folders and copies a picked document before sending it. connect() starts the Receiver,
 * joins the app to it, sets the device type and creates the files; open() then builds the screen
 * and waits for its rows. tearDown disconnects, stops the Receiver and releases the ScreenManager.
 */
package com.zalletia.belnenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.UploadActivity;
import com.zalletia.belnenex.media.DocumentItem;
import com.zalletia.escreen.core.ScreenManager;

import o3.FileAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    private Receiver receiver;
    private DocumentActivity screen;
    private RecyclerView list;

    @After
    public void tearDown() {
        app.connect(null, null, 0);
        receiver.stop();
        ScreenManager.getInstance(app).release();
    }

    /**
     * Idles the main looper on each poll, so posted UI work and LiveData updates run while
     * Receivers.await sleeps between checks.
     */
    private void await(String what, BooleanSupplier condition) throws Exception {
        Receivers.await(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits until the latest dialog is dismissed and the list shows the expected row count. It
     * then clears started activities, so later checks see only those that a tap starts.
     */
    private void open(int rows) throws Exception {
        screen = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        list = screen.findViewById(R.id.rv_document);
        await("list", () -> !ShadowDialog.getLatestDialog().isShowing() && list.getChildCount() == rows);
        shadowOf(screen).clearNextStartedActivities();
    }

    private void connect(int type) throws Exception {
        receiver = Receivers.start();
        app.connect(new Socket("127.0.0.1", receiver.port), "127.0.0.1", receiver.port);
        Robolectric.buildActivity(MainActivity.class).setup().get().deviceType = type;
        new File(root, "Docs/Work").mkdirs();
        new File(root, "Docs/Work/b.docx").createNewFile();
        File pdf = new File(root, "a.pdf");
        pdf.createNewFile();
        // With a.pdf dated 0, b.docx is the newer file and is expected in row 0, so the list runs
        // newest first.
        pdf.setLastModified(0);
        // Two rows: the folders Docs and Work are not listed, only the two documents.
        open(2);
    }

    private View row(int i) {
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.tv_media_name)).getText() + "";
    }

    private void awaitSent(String sent) throws Exception {
        // The Receiver keeps each command raw as 'name argument', and Openfile's argument is 'Open
        // <path> <mime>'.
        await(sent, () -> receiver.commands.stream().anyMatch(c -> c.startsWith("Openfile Open " + sent)));
    }

    @Test
    public void opensWithTheDocumentsAndATapNeedsALink() throws Exception {
        // This runs before connect creates any files: the list is empty, but the picker button
        // still shows.
        open(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_docs_picker).getVisibility());
        connect(0);
        assertEquals("b.docx a.pdf", name(0) + " " + name(1));
        // Once the link is dropped, a tap shows the not-connected toast instead of sending.
        app.connect(null, null, 0);
        row(0).performClick();
        assertEquals(screen.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.tv_enable_http_server).performClick();
        Intent upload = shadowOf(screen).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen receives the web server's listen port as a string extra.
        assertEquals(app.getListenPort() + "", upload.getStringExtra("port"));
    }

    @Test
    public void aTapOrLongPressSendsAndFoldersOpen() throws Exception {
        connect(1);
        row(1).performClick();
        awaitSent(root + "/a.pdf application/pdf");
        // With device type 1, a send is followed by the remote screen starting.
        await("remote", () -> String.valueOf(shadowOf(screen).getNextStartedActivity()).contains("NewRemote"));
        MainActivity.getInstance().deviceType = 0;
        // The expected prefix ends in a space, and the Receiver trims the argument, so some mime
        // type must follow the path; its value is not checked here.
        row(0).performLongClick();
        awaitSent(root + "/Docs/Work/b.docx ");
        // With device type 0, no screen starts after the send.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // MediaViewModel finds no folders: one is handed in.
        ((FileAdapter) list.getAdapter()).addItems(Arrays.asList(new DocumentItem(new File(root, "Docs"))));
        await("row", () -> list.getChildCount() == 3);
        // Row 2 is the added Docs folder. Opening it lists only Work while the title stays the
        // documents title; opening Work then sets the title to the folder name.
        row(2).performClick();
        TextView title = screen.findViewById(R.id.tv_doc_title);
        await("folder", () -> list.getChildCount() == 1 && name(0).equals("Work"));
        assertEquals(screen.getString(R.string.document_title), title.getText() + "");
        row(0).performClick();
        await("Work", () -> list.getChildCount() == 1 && name(0).equals("b.docx"));
        assertEquals("Work", title.getText() + "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.refresh_layout).getVisibility());
    }

    @Test
    public void aPickedDocumentIsCopiedAndSent() throws Exception {
        connect(1);
        screen.findViewById(R.id.btn_docs_picker).performClick();
        // The picker is not started at once, so the test polls for it.
        await("picker", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri uri = Uri.parse("content://docs/report.pdf");
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[1]));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The one-byte content is expected as a copy named report.pdf in the app's external files
        // directory, sent with the PDF mime type.
        awaitSent(screen.getExternalFilesDir(null) + "/report.pdf application/pdf");
    }
}

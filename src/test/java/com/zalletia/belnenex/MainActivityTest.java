/*
 * Drives the home screen end to end against a local Receiver and a bound WebServer. It covers
 * linking through the finder and relinking on relaunch, and the media tabs once storage may be
 * read. It also covers opening and saving files on the receiver, sharing a document, the
 * file-share page, the tiles that open other screens, and the double back press that exits. The
 * helpers share the current activity, its file list and grid, and the last started intent. setUp
 * binds the web server before any home screen starts, and every test starts a home screen so
 * tearDown has one to finish.
 */
package com.zalletia.belnenex;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirrorhd.RemoteMainHighResActivity;
import com.belnenex.sharp.R;
import com.zalletia.belnenex.tvremote.*;
import com.zalletia.emylive.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Files made by the tests live under Robolectric's external storage directory, which the media
     * tabs list.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private ServiceController<WebServer> web;
    private Receiver r;
    private MainActivity a;
    private AdapterView<?> list, grid;
    private Intent seen;

    @Before
    public void setUp() throws Exception {
        r = Receivers.start();
        web = Robolectric.buildService(WebServer.class).create();
        // The home screen binds WebServer; Robolectric hands it the binder of this created
        // instance, which tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class), web.get().onBind(null));
    }

    @After
    public void tearDown() {
        a.finish();
        web.destroy();
        r.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks every 20 ms for up to 10 seconds and idles the main looper between checks; on timeout
     * it fails with the given label.
     */
    private static void ui(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Each file holds its own relative path as content, and missing parent folders are created
     * first.
     */
    private File make(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        return file;
    }

    /** Starts the home screen; its finder returns the receiver; the link is up. */
    private void connect() throws Exception {
        start();
        answerFinder(r.port);
        // A device type above zero shows the receiver's answer has arrived.
        ui("link", () -> app.getSocket() != null && a.deviceType > 0);
    }

    private void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = a.findViewById(R.id.file_list);
        grid = a.findViewById(R.id.gridview);
    }

    private void answerFinder(int port) {
        var finder = forResult();
        // Request code 10 is the finder; the faked result names the receiver Box at the given
        // port.
        assertEquals(new ComponentName(a, FindDeviceActivity.class), finder.intent.getComponent());
        assertEquals(10, finder.requestCode);
        shadowOf(a).receiveResult(finder.intent, Activity.RESULT_OK, new Intent().putExtra("deviceIp", "127.0.0.1")
                .putExtra("devicePort", port).putExtra("deviceName", "Box"));
    }

    /** The last screen started for a result; permission requests use codes 0 to 3. */
    private IntentForResult forResult() {
        // Drains every pending start-for-result and keeps the last one with a code above 3, so
        // permission requests in between are skipped; returns null when none is left.
        IntentForResult next, last = null;
        while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
            if (next.requestCode > 3) last = next;
        }
        return last;
    }

    /** A tap past ClickGuard's 500 ms, on a view or an item of it. */
    private void tap(int id, int... item) throws Exception {
        // Sleeping past the guard keeps this tap from being dropped, and clearing earlier screens
        // lets opened see only what this tap starts.
        Thread.sleep(510);
        shadowOf(a).clearNextStartedActivities();
        View view = a.findViewById(id);
        if (item.length == 0) view.performClick();
        else ((AdapterView<?>) view).performItemClick(null, item[0], 0);
        idle();
    }

    /**
     * Nothing is tapped when no entry has the name, so the later checks fail instead.
     */
    private void tapFile(String name) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                tap(R.id.file_list, i);
                return;
            }
        }
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void back() {
        // onKeyDown must report the back key as handled.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        idle();
    }

    private void sent(String command) throws Exception {
        // Passes once any command the receiver logged starts with the given text.
        ui(command, () -> r.commands.stream().anyMatch(c -> c.startsWith(command)));
    }

    private void opened(Class<?> screen) throws Exception {
        // Waits for a started screen, then keeps its intent in seen for the extra checks.
        ui("a screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        seen = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), seen.getComponent().getClassName());
    }

    @Test
    public void connectsReconnectsByItselfAndReopensTheFinder() throws Exception {
        // The receiver answers with device type 3 and pro on, so the relaunch below can wait for
        // type 3.
        r.features("sn=0x500", true, false, 3);
        connect();
        // The auth line carries the storage root and the app's listen port.
        assertEquals("auth " + root + " " + app.getListenPort() + " onelong", Receivers.awaitCommand(r, "auth"));
        assertTrue(prefs.getBoolean("device_feature_pro", false));
        assertEquals("Box", ((TextView) a.findViewById(R.id.tv_curdevice)).getText().toString());

        // The next launch on this Wi-Fi reconnects (the auth answer keeps the serial of a typed IP).
        a.finish();
        // The new home screen must start no finder and must link to the saved receiver by itself.
        start();
        assertNull(forResult());
        ui("relink", () -> app.getSocket() != null && a.deviceType == 3);

        tap(R.id.ll_devicelist);
        assertEquals(10, forResult().requestCode);
        // The rescan item starts the finder, whose answer names a ServerSocket that never accepts
        // and is closed right after, so no receiver answers there.
        shadowOf(a).clickMenuItem(R.id.rescancontrol);
        try (ServerSocket unused = new ServerSocket(0)) {
            answerFinder(unused.getLocalPort());
        }
        var failed = a.getString(R.string.connect_err_try_again);
        // The failure toasts connect_err_try_again and opens the finder again with code 10.
        ui("failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, forResult().requestCode);
    }

    @Test
    public void mediaTabsListTheStorageOnceItMayBeRead() throws Exception {
        make("DCIM/a.jpg");
        make("DCIM/b.jpg");
        make("Music/s.mp3");
        make("Movies/v.mp4");
        make("Download/app.apk");
        make("Download/old/note.txt");
        connect();
        tap(R.id.layout_audio);
        // The first tab tap asks for both storage permissions, and the grid stays empty until they
        // are granted.
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, grid.getCount());
        shadowOf(app).grantPermissions(STORAGE);
        // After code 0 is granted, the image tab is selected and lists one folder, DCIM, whose tap
        // shows its two images.
        a.onRequestPermissionsResult(0, STORAGE, new int[]{0, 0});
        assertTrue(a.findViewById(R.id.layout_image).isSelected());
        ui("folders", () -> grid.getCount() == 1);
        tap(R.id.gridview, 0);
        assertEquals(2, grid.getCount());

        tap(R.id.layout_audio);
        ui("audio", () -> list.getCount() == 1);
        make("Music/t.mp3");
        // A song added later appears after a change is reported on the audio media URI.
        app.getContentResolver().notifyChange(Uri.parse("content://media/external/audio"), null);
        ui("a song added later", () -> list.getCount() == 2);
        tap(R.id.layout_video);
        // Videos use the grid, and the file list is hidden.
        ui("video", () -> grid.getCount() == 1 && list.getVisibility() == View.GONE);
        tap(R.id.layout_apk);
        assertEquals(new File(root, "Download/app.apk"), list.getItemAtPosition(0));

        // The roots, a root, a folder, a folder in it; the back key and the ".#" entry go up.
        tap(R.id.layout_directory);
        // The roots list starts with the storage root, and opening it puts the ".#" up entry
        // first.
        assertEquals(root, list.getItemAtPosition(0));
        tap(R.id.file_list, 0);
        assertEquals(new File(root, ".#"), list.getItemAtPosition(0));
        tapFile("Download");
        tapFile("old");
        // The old folder lists its up entry and note.txt.
        assertEquals(2, list.getCount());
        back();
        // Back returns to Download, where old is third, after the up entry and app.apk.
        assertEquals(new File(root, "Download/old"), list.getItemAtPosition(2));
        tap(R.id.file_list, 0);
        // The up entry from Download leads back to the list that starts with the storage root.
        assertEquals(root, list.getItemAtPosition(0));
    }

    @Test
    public void filesOpenOnTheReceiverAndALongPressSavesOne() throws Exception {
        File song = make("Music/s.mp3");
        File newer = make("DCIM/a.jpg");
        File older = make("DCIM/b.jpg");
        // The older timestamp on b.jpg puts a.jpg first, so image_next goes from the newer to the
        // older image.
        older.setLastModified(1000);
        File text = make("Download/t.txt");
        shadowOf(app).grantPermissions(STORAGE);
        connect();
        tap(R.id.layout_audio);
        ui("audio", () -> list.getCount() == 1);
        tap(R.id.file_list, 0);
        opened(RemotePlayerBackward.class);
        // Opening a song fills the shared playlist and asks the receiver to open it by path with
        // the audio/ type.
        assertEquals(song, MainActivity.playlist.get(0));
        sent("Openfile Open " + song + " audio/");

        // The long-press listener is called directly; confirming the dialog sends SaveFile and
        // opens the copy screen with the song's path.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog());
        sent("SaveFile " + song);
        opened(CopyFileActivity.class);
        assertEquals(song.getPath(), seen.getStringExtra("saveFile"));

        tap(R.id.layout_image);
        tap(R.id.gridview, 0);
        // The first grid tap opens DCIM, and the second opens its newest image.
        tap(R.id.gridview, 0);
        opened(ImageControl.class);
        var control = Robolectric.buildActivity(ImageControl.class, seen).setup().get();
        // getStorageDir then holds the image being shown.
        assertEquals(newer, app.getStorageDir());
        control.findViewById(R.id.image_next).performClick();
        sent("Openfile Open " + older + " image/jpeg");

        tap(R.id.layout_directory);
        tap(R.id.file_list, 0);
        tapFile("Music");
        tapFile("s.mp3");
        opened(RemotePlayerBackward.class);
        back();
        tap(R.id.file_list, 0);
        tapFile("Download");
        tapFile("t.txt");
        // A text file is opened on the receiver as text/plain.
        sent("Openfile Open " + text + " text/plain");
    }

    @Test
    public void aPickedDocumentIsSharedAndFileShareShowsTheWebServer() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        connect();
        tap(R.id.layout_document);
        tap(R.id.btn_main_docs_picker);
        var picker = forResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        var uri = Uri.parse("content://docs/picked/report.pdf");
        // The picked URI serves eight bytes; the receiver's fetch of the copy in the external
        // files dir must count all eight.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        var copy = new File(app.getExternalFilesDir(null), "report.pdf").getPath();
        ui("fetch", () -> r.fetchedBytes.getOrDefault(copy, 0) == 8);

        tap(R.id.ll_file_share);
        opened(UploadActivity.class);
        // UploadActivity gets the web server port as a string extra, and the page served there
        // contains the app name.
        var page = new URL("http://127.0.0.1:" + seen.getStringExtra("port") + "/");
        assertTrue(new String(page.openStream().readAllBytes()).contains(a.getString(R.string.app_name)));
    }

    @Test
    public void theTilesOpenTheirScreens() throws Exception {
        connect();
        tap(R.id.layout_key_mouse);
        opened(NewRemoteMainActivity.class);
        tap(R.id.layout_mirror_tv);
        opened(RemoteMainHighResActivity.class);
        // The word sn=0x500 has no high-resolution bit, so the same tile now opens the standard
        // mirror screen.
        app.setFeatureInfo("sn=0x500");
        tap(R.id.layout_mirror_tv);
        opened(RemoteMainActivity.class);

        ShadowAlertDialog.reset();
        tap(R.id.layout_escreen);
        ui("tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        var tip = ShadowAlertDialog.getLatestAlertDialog();
        // The screen tile first shows the record-audio rationale; with the permission and overlays
        // allowed, confirming asks for screen capture with code 100.
        assertEquals(a.getString(R.string.permission_audio_record_rationale), shadowOf(tip).getMessage().toString());
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        press(tip);
        var capture = forResult();
        assertEquals(100, capture.requestCode);
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent service;
        while (!(service = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("CaptureService")) ;
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));

        tap(R.id.layout_emylive);
        // The live tile asks for the camera with code 2; after the grant it opens the standard
        // live screen, and with pro set it opens the pro one.
        ui("camera", () -> shadowOf(a).getLastRequestedPermission().requestCode == 2);
        shadowOf(app).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{0});
        opened(EMyLiveActivity9.class);
        prefs.edit().putBoolean("device_feature_pro", true).commit();
        tap(R.id.layout_emylive);
        opened(EMyLiveProActivity.class);
    }

    @Test
    public void backTwiceLeavesAndFinishingStopsAll() throws Exception {
        connect();
        // Once linked, the home screen shows the overlay permission dialog.
        var overlay = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(overlay.isShowing() && overlay.findViewById(R.id.eshar_tv_per_request_allow) != null);

        back();
        // The first back press only toasts outapp.
        assertEquals(a.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
        // Finishing drops the link and unbinds the web server, then the capture service is stopped
        // before the web server.
        assertNull(app.getSocket());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(new ComponentName(a, AndroidMirrorScreenCaptureService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(new ComponentName(a, WebServer.class), shadowOf(app).getNextStoppedService().getComponent());
    }
}

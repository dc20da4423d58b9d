/*
 * Drives the media player, settings, about, copy and upload screens against a local Receiver that
 * plays files, answers status polls and records each command. Each test starts the Receiver,
 * connects the app to it and creates a temporary music folder holding a.mp3 and c.mp3. tearDown
 * pauses the last player opened, drops the link and stops the Receiver. Player clicks start
 * MsgPassService with a command extra; deliver runs those starts one at a time and waits until
 * each command reaches the Receiver. Every wait idles the main looper, so status updates and
 * timers posted to it actually run.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Receivers.await;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.belnenex.util.MsgPassService;
import com.zalletia.belnenex.activity.AboutActivity;
import com.zalletia.belnenex.bean.EventCollections.FinishActivityEvent;
import com.zalletia.belnenex.tvremote.RemoteSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Receiver;
import standin.Receivers;

/** Instrumented, RemotePlayer's System.currentTimeMillis reads the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalletia.belnenex.RemotePlayer")
public class ScreensTest {
    /**
     * The status poll line; counting it shows whether a player is still polling.
     */
    private static final String POLL = "MediaControl getPlayingInfo";
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private Receiver r;
    private File dir;
    /**
     * The last player opened, kept so tearDown can pause it.
     */
    private ActivityController<? extends RemotePlayer> player;

    @Before
    public void setUp() throws Exception {
        r = Receivers.start();
        app.connect(new Socket("127.0.0.1", r.port), "127.0.0.1", r.port);
        // open adds a third file, so each music list holds three entries, which the next and
        // previous checks depend on.
        dir = Files.createTempDirectory("music").toFile();
        new File(dir, "a.mp3").createNewFile();
        new File(dir, "c.mp3").createNewFile();
    }

    @After
    public void tearDown() {
        if (player != null) player.pause();
        app.connect(null, null, 0);
        r.stop();
    }

    /** Opens the player on the file, which the receiver plays, paused at 60 s. */
    private <T extends RemotePlayer> T open(Class<T> type, String name) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        // Points the app's storage at the new file before anything opens.
        app.setStorageDir(file);
        // Writes three command blocks straight down the app's socket, each one a command name,
        // CRLF, its argument and a blank line: open the file, pause, then seek to 60000 ms.
        app.getSocket().getOutputStream().write(("Openfile\r\nOpen " + FileMeta.encodePath(file.getPath())
                + " x\r\n\r\nMediaControl\r\npause\r\n\r\nMediaControl\r\nseekTo 60000\r\n\r\n").getBytes());
        // Waiting for the seek leaves the Receiver settled before the screen starts polling.
        Receivers.awaitCommand(r, "MediaControl seekTo");
        ActivityController<T> controller = Robolectric.buildActivity(type);
        player = controller;
        T p = controller.setup().get();
        SeekBar progress = p.findViewById(R.id.mediacontroller_progress);
        // The bar's maximum equals Receiver.DURATION_MS only after a status answer has been
        // applied on the main looper.
        awaitUi("a status", () -> progress.getMax() == Receiver.DURATION_MS);
        return p;
    }

    private void awaitUi(String what, BooleanSupplier condition) throws Exception {
        // Each try idles the main looper first, so work posted from the polling side is applied
        // before the condition is read.
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    private long count(String command) {
        // Counts only entries equal to the whole command line.
        return r.commands.stream().filter(command::equals).count();
    }

    /** Runs the MsgPassService starts one at a time; returns the commands delivered. */
    private String deliver() throws Exception {
        List<String> sent = new ArrayList<>();
        // Takes each queued service start until none is left, skipping starts that have no command
        // extra.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.hasExtra("command")) continue;
            String[] lines = i.getStringExtra("command").split("\r\n");
            // Joins the first line with the trimmed second, so "MediaControl\r\nseekTo 65000"
            // becomes "MediaControl seekTo 65000", the form the Receiver records.
            String c = lines[0] + " " + lines[1].trim();
            // The count is taken before the service runs, so a command sent a second time still
            // needs one more arrival.
            long n = count(c);
            // Creating the service and starting it with this intent makes it send that one
            // command.
            Robolectric.buildService(MsgPassService.class, i).create().startCommand(0, 1);
            // Waiting here keeps the commands in the order the screen queued them.
            await(c, () -> count(c) > n);
            sent.add(c);
        }
        return String.join(", ", sent);
    }

    private String click(RemotePlayer p, int id) throws Exception {
        p.findViewById(id).performClick();
        return deliver();
    }

    private void drag(RemotePlayer p, int id, int to) {
        SeekBar bar = p.findViewById(id);
        // setProgress followed by the stop-tracking callback acts as a finished drag; any commands
        // it queues are left for deliver.
        bar.setProgress(to);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void pollControlsAndVolumeReachTheReceiver() throws Exception {
        RemotePlayer p = open(RemotePlayer.class, "b.mp3");
        SeekBar progress = p.findViewById(R.id.mediacontroller_progress);
        SeekBar volume = p.findViewById(R.id.volumn_progress);
        // The opening status shows the position from the seek in open, the shown time, and the
        // Receiver's volume.
        assertEquals(60000, progress.getProgress());
        assertEquals("03:00", ((TextView) p.findViewById(R.id.time)).getText().toString());
        assertEquals(7, volume.getProgress());
        awaitUi("paused buttons", () -> p.findViewById(R.id.play).getVisibility() == View.VISIBLE);

        // Fast forward moves 5000 ms from 60000, to 65000, and rewind brings it back.
        assertEquals("MediaControl seekTo 65000", click(p, R.id.ffwd));
        awaitUi("the new position", () -> progress.getProgress() == 65000);
        assertEquals("MediaControl seekTo 60000", click(p, R.id.rew));
        assertEquals("MediaControl play", click(p, R.id.play));
        // Play hides its own button at once, before any status arrives; pause shows it again.
        assertEquals(View.GONE, p.findViewById(R.id.play).getVisibility());
        assertEquals("MediaControl pause", click(p, R.id.pause));
        assertEquals(View.VISIBLE, p.findViewById(R.id.play).getVisibility());
        // Releasing the progress bar queues two commands, a seek and then play.
        drag(p, R.id.mediacontroller_progress, 30000);
        assertEquals("MediaControl seekTo 30000, MediaControl play", deliver());

        drag(p, R.id.volumn_progress, 12);
        await("volume 12", () -> r.volume == 12);
        // Volume keys are consumed and sent as Android's KEYCODE_VOLUME_UP 24 and
        // KEYCODE_VOLUME_DOWN 25.
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals("KEYEVENT 24", deliver());
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals("KEYEVENT 25", deliver());

        // With the receiver gone, a new poller's drain ends with the stream.
        r.stop();
        // Runs drainSocket on its own thread, which must end within 5 s once the stopped Receiver
        // has closed the stream.
        Thread drain = new Thread(p::drainSocket);
        drain.start();
        drain.join(5000);
        assertFalse(drain.isAlive());
    }

    @Test
    public void nextAndPreviousFollowThePlayModeAndAnIdleReceiverClosesThePlayer() throws Exception {
        RemotePlayer p = open(RemotePlayer.class, "b.mp3");
        ListAdapter list = ((ListView) p.findViewById(R.id.listmusic)).getAdapter();
        int at = 0;
        while (!((File) list.getItem(at)).getName().equals("b.mp3")) at++;
        click(p, R.id.next);
        // In order mode next moves one place with wraparound: with at = 2 it plays index 0.
        assertEquals(((File) list.getItem((at + 1) % 3)).getPath(), r.playingFile);
        // This first prev only queues its service start; click then delivers both, so playback
        // steps back twice from at + 1, landing on (at + 2) % 3.
        p.findViewById(R.id.prev).performClick();
        click(p, R.id.prev);
        assertEquals("order mode wraps", ((File) list.getItem((at + 2) % 3)).getPath(), r.playingFile);

        // Each of these clicks changes the play mode and shows the new mode's name in a toast.
        click(p, R.id.music_loop);
        assertEquals("Shuffle", ShadowToast.getTextOfLatestToast());
        click(p, R.id.music_random);
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        String one = r.playingFile;
        String replay = "Openfile Open " + FileMeta.encodePath(one) + " audio/mpeg";
        // In repeat-one mode next reopens the same file, sent with the audio/mpeg type.
        assertEquals(replay, click(p, R.id.next));

        // The track ends: repeat-one opens it again and the status poll goes on.
        drag(p, R.id.mediacontroller_progress, Receiver.DURATION_MS);
        deliver();
        awaitUi("the replay", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(replay, deliver());
        // Adding one means at least two more polls must arrive, so polling has gone on after the
        // replay.
        long polls = count(POLL) + 1;
        await("polls after the replay", () -> count(POLL) > polls);

        // Nothing plays (-1) for 10 s: the player closes and tells the receiver.
        app.getSocket().getOutputStream().write("MediaControl\r\nfinish\r\n\r\n".getBytes());
        // Waits for at least three polls after finish, so the idle answers are seen before the
        // clock is moved.
        long idle = count(POLL) + 2;
        awaitUi("idle polls", () -> count(POLL) > idle);
        // Nine seconds of looper time must leave the player open; the tenth must make it close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(p.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long more = count(POLL) + 1;
        awaitUi("the close", () -> count(POLL) > more && p.isFinishing());
        // The close must queue at least two finish commands ahead of any other.
        assertTrue(deliver().startsWith("MediaControl finish, MediaControl finish"));
    }

    @Test
    public void theVideoPlayerShowsTheStatusWithoutAList() throws Exception {
        VideoPlayerActivity p = open(VideoPlayerActivity.class, "v.mp4");
        // More than two polls show that the video player keeps polling like the music player.
        awaitUi("more polls", () -> count(POLL) > 2);
        assertEquals("v.mp4", ((TextView) p.findViewById(R.id.musictitle)).getText().toString());
        // The video player hides the music list.
        assertEquals(View.GONE, p.findViewById(R.id.listmusic).getVisibility());
    }

    @Test
    public void settingsOpensAboutAndGoesBack() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_about).performClick();
        // About is opened for a result.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Thread.sleep(500);
        settings.findViewById(R.id.ll_settingsback).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutCopiesAndOpensThePdfAndClosesOnTheEvent() throws Exception {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().startsWith("v7.5.1113 "));
        // Setup copies the PDF asset to AboutActivity.pdfPath, and the length confirms the copy is
        // complete.
        assertEquals("the asset's size", 608, new File(AboutActivity.pdfPath).length());

        about.findViewById(R.id.tv_copy_name).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file is shared through the app's FileProvider as a content URI with a PDF type.
        assertEquals("content://com.belnenex.sharp.fileprovider/external/BelneNex/imago.pdf", view.getDataString());

        // An event with code 1 is ignored; only FINISH_DEFAULT closes the screen.
        EventBus.getDefault().post(new FinishActivityEvent(1));
        assertFalse(about.isFinishing());
        EventBus.getDefault().post(new FinishActivityEvent(FinishActivityEvent.FINISH_DEFAULT));
        assertTrue(about.isFinishing());
        // The first screen is destroyed before a second one is built for the back-button check.
        controller.destroy();

        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        again.findViewById(R.id.ivLeft).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void copyFileShowsTheReceiversProgress() throws Exception {
        File file = File.createTempFile("movie", ".mp4");
        // RemoteSession sends the SaveFile command for the file, and the copy screen then follows
        // that file's progress.
        new RemoteSession(app).saveFile(file);
        Receivers.awaitCommand(r, "SaveFile");
        CopyFileActivity copy = Robolectric.buildActivity(CopyFileActivity.class,
                new Intent().putExtra("saveFile", file.getPath())).setup().get();
        ProgressBar bar = copy.findViewById(R.id.copy_progress);
        // saveProgress maps the path to the percentage the Receiver reports; the screen shows each
        // new value in its bar and its text.
        r.saveProgress.put(file.getPath(), 42);
        awaitUi("42 %", () -> bar.getProgress() == 42);
        assertEquals("Copying to the TV: 42%", ((TextView) copy.findViewById(R.id.copy_percent)).getText().toString());
        // At 100 the copy screen must finish itself.
        r.saveProgress.put(file.getPath(), 100);
        awaitUi("the end", copy::isFinishing);
    }

    @Test
    public void uploadShowsTheWebServersAddress() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shown address must combine this Wi-Fi address with the port extra, which is passed
        // as a string.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("port", "8888")).setup().get();
        assertEquals("http://127.0.0.1:8888/",
                ((TextView) upload.findViewById(R.id.upload_address)).getText().toString());
    }
}

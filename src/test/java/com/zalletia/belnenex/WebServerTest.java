/*
 * Runs the app's web server service under Robolectric and checks it three ways: a local Receiver
 * is told the server's port and fetches files through it, plain HTTP reads act as a browser would,
 * and a second service instance must move to another port. Each test learns the port by binding
 * the service. tearDown drops the app's connection, destroys the service and stops any Receiver
 * that was started.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.tvremote.RemoteSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private final ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
    private Receiver receiver;

    @After
    public void tearDown() {
        app.connect(null, null, 0);
        web.destroy();
        if (receiver != null) {
            receiver.stop();
        }
    }

    /**
     * Binds with a null intent and asks the running service for its port through the interface
     * built from the returned binder.
     */
    private static int port(ServiceController<WebServer> service) {
        return RemoteService.ServiceStub.asInterface(service.get().onBind(null)).getPort();
    }

    @Test
    public void theReceiverFetchesASharedFileAndCopiesASavedOne() throws Exception {
        receiver = Receivers.start();
        // The space and the plus sign test path encoding. The Receiver URL-decodes each path, so
        // an unencoded '+' would become a space and miss the raw path used as the key below. It
        // also splits the Openfile argument on spaces, so a raw space would cut the path.
        File file = new File(Files.createTempDirectory("phone").toFile(), "my song+1.mp3");
        Files.write(file.toPath(), new byte[20000]);
        app.connect(new Socket("127.0.0.1", receiver.port), "127.0.0.1", receiver.port);
        // Sends auth in the Receiver's CRLF framing. The Receiver takes the second-to-last word as
        // the web port and the socket's address as the host, and later fetches from there.
        app.getSocket().getOutputStream().write(("auth\r\n/sdcard " + port(web) + " onelong\r\n\r\n").getBytes());
        RemoteSession session = new RemoteSession(app);
        session.shareFile(file);
        String path = file.getAbsolutePath();
        // Sharing sends Openfile, whose fetch records the byte count under the decoded path once
        // the whole body is read.
        Receivers.await("the shared file's bytes", () -> receiver.fetchedBytes.getOrDefault(path, 0) == 20000);
        session.saveFile(file);
        // SaveFile's fetch sets 100 only after the copy into the Receiver's storage is written.
        Receivers.await("the copy", () -> receiver.saveProgress.getOrDefault(path, 0) == 100);
        assertEquals(20000, new File(receiver.storage, file.getName()).length());
    }

    private String get(String path) throws Exception {
        // Encodes the path so that 'my notes.txt' goes out without a raw space.
        try (InputStream page = new URL("http://127.0.0.1:" + port(web) + FileMeta.encodePath(path)).openStream()) {
            return new String(page.readAllBytes());
        }
    }

    @Test
    public void aBrowserListsTheStorageAndItsFoldersAndDownloadsAFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Shared");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "my notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), new byte[1]);
        assertTrue(get("/").contains("href=\"" + FileMeta.encodePath(dir.getPath()) + "\""));
        String listing = get(dir.getPath());
        for (String name : new String[]{"my notes.txt", "b.txt", "sub"}) {
            assertTrue(name, listing.contains("href=\"" + FileMeta.encodePath(dir.getPath() + "/" + name) + "\""));
        }
        assertEquals("notes", get(dir.getPath() + "/my notes.txt"));
        HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port(web) + "/no/such").openConnection();
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    public void aTakenPortGivesWayToAFreeOneThatBecomesTheListenPort() throws Exception {
        // The first instance's port is the one the app reports as its listen port.
        assertEquals(app.getListenPort(), port(web));
        assertTrue(get("/").contains(app.getString(R.string.app_name)));
        ServiceController<WebServer> second = Robolectric.buildService(WebServer.class).create();
        try {
            // While the first instance still holds its port, the second must take another and
            // replace the app's listen port.
            assertTrue(port(second) > 0);
            assertNotEquals(port(web), port(second));
            assertEquals(port(second), app.getListenPort());
        } finally {
            second.destroy();
        }
    }
}

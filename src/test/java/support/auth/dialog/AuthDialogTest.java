/*
 * Drives the password gate that ConnectionManager and AuthDialog form, against a local Receiver
 * whose checkPassword answers ok when it has no password or the typed one matches. setUp connects
 * the app's socket to the Receiver. Each test then runs gate() and waits, idling the main looper,
 * for the action count, the dialog or a toast.
 */
package support.auth.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.ConnectionManager;
import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class AuthDialogTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Counts how many times the gated action ran; each test checks that number.
     */
    private final AtomicInteger runs = new AtomicInteger();
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        receiver = Receivers.start();
        app.connect(new Socket("127.0.0.1", receiver.port), "127.0.0.1", receiver.port);
    }

    @After
    public void tearDown() {
        app.connect(null, null, 0);
        receiver.stop();
    }

    /** The gate as MainActivity joins it: the link check, then the password dialog. */
    private void gate() {
        ConnectionManager manager = new ConnectionManager(activity);
        manager.setSocket(app.getSocket());
        manager.setAuthCallback(() -> new AuthDialog(activity).show(app.getServerIp(), runs::incrementAndGet));
        manager.authenticate("onelong");
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        Receivers.await(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void withoutAPasswordTheActionRunsAtOnce() throws Exception {
        gate();
        await("the action", () -> runs.get() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRightPasswordRunsTheActionAndAWrongOneIsRefused() throws Exception {
        // With a password set, the Receiver answers fail to any other text, so the dialog must
        // appear.
        receiver.password("x");
        for (String typed : new String[]{"y", "x"}) {
            // Resetting first makes getLatestAlertDialog return the dialog this pass opens, not
            // the one from the previous try.
            ShadowAlertDialog.reset();
            gate();
            await("the password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A wrong password must show the wrong-password toast, and the right one runs the
            // action.
            await("the answer", () -> typed.equals("x") ? runs.get() == 1
                    : activity.getString(R.string.auth_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        }
        // The count is still 1, so the wrong try ran nothing.
        assertEquals(1, runs.get());
    }

    @Test
    public void aFailedConnectionIsTold() throws Exception {
        // Stopping the Receiver closes all its sockets, including the one the app already holds,
        // so authenticating fails.
        receiver.stop();
        gate();
        await("the message", () -> activity.getString(R.string.connect_err_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, runs.get());
    }
}

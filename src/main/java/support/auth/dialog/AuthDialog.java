/*
 * Asks the receiver whether a password is needed before an action runs. show first sends an empty
 * password; on "ok" the action runs, on a refusal ask shows a password field whose OK button
 * checks again, and a second refusal only shows a toast. Each check opens its own socket on a new
 * thread, reads one answer line and hands the outcome to the main thread.
 */
package support.auth.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.ContextApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import widget.toast.util.ToastUtil;

/**
 * The receiver's password gate: checks an empty password with the receiver first, and asks the
 * user for one only when the receiver refuses it.
 */
public class AuthDialog {
    private final Activity activity;

    public AuthDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String ip, Runnable onSuccess) {
        check(ip, "", onSuccess);
    }

    /**
     * Sends checkPassword on a link of its own and acts on the answer, ok or fail, on the main
     * thread.
     */
    private void check(String ip, String password, Runnable onSuccess) {
        int port = ((ContextApp) activity.getApplication()).getServerPort();
        new Thread(() -> {
            String answer;
            try (Socket socket = new Socket()) {
                // Two seconds to connect and three to wait for the answer; a timeout lands in the
                // catch as a null answer.
                socket.connect(new InetSocketAddress(ip, port), 2000);
                socket.setSoTimeout(3000);
                socket.getOutputStream().write(("checkPassword\r\n" + password + "\r\n\r\n").getBytes());
                answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            } catch (IOException | IllegalArgumentException e) {
                answer = null;
            }
            // A final copy because the lambda can't capture answer, which is assigned in two
            // places.
            final String result = answer;
            activity.runOnUiThread(() -> {
                if ("ok".equals(result)) {
                    onSuccess.run();
                } else if (result == null) {
                    toast(R.string.connect_err_try_again);
                } else if (password.isEmpty()) {
                    ask(ip, onSuccess);
                } else {
                    toast(R.string.auth_password_wrong);
                }
            });
        }, "checkPassword").start();
    }

    private void ask(String ip, Runnable onSuccess) {
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.auth_password_title)
                .setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> check(ip, field.getText().toString(), onSuccess))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void toast(int message) {
        ToastUtil.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT).show();
    }
}

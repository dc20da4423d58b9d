package widget.toast.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * A longer toast for what the user must read, such as why a permission is asked.
     */
    public static Toast makeNotice(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }
}

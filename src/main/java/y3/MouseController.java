/*
 * Turns gyroscope rates into a cursor position kept inside a 1280x720 screen and sends it through
 * a RemoteSession at a limited rate; touch callbacks send a press and a release at that position.
 * start registers the sensor and starts mouse mode on the receiver, and stop undoes both. The
 * position and the sensitivity are shared by the sensor and touch callbacks. The sensitivity is
 * kept in the "airmouse" preferences, which AirMouseSettings also writes.
 */
package y3;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.RemoteSession;

/**
 * The gyroscope air mouse: turning the phone moves the receiver's cursor over a 1280x720 screen,
 * and a touch on the pad clicks (0 on press, 1 on release).
 */
public class MouseController implements View.OnTouchListener, SensorEventListener {
    private static final float SCREEN_W = 1280;
    private static final float SCREEN_H = 720;
    private final SensorManager sensorManager;
    private final SharedPreferences prefs;
    private final RemoteSession remote;
    private float sensitivity;
    private float x, y;
    private long lastSendTime;

    MouseController(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        prefs = context.getSharedPreferences("airmouse", Context.MODE_PRIVATE);
        remote = new RemoteSession((ContextApp) context);
        // Defaults to 0.85 until setSensitivity stores another value; it sets both the move scale
        // and the send interval.
        sensitivity = prefs.getFloat("sensitivity", 0.85f);
        // Puts the cursor at the centre, (640, 360).
        calibrate();
    }

    public void start() {
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            // Without a gyroscope nothing is registered, but the receiver is still told that mouse
            // mode started.
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }
        remote.startMouse(0);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        remote.stopMouse(0);
    }

    public void calibrate() {
        x = SCREEN_W / 2;
        y = SCREEN_H / 2;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
        prefs.edit().putFloat("sensitivity", sensitivity).apply();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rates in rad/s times 30, divided by (1 - sensitivity) * 100: at 0.85, 1 rad/s moves 2
        // pixels. A higher sensitivity also sends more often.
        float delta = Math.max(1.0f - sensitivity, 0.01f);
        // The (int) cast truncates the scaled rate, so z rates under 1/30 rad/s move nothing; x is
        // clamped to 0..1280, and y, taken from the x-axis rate, to 0..720.
        x = Math.max(0, Math.min(SCREEN_W, x - (int) (event.values[2] * 30) / (delta * 100)));
        y = Math.max(0, Math.min(SCREEN_H, y - (int) (event.values[0] * 30) / (delta * 100)));
        // At 0.85 the divisor is 15, so a position goes out at most once per 15 ms; at 0.99 or
        // higher delta is held at 0.01, so any event more than 1 ms after the last send is sent.
        if (System.currentTimeMillis() - lastSendTime > delta * 100) {
            lastSendTime = System.currentTimeMillis();
            // Moves carry -1, which keeps them apart from the 0 press and 1 release codes that
            // onTouch sends.
            remote.sendCursorPosition(x, y, -1);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            remote.sendCursorPosition(x, y, 0);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            remote.sendCursorPosition(x, y, 1);
        }
        // Returning true consumes the down, so the pad also gets the up that follows it.
        return true;
    }
}

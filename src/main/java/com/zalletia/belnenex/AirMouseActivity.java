/*
 * Turns the phone into an air mouse for a receiver reached through the socket held by ContextApp.
 * Gyroscope readings move a cursor kept in the receiver's screen coordinates. When no gyroscope
 * event has arrived, accelerometer readings are smoothed and sent instead. Touches on the pad send
 * button states, and the side buttons send key codes or recenter the cursor. A PacketServer opens
 * or closes KeyboardActivity when the receiver asks. When the activity is started with
 * ACTION_MAIN, it first opens a device picker and connects to the receiver chosen there.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import lib.net.packet.Packet;
import lib.net.packet.PacketReader;
import lib.net.packet.PacketServer;

import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteSession;
import com.belnenex.sharp.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements SensorEventListener, OnTouchListener {
	private SensorManager sensorManager;
	private Sensor accelerometer, gyroscope;
	private float factor = 0.85f; // speed level
	private ImageView touchPad;
	private ImageButton btnCalibrate, btnHome, btnBack, btnMenu;
	private SeekBar seekBar;
	private TextView tv;
	private ContextApp app;
	private PacketServer keyboardListener;
	boolean gyroActive = false;
	/**
	 * Button state attached to each sensor send: -1 means no touch in progress. onTouch sets it on
	 * the UI thread and onSensorChanged reads it.
	 */
	private volatile int buttonState = -1;
	/**
	 * Time of the last send, shared by the gyroscope and accelerometer paths for throttling.
	 */
	private long lastSendTime = -1;
	RemoteSession remote = null;
	private float screen_w = 1280;
	private float screen_h = 720;
	/**
	 * Last gyroscope step, so an identical reading does not move the cursor again.
	 */
	private float dx = 0;
	private float dy = 0;
	/**
	 * Cursor position in receiver pixels, clamped to 0..screen_w and 0..screen_h.
	 */
	private float lastX = 0;
	private float lastY = 0;
	private Vibrator vibrator;
	private Handler handler = new Handler();
	/**
	 * Called at start, after a screen size is fetched, and by the calibrate button. With the
	 * 1280x720 defaults it gives (640, 360).
	 */
	private void centerCursor() {
		lastX = screen_w/2;
		lastY = screen_h/2;
	}

	/**
	 * The pattern allows zero digits, so an empty first line passes this check and then makes
	 * parseInt throw.
	 */
	public boolean isNumeric(String text) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(text).matches();
	}

	private void initSensors() {

		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroActive = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    /**
     * Sorts a copy, drops the two lowest and two highest values and averages the rest. With the
     * 10-slot histories, 6 values are kept. Example: 0..9 gives (2+3+4+5+6+7)/6 = 4.5.
     */
    private float trimmedMean(float[] data) {
  	    float[] sorted = data.clone();
  	    Arrays.sort(sorted);
  	    float sum = 0;
  	    int count = 0;
  	    for (int i = 2; i < sorted.length - 2; i++) {
  	        sum += sorted[i];
  	        count++;
  	    }
  	    return sum / count;
  	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.airmouse);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		app = (ContextApp) getApplication();
		remote = new RemoteSession(app);
		// Only a launch with ACTION_MAIN asks for a receiver. The result comes back in
		// onActivityResult under request code 20.
		if(getIntent().getAction()!=null&&getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
			intent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(intent, 20);
		}
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE); 
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		initSensors();
		touchPad = (ImageView) findViewById(R.id.full_touchPad_mouse);
		touchPad.setOnTouchListener(this);

		btnCalibrate = (ImageButton) findViewById(R.id.calibrate);
		btnCalibrate.setOnTouchListener(this);

		btnHome = (ImageButton) findViewById(R.id.home);
		btnHome.setOnTouchListener(this);

		btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnTouchListener(this);

		btnMenu = (ImageButton) findViewById(R.id.keyboard);
		btnMenu.setOnTouchListener(this);
		tv = (TextView) findViewById(R.id.tiptext);
		// Stored factor, 0.85 by default, shown with two decimals and mirrored on the seek bar as
		// progress 85.
		factor=loadFactor(); 
		tv.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), factor));
		seekBar = (SeekBar) findViewById(R.id.seekfactor);
		seekBar.setProgress((int) (factor * 100));
		seekBar.setThumb(null);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0..100 maps to a factor of 0.00..1.00, and every change is saved at
				// once.
				factor = progress * 1.0f / 100;
				tv.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), factor));
				saveFactor(factor); 
			}
		});
	    SeekBar vol_seekBar = (SeekBar) findViewById(R.id.vol_progresss);
		vol_seekBar.setThumb(null);
		vol_seekBar.setProgress(NewRemoteMainActivity.volume);
		vol_seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The volume is sent only when the finger is released, not while the bar
						// is dragged.
						remote.setVolume(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		 			}
		});
		// Network I/O on the main thread is not allowed, so the size request runs on its own
		// thread.
		new Thread() {
			public void run() {
				fetchScreenSize();
			}
		}.start();
		startKeyListener();
		centerCursor();
	}
	/**
	 * Asks the receiver for its screen size, off the main thread: at start and again once a picked
	 * receiver is connected. The reply must arrive in one read of at most 64 bytes, as a width
	 * line and a height line. A non-numeric first line keeps the 1280x720 defaults, and a missing
	 * second line throws into the catch below.
	 */
	void fetchScreenSize() {
		try {
			Socket s = app.getSocket();
			if (s == null) {
				return;
			}
			s.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
			s.getOutputStream().flush();
			byte[] buffer = new byte[64];
			if (s.getInputStream().read(buffer) <= 0)
				return;
			// The whole 64-byte buffer is decoded, so any bytes after the height line come along
			// as extra split parts.
			String[] lines = new String(buffer).split("\r\n");

			if (!isNumeric(lines[0])) {
				return;
			} else {
				String width = lines[0];
				String height = lines[1];
				screen_w = Integer.parseInt(width);
				screen_h = Integer.parseInt(height);
				centerCursor();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void startKeyListener(){
		// Listens on port 12305. Each packet carries one int code.
		keyboardListener= new PacketServer(12305,"keyBoardListenerSocket");
		keyboardListener.setListener(new PacketServer.PacketListener() {
			@Override
			public void onPacketReceived(Packet packet) {
				final int code = new PacketReader(packet).readInt();
				// The packet callback posts to the main-thread handler, because starting or
				// finishing activities belongs on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 1536 asks to open the keyboard, anything else closes it
						if (code==1536){
							openActivity(KeyboardActivity.class);
						}else{
							if(KeyboardActivity.instance!=null) {
		 						KeyboardActivity.instance.finish();
		 						KeyboardActivity.instance=null;
							}
						}
					}
				});
			}
		});
		keyboardListener.start();
	}
	protected void openActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
	@Override
	protected void onResume() {
		// Both sensors run at the fastest rate while the screen is visible. Sensors that are
		// missing, and so are null, are skipped.
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (gyroscope != null) {
			sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
		}
		remote.startMouse(0);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops sensor delivery and the mouse session. onResume starts both again.
		sensorManager.unregisterListener(this);
		remote.stopMouse(0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Also when destroyed without finish (a rotation), so the next screen can take the port.
		if(keyboardListener!=null)
			keyboardListener.stop();
		super.onDestroy();
	}

	private float lastMouseX = -1;
	private float lastMouseY = -1;
    /**
     * Ring-buffer slot of the most recent accelerometer sample in the three histories below.
     */
    private int index = 0;
	private float[] xhistory = new float[10];
    private float[] yhistory = new float[10]; 
    private float[] zhistory = new float[10];
	 
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Higher factor means a smaller delta, which gives larger cursor steps, shorter send
		// intervals and a smaller accelerometer dead zone. Example: 0.85 gives delta of about
		// 0.15.
		float delta = 1.0f - factor;
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// Gyro z rate drives horizontal movement and x rate drives vertical movement. Both are
			// scaled by 30 and truncated to int, so a rate of -1 rad/s gives 30.
			int x = -(int) (event.values[2] * 30);
			int y = -(int) (event.values[0] * 30);
			gyroActive = true;
			if (x != dx || y != dy) {
				// A factor of 1.0 would make delta zero. Clamping to 0.01 keeps the divisor at 1
				// instead of dividing by zero.
				delta = delta <= 0 ? 0.01f : delta;
				dx = x;
				dy = y;
				// Step = reading / (delta*100). Example: x = 30 with delta 0.15 moves the cursor
				// 30/15 = 2 pixels. With delta 0.01 it moves 30 pixels.
				lastX += (1.0f * x) / (1.0f * delta * 100);
				lastY += (1.0f * y) / (1.0f * delta * 100);
				if (lastX > screen_w) {
					lastX = screen_w;
				} else if (lastX < 0) {
					lastX = 0;
				}
				if (lastY > screen_h) {
					lastY = screen_h;
				} else if (lastY < 0) {
					lastY = 0;
				}
			}
			// Sends at most once per delta*100 ms, about 15 ms at factor 0.85, even when the
			// cursor did not move.
			if ((System.currentTimeMillis() - lastSendTime) > delta * 100) {
				lastSendTime = System.currentTimeMillis();
				remote.sendCursorPosition(lastX,lastY, buttonState);
			}
		} else { 
			// Once any gyroscope event has arrived, accelerometer events are ignored until
			// initSensors runs again in onCreate.
			if (gyroActive) {
				return;
			}
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Advances before writing, wrapping 9 to 0, so the first sample lands in slot 1.
			if (index == 9) {
				index = 0;
			} else {
				index++;
			}
			xhistory[index] = -x;
			yhistory[index] = -y;
			zhistory[index] = -z;
			float currentX = -x;
			float currentY = -y;
			boolean refresh = false;
			// -1 marks "no reading yet". The first sample only seeds the reference and sends
			// nothing.
			if (lastMouseX == -1 || lastMouseY == -1) {
				lastMouseX = currentX;
				lastMouseY = currentY;
			} else {
				// Dead zone: an axis updates its reference only when it differs from the reference
				// by more than delta.
				if (Math.abs(currentX - lastMouseX) > delta ) {
					lastMouseX = currentX;
					refresh = true;
				}
				if (Math.abs(currentY - lastMouseY) > delta ) {
					lastMouseY = currentY;
					refresh = true;
				}
				if (refresh) {
					long timestamp = System.currentTimeMillis();
					long diff = (timestamp - lastSendTime);
					// Allows at most one accelerometer send per millisecond.
					if (diff > 0) {
						lastSendTime = timestamp;
						if(remote != null)
						remote.sendAccelerometerData(trimmedMean(xhistory),trimmedMean(yhistory), buttonState);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			// The pad consumes every event. In gyro mode, down sends 0 and up sends 1 at the
			// current cursor, then both reset buttonState to -1. Any other action marks it as
			// ACTION_MOVE for the following sensor sends.
			case R.id.full_touchPad_mouse:
				if (gyroActive) {
					buttonState = event.getAction();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						remote.sendCursorPosition(lastX,lastY,1);
						buttonState = -1;
						vibrator.vibrate(100L);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						remote.sendCursorPosition(lastX,lastY,0);
						buttonState = -1;
					} else {
						buttonState = MotionEvent.ACTION_MOVE;
					}
				} else {
					// In accelerometer mode, ACTION_DOWN (0) stays in buttonState after the down
					// send, so the sensor sends that follow carry it until up.
					buttonState = event.getAction();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						remote.sendAccelerometerData(trimmedMean(xhistory),trimmedMean(yhistory), 1);
						buttonState = -1;
						vibrator.vibrate(100L);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						remote.sendAccelerometerData(trimmedMean(xhistory),trimmedMean(yhistory), 0);
					} else {
						buttonState = MotionEvent.ACTION_MOVE;
					}
				}
				return true;
			// Non-up events return false so the button's own touch handling still runs.
			case R.id.home:
				if (event.getAction() == MotionEvent.ACTION_UP)
					remote.sendKey(KeyEvent.KEYCODE_HOME);
				else
					return false;
				break;
			case R.id.back:
				if (event.getAction() == MotionEvent.ACTION_UP){
					remote.sendKey(KeyEvent.KEYCODE_BACK);
					}
				else
					return false;
				break;
			// Unlike the other buttons, this one returns false on every action and does not
			// vibrate.
			case R.id.keyboard:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(this, KeyboardActivity.class);
					startActivity(intent);
				}
				return false;
			case R.id.calibrate:
				if (event.getAction() == MotionEvent.ACTION_UP)
					centerCursor();
				else
					return false;
				break;
			default:
				return false;
		}
		// Reached only by the up branches that break, namely home, back and calibrate.
		vibrator.vibrate(100L);
		return false;
	}
	private float loadFactor(){
		// getPreferences is private to this activity, so other screens do not see this factor.
		SharedPreferences refValues =this.getPreferences(Context.MODE_PRIVATE);
		return refValues.getFloat("DELTA_ACCELEROMETER", 0.85f);
	}
	private void saveFactor(float value){
		SharedPreferences refValues =this.getPreferences(Context.MODE_PRIVATE);
		Editor editor = refValues.edit();
		editor.putFloat("DELTA_ACCELEROMETER",value );
		editor.apply();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's result supplies the device address and port. The port falls back to 2012
		// when the extra is missing.
		if(requestCode==20&&resultCode==Activity.RESULT_OK){
			int port = data.getIntExtra("devicePort", 2012);
			String addr = data.getStringExtra("deviceIp");
			// Closes the old connection's streams and socket one by one, so a failure in one step
			// does not skip the others.
			Socket s = app.getSocket();
			if (s != null) {
				try {
					s.getOutputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					s.getInputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(!TextUtils.isEmpty(addr)) {
				// Connects off the main thread, which may not use the network.
				new Thread(() -> {
					try {
						// Connection attempts give up after 3 s. app.connect then replaces the 6.5
						// s read timeout with its own 500 ms one.
						Socket socket = new Socket();
						socket.connect(new InetSocketAddress(InetAddress.getByName(addr), port), 3000);
						socket.setSoTimeout(6500);
						app.connect(socket,addr,port);
						fetchScreenSize();
						// A fresh session is built after app.connect so it is created against the
						// new connection, and the mouse is started on it.
						remote = new RemoteSession(app);
						remote.startMouse(0);
					} catch (UnknownHostException ue) {
						ue.printStackTrace();
					} catch (SocketTimeoutException se) { 
					} catch (IOException e) {
						e.printStackTrace();
					}
				}).start();
			}

		}else if(requestCode==20&&resultCode==Activity.RESULT_CANCELED){
			// A cancelled picker leaves no receiver, so the screen closes.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void finish() {
		// Stops the mouse and the key listener, waits 100 ms and sends stop again.
		remote.stopMouse(0);
		if(keyboardListener!=null)
			keyboardListener.stop();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		remote.stopMouse(0);
		// A screen launched from the launcher also drops the app-wide connection, which stops
		// HeartBeatServer, and clears the storage directory after a further 500 ms wait.
		if (getIntent().getAction()!=null&&getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			try  	{  
				Thread.sleep(500);  
			}catch  (InterruptedException  e)  {  
				e.printStackTrace();  
			};
			app.connect(null,null,0);
			app.setStorageDir(null);
		}
		super.finish();
	}
	public void onClickClose(View v){
		finish();
	}
}

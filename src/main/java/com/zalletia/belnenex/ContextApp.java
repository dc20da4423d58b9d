/*
 * Application object that holds the app-wide receiver connection and device feature flags. connect
 * closes any open previous socket, stores the new socket, address and port, and saves the address
 * and port to the "settings" preferences. It then tunes a non-null socket and starts
 * HeartBeatServer, or stops that service when the socket is null. A feature string given through
 * setFeatureInfo is parsed for an "sn=0x…" hex value whose bits set DeviceCapability flags, and
 * local hardware features are recorded once in onCreate.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.remotedebug.RemoteDebugApplication;
import com.belnenex.mirror.MirrorManager;

import java.io.File;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextApp extends RemoteDebugApplication {
	/**
	 * Static copy of the last connected address, updated by every connect call, null after a
	 * disconnect.
	 */
	public static String currentServerIp;
	private Socket serverSocket;
	private String serverIp;
	private int serverPort;
	private int sessionId;
	private File storageDir;
	private String deviceName = "";
	private int listenPort = 8888;
	/**
	 * Static, so hasFeatureFlags can read it without an instance. It is replaced only through
	 * setFeatureInfo.
	 */
	private static String featureInfo = "";

	/**
	 * True only when the hex value after "sn=0x" has both bit 10 and bit 8 set. Example: 0x500
	 * (1280 = 1024 + 256) passes and 0x400 does not. Up to 8 hex digits are read as an unsigned
	 * 32-bit value, so a set top bit does not make it negative.
	 */
	public static boolean hasFeatureFlags() {
		if (!TextUtils.isEmpty(featureInfo)) {
			Pattern pattern = Pattern.compile("sn=0x([0-9a-fA-F]{1,8})");
			Matcher m = pattern.matcher(featureInfo);
			if (m.find()) {
				Log.e("RemoteApp", "feature is " + m.group(1));
				long featureFlag = Long.parseLong(m.group(1), 16);
				 
				if ((featureFlag >> 10) % 2 == 1 && (featureFlag >> 8) % 2 == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Records camera, autofocus, microphone, flash and the "org.chromium.arc.device_management"
	 * system feature in DeviceCapability.
	 */
	private void checkFeatures() {
		DeviceCapability.setHasCamera(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
		DeviceCapability.setHasAutofocus(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
		DeviceCapability.setArcDevice(getPackageManager().hasSystemFeature("org.chromium.arc.device_management"));
		DeviceCapability.setHasMicrophone(getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
		DeviceCapability.setHasFlash(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
	}

	public String getDeviceName() {
		return deviceName;
	}

	private void saveServerIp(String serverIp) {
		Context context = getApplicationContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// commit writes synchronously, unlike apply.
		sharedPrefs.edit().putString("server_ip", serverIp).commit();
	}
	
	private void saveServerPort(int serverPort) {
		Context context = getApplicationContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		sharedPrefs.edit().putInt("server_port", serverPort).commit();
	}

	public File getStorageDir() {
		return storageDir;
	}

	public int getListenPort() {
		return listenPort;
	}

	public String getServerIp() {
		return serverIp;
	}

	public Socket getSocket() {
		return serverSocket;
	}

	public int getServerPort() {
		return serverPort;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setFeatureInfo(String featureInfo) {
		ContextApp.featureInfo = featureInfo;
		applyFeatures();
	}

	public void setStorageDir(File storageDir) {
		this.storageDir = storageDir;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	/**
	 * Reopens with the address and port already stored, keeping them unchanged.
	 */
	public void reconnect(Socket s) {
		connect(s, serverIp, serverPort);
	}

	public void connect(Socket s, String addr, int port) {
		// An already-closed socket is skipped. Streams are closed before the socket inside one
		// try, so a failure stops the remaining closes.
		if (this.serverSocket != null && !this.serverSocket.isClosed()) {
			try {
				serverSocket.getInputStream().close();
				serverSocket.getOutputStream().close();
				serverSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.serverSocket = s;
		this.serverIp = addr;
		currentServerIp = addr;
		this.serverPort = port;
		// Also saved when null, as happens on a disconnect.
		saveServerIp(addr);
		saveServerPort(port);
		if (s != null)
			try {
				serverSocket.setTcpNoDelay(true);
				serverSocket.setTrafficClass(0x14);
				// Reads on the shared socket time out after 500 ms.
				serverSocket.setSoTimeout(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		if(s!=null) 
			startService(new Intent(getApplicationContext(), HeartBeatServer.class)); 
		else
			stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		checkFeatures();
		final MirrorManager manager = MirrorManager.getInstance();
		manager.init(this);
	}

	/**
	 * Sets the extended flag from bit 21 of the hex value. Example: 0x200000 sets it and 0x100000
	 * does not. When no match is found, the flag is left as it was.
	 */
	private void applyFeatures() {
		if (!TextUtils.isEmpty(featureInfo)) {
			Pattern pattern = Pattern.compile("sn=0x([0-9a-fA-F]{1,8})");
			Matcher m = pattern.matcher(featureInfo);
			if (m.find()) {
				Log.e("RemoteApp", "feature is " + m.group(1));
				long featureFlag = Long.parseLong(m.group(1), 16);
				DeviceCapability.setExtendedFeature((featureFlag >> 21) % 2 == 1);
			}
		}
	}

	public void connectWithName(Socket s, String addr, String deviceName, int port) {
		this.deviceName = deviceName;
		connect(s, addr, port);
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}

/*
 * Runs discovery on a background thread that sends one datagram and collects answers until its
 * deadline. Each answer becomes a result Intent and a saved serial, appended on the UI thread in
 * the same order as the adapter's rows, so a tapped position picks both. Choosing either a listed
 * device or a typed IP sets the result and finishes the activity.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belnenex.sharp.R;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import widget.toast.util.ToastUtil;

/**
 * Lists the receivers that answer a "discover" datagram, or takes a typed IP, and returns the
 * chosen one as the extras deviceIp, devicePort, deviceName and speakerPort.
 */
public class FindDeviceActivity extends Activity {
    /**
     * Discovery datagrams go to this UDP port, and answers are read on the same socket, which the
     * system binds to a free local port.
     */
    private static final int DISCOVERY_PORT = 2013;
    /**
     * How long answers are collected after the request goes out.
     */
    private static final long SEARCH_MS = 3000;
    /**
     * devices, serials and the adapter's rows are appended together only on the UI thread and stay
     * aligned: list position n is devices[n] with serials[n].
     */
    private final List<Intent> devices = new ArrayList<>();
    private final List<String> serials = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText ipField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device);
        ipField = findViewById(R.id.et_ip);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.lv_devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(devices.get(position), serials.get(position)));
        findViewById(R.id.btn_connect).setOnClickListener(v -> connectTyped());
        // The target defaults to the limited broadcast address; a saved discovery_address can
        // point it at a subnet broadcast or at one host.
        String address = PreferenceManager.getDefaultSharedPreferences(this).getString("discovery_address", "255.255.255.255");
        new Thread(() -> discover(address), "discovery").start();
    }

    /**
     * Sends "discover" and lists every answer (name=, port=, speaker= and sn= lines; the IP is the
     * datagram's source) that arrives within the search time.
     */
    private void discover(String address) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] request = "discover".getBytes();
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), DISCOVERY_PORT));
            long end = System.currentTimeMillis() + SEARCH_MS;
            byte[] buffer = new byte[512];
            while (System.currentTimeMillis() < end) {
                // Each receive waits only for the time left, at least 1 ms, since a timeout of 0
                // would block without limit. With 1200 ms left the timeout is 1200. When it
                // expires, receive throws SocketTimeoutException, which ends the search.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                Properties fields = new Properties();
                // Parses the answer as key=value lines. A missing name falls back to the IP, and a
                // missing port or speaker to 2012 and 25123, the same defaults a typed IP gets.
                fields.load(new StringReader(new String(answer.getData(), 0, answer.getLength())));
                String ip = answer.getAddress().getHostAddress();
                String name = fields.getProperty("name", ip);
                // A non-numeric port or speaker value throws NumberFormatException, which ends the
                // whole search rather than skipping this answer.
                Intent device = device(ip, name, Integer.parseInt(fields.getProperty("port", "2012")),
                        Integer.parseInt(fields.getProperty("speaker", "25123")));
                runOnUiThread(() -> {
                    devices.add(device);
                    // Stored with the sn= prefix, the same form ConnectionManager saves as
                    // device_sn.
                    serials.add("sn=" + fields.getProperty("sn", ""));
                    adapter.add(name + "  " + ip);
                });
            }
        } catch (SocketTimeoutException e) {
            // the search time is up
        } catch (IOException | NumberFormatException e) {
            Log.w("FindDevice", "discovery failed: " + e.getMessage());
        }
    }

    private static Intent device(String ip, String name, int port, int speakerPort) {
        return new Intent().putExtra("deviceIp", ip).putExtra("deviceName", name)
                .putExtra("devicePort", port).putExtra("speakerPort", speakerPort);
    }

    private void connectTyped() {
        String ip = ipField.getText().toString().trim();
        // Only an IPv4-style dotted address passes; host names are refused with a toast.
        if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
            ToastUtil.makeText(this, getString(R.string.find_ip_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        // A typed IP gets the default ports and its own text as the name, with a null serial.
        choose(device(ip, ip, 2012, 25123), null);
    }

    /**
     * A typed IP has no feature word, so the saved one is kept.
     */
    private void choose(Intent device, String serial) {
        if (serial != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("device_sn", serial).apply();
        }
        setResult(RESULT_OK, device);
        finish();
    }
}

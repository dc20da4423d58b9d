package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import com.belnenex.sharp.R;

/**
 * Shows where a browser on the same Wi-Fi reaches the phone's web server: this phone's Wi-Fi
 * address and the server's port (extra "port").
 */
public class UploadActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        String address = "http://" + ip + ":" + getIntent().getStringExtra("port") + "/";
        ((TextView) findViewById(R.id.upload_address)).setText(address);
    }
}

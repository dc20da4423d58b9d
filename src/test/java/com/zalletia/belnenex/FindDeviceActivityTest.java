package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.belnenex.sharp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
    private Receiver receiver;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The receiver answers with the word sn=0x500, which a chosen entry must save as
        // device_sn.
        receiver = Receivers.start().features("sn=0x500", false, false, 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes the address before the activity reads it.
        prefs.edit().putString("discovery_address", "127.0.0.1").commit();
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void choosingAFoundReceiverReturnsItAndKeepsItsFeatureWord() throws Exception {
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_devices);
        // The list fills through the main looper, so the looper is idled on each poll until an
        // entry shows.
        Receivers.await("a found receiver", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getCount() > 0;
        });
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent found = shadowOf(activity).getResultIntent();
        assertEquals("127.0.0.1", found.getStringExtra("deviceIp"));
        assertEquals(receiver.port, found.getIntExtra("devicePort", 0));
        assertEquals("Stand-in Receiver", found.getStringExtra("deviceName"));
        assertEquals(25123, found.getIntExtra("speakerPort", 0));
        assertEquals("sn=0x500", prefs.getString("device_sn", null));
    }

    @Test
    public void aTypedIpIsCheckedAndBackingOutReturnsNothing() {
        // The IP_VIEW action with the isResancontrol extra brings up the address field and connect
        // button used below.
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class,
                new Intent("com.zalletia.IP_VIEW").putExtra("isResancontrol", true)).setup().get();
        EditText ip = activity.findViewById(R.id.et_ip);
        // An empty field, an octet over 255 and only three octets each fail; the screen stays open
        // and toasts find_ip_invalid.
        for (String bad : new String[]{"", "300.1.2.3", "10.0.0"}) {
            ip.setText(bad);
            activity.findViewById(R.id.btn_connect).performClick();
            assertFalse(bad, activity.isFinishing());
            assertEquals(activity.getString(R.string.find_ip_invalid), ShadowToast.getTextOfLatestToast());
        }
        ip.setText("127.0.0.1");
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent typed = shadowOf(activity).getResultIntent();
        assertEquals("127.0.0.1", typed.getStringExtra("deviceName"));
        // A typed address has no name or ports of its own, so the result uses the address as the
        // name, with fixed ports.
        assertEquals(2012, typed.getIntExtra("devicePort", 0));
        assertEquals(25123, typed.getIntExtra("speakerPort", 0));

        FindDeviceActivity other = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        // Backing out of a fresh finder finishes it with RESULT_CANCELED.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}

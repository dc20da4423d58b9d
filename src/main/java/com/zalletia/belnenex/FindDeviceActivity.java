package com.zalletia.belnenex;

import android.app.Activity;

/**
 * Compile-only placeholder until the device finder is merged; replace with that file.
 */
public class FindDeviceActivity extends Activity {
}

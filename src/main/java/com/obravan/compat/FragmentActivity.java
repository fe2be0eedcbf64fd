package com.obravan.compat;

import android.app.Activity;

/**
 * Activity base of the screens that ad and analytics plug-ins drive.
 */
public class FragmentActivity extends Activity {
}

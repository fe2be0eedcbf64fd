package com.obravan.app;

import android.app.Activity;

/**
 * The screen the splash opens when the update info asks for a resource update.
 */
public class UpdateActivity extends Activity {
}

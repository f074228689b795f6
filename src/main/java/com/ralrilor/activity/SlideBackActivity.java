/*
 * Base of the secondary screens. They use only what Activity gives, so it adds nothing.
 */
package com.ralrilor.activity;

import android.app.Activity;

public class SlideBackActivity extends Activity {
}

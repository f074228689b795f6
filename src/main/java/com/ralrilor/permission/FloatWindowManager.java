/*
 * Calls and alerts open over other apps, which needs the permission to draw over them. When it is
 * missing, the dialog asks the user to grant it and opens the system's (or Meizu's) screen for it.
 */
package com.ralrilor.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dingbell.ralrilor.R;

public class FloatWindowManager {

	private static FloatWindowManager instance;

	public Dialog dialog;

	public static FloatWindowManager getInstance() {
		if (instance == null) {
			instance = new FloatWindowManager();
		}
		return instance;
	}

	/**
	 * 没有悬浮窗权限时提示用户去开启
	 */
	public void applyOrShowFloatWindow(final Context context) {
		if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new AlertDialog.Builder(context).setMessage(R.string.float_window_hint)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (RomUtils.checkIsMeizuRom()) {
							MeizuUtils.applyPermission(context);
						} else {
							context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + context.getPackageName())));
						}
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}
}

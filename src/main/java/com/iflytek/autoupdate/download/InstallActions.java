/*
 * Action names for install broadcasts, prefixed with AppInfo's package name. That name is set only
 * by constructing AppInfo, which must happen before this class initializes.
 */
package com.iflytek.autoupdate.download;

import com.iflytek.autoupdate.app.AppInfo;

public class InstallActions {

	public static final String INSTALL_START_ACTION = AppInfo.getPackageName()
			+ ".action.install_start";
	public static final String INSTALL_COMPLETE_ACTION = AppInfo
			.getPackageName() + ".install_complete";
	public static final String INSTALL_FAILURE_ACTION = AppInfo
			.getPackageName() + ".install_failure";
}

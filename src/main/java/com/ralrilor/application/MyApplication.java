/*
 * The application object: gives the app context to code without one, keeps the play screens
 * (so that a lost link closes them all with playExit; the other screens added are kept by
 * nobody, as nothing reads them), sets up the image loader and applies the language chosen in
 * the settings. The system property "serverip" points the bootstrap server at another machine;
 * without it Config.serverip keeps its default.
 */
package com.ralrilor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {

	private static MyApplication instance;

	/**
	 * 播放相关界面，playExit时全部关闭
	 */
	private List<Activity> playActivityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Config.serverip = System.getProperty("serverip", Config.serverip);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 设置里选的语言在重启应用后仍然有效
		String language = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS).getString("Language", "DEFAULT");
		if (!language.equals("DEFAULT")) {
			Configuration config = getResources().getConfiguration();
			config.locale = language.equals("SIMPLIFIED_CHINESE") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
			getResources().updateConfiguration(config, null);
		}
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public void addActivity(Activity activity) {
	}

	public void addPlayActivity(Activity activity) {
		playActivityList.add(activity);
	}

	/**
	 * 关闭所有播放相关界面
	 */
	public void playExit() {
		for (Activity activity : playActivityList) {
			activity.finish();
		}
		playActivityList.clear();
	}
}

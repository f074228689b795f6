/*
 * The application object: gives the app context to code without one, keeps the open screens
 * (the play screens apart, so that a lost link closes them all with playExit), and sets up the
 * image loader. The system property "serverip" points the bootstrap server at another machine;
 * without it Config.serverip keeps its default.
 */
package com.ralrilor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	private static MyApplication instance;

	private List<Activity> activityList = new ArrayList<Activity>();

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
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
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

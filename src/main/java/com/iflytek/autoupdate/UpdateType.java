package com.iflytek.autoupdate;

public enum UpdateType {
	/** 无需更新 */
	NoNeed,
	/** 有新版本 */
	Need
}

package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {

	/**
	 * 检查更新的结果回调
	 * 
	 * @param errorcode
	 *            0 成功，其它为错误码
	 * @param result
	 *            更新信息，出错时为null
	 */
	void onResult(int errorcode, UpdateInfo result);
}

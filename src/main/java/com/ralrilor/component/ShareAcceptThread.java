/*
 * Runs sendShareResult with the account and device from msg off the caller's thread. Any exception
 * it throws is swallowed, so failure leaves no trace.
 */
package com.ralrilor.component;

// 发送设备分享结果"1"的线程
class ShareAcceptThread extends Thread{
	private final MsgPush msg;
	ShareAcceptThread(Function.NotificationBroadcastReceiver notificationBroadcastReceiver, MsgPush msg) {
		this.msg = msg;
		

	}

	@Override
	public void run() {
		try {
			Function.userEngine.sendShareResult(msg.getAccount(), msg.getDevID(),"1");
		} catch (Exception e) {
		}
	}
	
}

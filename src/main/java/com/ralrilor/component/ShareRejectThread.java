/*
 * Sends a "0" share result for the account and device held in msg, running the call on its own
 * thread. Unchecked exceptions from it end the thread.
 */
package com.ralrilor.component;

class ShareRejectThread extends Thread{
	private final MsgPush msg;
	ShareRejectThread(Function.NotificationBroadcastReceiver notificationBroadcastReceiver, MsgPush msg) {
		this.msg = msg;
		
	}

	@Override
	public void run() {
		Function.userEngine.sendShareResult(msg.getAccount(), msg.getDevID(),"0");
	}
	
}

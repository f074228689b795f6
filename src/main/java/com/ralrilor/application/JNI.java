/*
 * Bridges to the native library through static native methods covering video decoding, P2P
 * connection and control, audio capture and playback, recording, and a service socket. The library
 * loads once, when the class is first initialized, so every method here depends on that load
 * having succeeded.
 */
package com.ralrilor.application;

public class JNI 
{	
	
	
	static {
        // If loading fails, an UnsatisfiedLinkError is thrown at class initialization, and the
        // class is unusable from then on.
        System.loadLibrary("native");
    }
	
	public static native int DecodeInit();										//解码库初始化
	public static native int DecodeRelease();
	public static native int getFrame(Object jbuf);								//获取一帧视频
	public static native int getFrameSize(Integer width,Integer height);
	public static native int getSocket();
	
	public static native int P2Pinit(String key);
	public static native int P2PDeinit();
	public static native int P2PCheck(int session);
	public static native int PTZ(int session,int ch,int cmd,String data,int len);
	public static native int P2Pconnect(String did);
	public static native int P2PDisconnect(int session);
	public static native int getffmpegv();
	
	public static native int connectService(String host);
	
	public static native int initService();
	public static native String recvBuff(Integer code);
	public static native String getString(String host,char cmd,String xml,int len);
	public static native String peizhi(char cmd,byte[] data,int len);
	public static native String peizhi0(char cmd,String data,int len);
	public static native String listFile(String path);
	public static native int sendfile(String filename);
	public static native int pauseCmd();
	public static native int closeSocket();
	/**
	 * Aout treats a return of 0 as "a frame was copied into jbuf" and any other value as "nothing
	 * ready yet".
	 */
	public static native int getAudioFrame(Object jbuf);
	public static native int initVencBuf();
	public static native int encodeAudioG711(int session, int ch, byte[] data, int len);
	public static native int recvPicFromP2P(int session,int ch,Object jbuf);
	public static native int recvVencFromP2P(int session,int ch);
	/**
	 * Aout calls this on its own thread with ch set to 1, passing the frame size in samples.
	 */
	public static native int recvAudioFromP2P(int session,int ch,int size);
	public static native int initRecord(String path,int width,int height);
	public static native String cmdFromP2P(int session,int ch,int cmd,String data,int len);
	public static native int loopRecord();
	public static native int stopRecord();
	public static native int heartBeat(char cmd,String xml,int len);
}

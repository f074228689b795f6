/*
 * Plays mono 16-bit PCM audio pulled from native code through an AudioTrack, using two threads.
 * init builds the track and starts a receive thread that passes the session and frame size to
 * JNI.recvAudioFromP2P. playBuffer starts a play thread that polls JNI.getAudioFrame into the
 * shared audioBuf and writes each ready frame to the track. Call init before playBuffer, because
 * the play thread reads mAudioTrack and size. stop ends playback only, while release also waits
 * for the receive thread and then frees the track.
 */
package com.ralrilor.application;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class Aout {

	/**
	 * 初始化AudioTrack
			1. getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
			2. new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode)
			3. mAudioTrack.play()
			4. AudioTrack.write(byte[] audioData, int offsetInBytes, int sizeInBytes)
			5. stop();
			6. release();
	 */
	
	
	private ByteBuffer audioBuf=ByteBuffer.allocateDirect(4096);
	/**
	 * Frame length in samples, set by init; each write sends twice this many bytes.
	 */
	private int size;
	private int session;
	
	private AudioTrack mAudioTrack;
	private static final String TAG = "LibVLC/aout";

	public void init(int audioSamplerate,int session) {
		int minSize = AudioTrack.getMinBufferSize(audioSamplerate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		System.out.println("Aout --> minBufferSize = " + minSize);
		
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioSamplerate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize,
				AudioTrack.MODE_STREAM);
			
		// 16-bit samples per frame, rounded up to whole blocks of 320 bytes
		this.size=(minSize/320+1)*320/2;
		this.session=session;
		
		// A second init does not start another receive thread.
		if(recvThread==null)
		{
			recvThread= new audioRecvThread();
			recvThread.start();
		}
	}
	/**
	 * 释放资源
	 */
	public void release() {
		if(playThread!=null)
		{
			playThread.isRunning=false;
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playThread=null;
		}
		// No stop flag is set here, so this join returns only after recvAudioFromP2P returns.
		if(recvThread!=null)
		{
			try {
				recvThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recvThread=null;
		}
		  
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

		
	public void playBuffer()
	{	
		if(playThread==null)
		{
			playThread= new audioPlayThread();
			playThread.isRunning=true;
			playThread.start();
		}
	}
	public void stop() 
	{
		if(playThread!=null)
		{
			playThread.isRunning=false;
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();				
			}
			playThread=null;
		}
	}
	
	
	private audioRecvThread recvThread=null;
	private audioPlayThread playThread = null;
	class audioPlayThread extends Thread
	{
		
		volatile boolean isRunning=false;
		int ret; 
		@Override
		public void run() {
				AudioTrack track=mAudioTrack;
				try{			
					if(track!=null)
					{
						mAudioTrack.play();
						while(isRunning)
						{							
							ret=JNI.getAudioFrame(audioBuf);
							if(ret==0)
							{
								// A zero result from getAudioFrame means a frame is ready, and
								// size*2 bytes are written. For example, a minSize of 1280 gives
								// (1280/320+1)*320/2 = 800, so each write is 1600 bytes.
								mAudioTrack.write(audioBuf, size*2, AudioTrack.WRITE_BLOCKING);
								audioBuf.rewind();
							}
							else
							{
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						
						// drain the remaining frames
						do{
							ret=JNI.getAudioFrame(audioBuf);
							
						}while(ret==0);
						mAudioTrack.stop();
					}	
				}catch(Exception e){
					e.printStackTrace();
				}
		}
	}

	class audioRecvThread extends Thread
	{
		@Override
		public void run() 
		{	
			int ch=1;
			JNI.recvAudioFromP2P(session,ch,size);
		}
		
	}
	
	
}

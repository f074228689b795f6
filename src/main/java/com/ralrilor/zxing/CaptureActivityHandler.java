/*
 * Runs the scan of MipCaptureActivity: it starts the preview, decodes preview frames one by one on
 * its own thread with zxing, asks for the next frame while nothing is found, and hands the first
 * result (with a grey picture of the frame) to the activity's handleDecode.
 */
package com.ralrilor.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralrilor.activity.MipCaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Uses the looper of the thread that constructs it, which must have one; decoding runs on
 * decodeThread, and results come back here. CameraManager must be initialised and its driver
 * opened before construction, because the constructor starts the preview through it.
 */
public final class CaptureActivityHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final MipCaptureActivity activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	/**
	 * Once false, all later messages are dropped, so handleDecode runs at most once per handler.
	 */
	private boolean running = true;

	public CaptureActivityHandler(MipCaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		multiFormatReader.setHints(hints);
		// The thread is started before getLooper, which waits for the looper and gives null for a
		// thread that was never started.
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		CameraManager.get().startPreview();
		// Only one frame is asked for here; each failed decode asks for the next, so frames are
		// decoded one at a time and never queue up.
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
	}

	/**
	 * 在解码线程中解析一帧
	 */
	private void decode(byte[] data, int width, int height) {
		// The whole frame is the crop, and only its first width × height bytes are read as
		// brightness.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// The picture sent with the result is a smaller grey copy of the frame, built from the
			// luminance source.
			Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			obtainMessage(DECODE_SUCCEEDED, new Object[] { result, barcode }).sendToTarget();
		} catch (ReaderException e) {
			obtainMessage(DECODE_FAILED).sendToTarget();
		} finally {
			// Runs on both success and failure, so no state from this frame stays in the reader.
			multiFormatReader.reset();
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		// DECODE messages never arrive here; they go to decodeHandler.
		switch (message.what) {
		case DECODE_SUCCEEDED:
			running = false;
			Object[] decoded = (Object[]) message.obj;
			activity.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
			break;
		case DECODE_FAILED:
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			break;
		}
	}

	/**
	 * Clears running first, so results that arrive during shutdown are ignored. It then stops the
	 * preview and its pending frame request, quits the decode thread and waits up to 500 ms for
	 * it. A decode still running after that may post later, but running is already false; the
	 * removeMessages calls drop results already queued.
	 */
	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500);
		} catch (InterruptedException e) {
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}

/*
 * Owns the camera of the scanning screen: opens it onto the preview surface, runs the preview,
 * hands single preview frames to the decoder and switches the torch.
 */
package com.ralrilor.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Single instance for the process: init must run before get, which otherwise returns null, and
 * later init calls keep the first context.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	/**
	 * Mirrors the last torch command; openLight and closeLight set it even when no camera is open.
	 */
	private boolean light;

	private CameraManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Does nothing while a camera is open, so a new holder is not attached until closeDriver. The
	 * 90° rotation only turns the on-screen preview; it does not turn the frame bytes given to
	 * requestPreviewFrame.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when there is no back-facing camera; this turns that into
			// an IOException for the caller.
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				camera.setDisplayOrientation(90);
			}
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is set only when the camera lists it; otherwise the default mode
			// stays.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			// Releasing the camera ends the torch, so the flag is cleared with it.
			light = false;
		}
	}

	public void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void stopPreview() {
		if (camera != null) {
			// The pending one-shot callback is cleared first, so no frame from this preview
			// reaches a handler after the stop.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/**
	 * 下一帧预览数据以message发给handler：obj为数据，arg1、arg2为宽、高
	 */
	public void requestPreviewFrame(final Handler handler, final int message) {
		// Delivers only one frame per call, so the receiver must call again for each further
		// frame.
		if (camera != null) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// The preview size is read when the frame arrives, so arg1 and arg2 match this
					// frame's data.
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	public boolean IsLight() {
		return light;
	}

	public void openLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		light = true;
	}

	public void closeLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		light = false;
	}

	private void setFlashMode(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}
}

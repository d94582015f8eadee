/*
 * The camera opens once both the surface exists and the activity is resumed, whichever comes
 * second. Frames are requested one at a time: each goes to a single-thread executor for decoding,
 * and the result is posted back to the main thread. A failed decode asks for the next frame. A
 * success sets found, closes the camera, starts ReceiveActivity with the text and finishes. When
 * the camera supports only plain auto focus, a repeating runnable triggers focus every two
 * seconds.
 */
package com.pelravik.androidmaster.zixing.cap;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.ReceiveActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans the sender's QR code from the camera preview and hands its raw text to ReceiveActivity.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Milliseconds between the end of one auto-focus pass and the start of the next.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 2000;

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private boolean autoFocus = false;
	/**
	 * Once this is true it stays true, stopping frame requests and keeping the camera from
	 * reopening.
	 */
	private boolean found = false;
	private int previewWidth, previewHeight;
	private ExecutorService decodeThread;
	/**
	 * This reader is used only on the single decode thread and is reset after every frame.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.Capture_SurfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new executor is made on every resume, because onPause shuts the old one down.
		decodeThread = Executors.newSingleThreadExecutor();
		// When the surface survived the pause, the camera opens here; otherwise surfaceCreated
		// opens it.
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		decodeThread.shutdownNow();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	private void openCamera() {
		// Both onResume and surfaceCreated call this, so the guard keeps the camera from opening
		// twice.
		if (camera != null || found) {
			return;
		}
		try {
			// If no camera faces back, camera 0 is used.
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
			camera = Camera.open(cameraId);
			// The info is read again for the chosen id, because after the loop it may hold another
			// camera's data.
			Camera.getCameraInfo(cameraId, info);
			camera.setDisplayOrientation(getDisplayOrientation(info));
			camera.setPreviewDisplay(surfaceHolder);

			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			autoFocus = false;
			// Continuous focus needs no help; only FOCUS_MODE_AUTO needs the repeating focus
			// runnable.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				camera.setParameters(parameters);
				autoFocus = true;
			}
			// The size is read after the parameters are set, so decoding uses the frame size the
			// camera actually delivers.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;

			camera.startPreview();
			if (autoFocus) {
				// The first focus pass starts at once, and its callback schedules the next.
				focusRunnable.run();
			}
			requestFrame();
		} catch (Exception e) {
			e.printStackTrace();
			closeCamera();
			Toast.makeText(this, getString(R.string.Capture_CameraError), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void closeCamera() {
		// The focus loop stops first, so no autoFocus call reaches a released camera.
		handler.removeCallbacks(focusRunnable);
		if (camera != null) {
			// The frame callback is cleared before the preview stops and the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private int getDisplayOrientation(Camera.CameraInfo info) {
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's image is mirrored; for example, orientation 270 at rotation 90
			// gives (360 − 0) % 360 = 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// For example, a back camera with orientation 90 gives 90 at rotation 0, and 0 at rotation
		// 90.
		return (info.orientation - degrees + 360) % 360;
	}

	private final Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			if (camera == null) {
				return;
			}
			try {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera c) {
						// The next pass is scheduled two seconds after this one ends, whether or
						// not it succeeded.
						handler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL);
					}
				});
			} catch (RuntimeException e) {
				// autoFocus can throw at a bad moment; the loop retries later instead of stopping.
				handler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL);
			}
		}
	};

	private void requestFrame() {
		if (camera != null && !found) {
			// A one-shot callback delivers a single frame, so no new frame arrives until the
			// previous decode asks for one; only one decode runs at a time.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera c) {
		// Frames that arrive after closing or after a success are dropped.
		if (camera == null || found || data == null) {
			return;
		}
		// The size is copied here, so the decode thread uses this frame's values even if the
		// camera reopens later.
		final int width = previewWidth;
		final int height = previewHeight;
		decodeThread.execute(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, width, height);
				// Handling returns to the main thread, where the camera is used.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							onResult(text);
						} else {
							requestFrame();
						}
					}
				});
			}
		});
	}

	private String decode(byte[] data, int width, int height) {
		// The full frame is given as a luminance source that reads only the Y plane at the start
		// of the preview buffer, without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return reader.decode(bitmap).getText();
		} catch (ReaderException e) {
			// Frames with no readable code throw ReaderException, which means "try the next
			// frame".
			return null;
		} finally {
			// The reset runs on every path, so no state carries over from one frame to the next.
			reader.reset();
		}
	}

	private void onResult(String text) {
		// A second result that was posted before found was set is ignored.
		if (found) {
			return;
		}
		found = true;
		closeCamera();
		Intent intent = new Intent(this, ReceiveActivity.class);
		// The raw decoded text is passed under the key "result".
		intent.putExtra("result", text);
		startActivity(intent);
		// Finishing removes the scanner, so pressing back does not return to it.
		finish();
	}
}

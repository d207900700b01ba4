/*
 * Shows the camera preview and decodes each preview frame with the ZXing QR reader, ending on the
 * first frame that holds a code. The camera is opened in onResume and released in onPause, and the
 * surface comes and goes through the holder callbacks. The preview starts only once both the
 * camera and the surface exist, whichever arrives second. A decoded frame becomes a RESULT_OK
 * intent carrying the text and the format name; frames without a code are skipped.
 */
package air.SmartLog.android;

import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR 코드 읽기 (IntentIntegrator 가 시작하는 화면): 카메라 미리보기에서 코드를 찾으면
 * RESULT_OK 와 SCAN_RESULT (내용), SCAN_RESULT_FORMAT 으로 끝난다.
 */
public class QRCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Non-null only from a successful Camera.open in onResume until onPause releases it.
	 */
	private Camera mCamera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview needs it to attach the
	 * display.
	 */
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		((SurfaceView) findViewById(R.id.zxing_barcode_scanner)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
			mCamera.setPreviewCallback(this);
			// If the surface is not ready yet, surfaceCreated starts the preview later.
			if (mHolder != null) startPreview();
		} catch (Exception e) {
			Util.log(e.toString());
			// The activity ends without calling setResult, so the caller receives Android's
			// default RESULT_CANCELED.
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The frame callback is removed before release so no frame reaches onPreviewFrame for
			// a camera that is already released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Util.log(e.toString());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// The camera can still be null here, when onResume failed or has not run yet; onResume
		// then starts the preview itself.
		if (mCamera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is used with no crop. PlanarYUVLuminanceSource reads only the first
		// width*height bytes, which form the luminance plane of the preview data.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// decode signals a frame with no readable code by throwing a ReaderException, which
			// the catch below ignores.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("SCAN_RESULT", result.getText());
			intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 이 화면에는 코드가 없다: 다음 화면을 기다린다
		}
	}
}

package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.evrilio.EvrilioOpenDoor.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR scanner: shows the camera preview, decodes its frames as QR codes and, on the first code
 * read, returns RESULT_OK with the code's text in the extra "returnedData".
 */
public final class CaptureActivity extends Activity implements Camera.PreviewCallback {

  /**
   * One reader serves every frame. It is reset after each attempt.
   */
  private final QRCodeReader reader = new QRCodeReader();
  private Camera camera;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.capture);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The camera is held only while the activity is in front and is released in onPause.
    camera = Camera.open();
    try {
      camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
    } catch (IOException e) {
      // Sin superficie no hay vista previa, pero los fotogramas siguen llegando.
    }
    // Frames are delivered whether or not the surface could be set.
    camera.setPreviewCallback(this);
    camera.startPreview();
  }

  @Override
  protected void onPause() {
    if (camera != null) {
      // The callback is cleared before stopping and releasing, so no frame reaches a released
      // camera.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    super.onPause();
  }

  public void onPreviewFrame(byte[] data, Camera camera) {
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The luminance plane of the preview frame is read whole: no crop offset, not mirrored.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        data, size.width, size.height, 0, 0, size.width, size.height, false);
    try {
      Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
      Intent intent = new Intent();
      intent.putExtra("returnedData", result.getText());
      setResult(RESULT_OK, intent);
      // The first frame that decodes ends the scan.
      finish();
    } catch (ReaderException e) {
      // Ningún código en este fotograma: se espera al siguiente.
    } finally {
      // Runs both after a decode and after a miss, so no state from one frame carries into the
      // next.
      reader.reset();
    }
  }
}

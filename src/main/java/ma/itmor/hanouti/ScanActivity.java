/*
 * Reads one barcode for MainActivity's SCAN request. The rear camera's preview is shown on a
 * SurfaceView built in code, and each preview frame's luminance (the Y plane that leads an NV21
 * frame) is decoded with ZXing until a code is read. The text is returned under the extra
 * "barcode". A camera that can't be opened ends with RESULT_CANCELED and a message under "error";
 * back is a plain cancel. The camera is released whenever the activity leaves the foreground.
 */
package ma.itmor.hanouti;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        SurfaceView view = new SurfaceView(this);
        holder = view.getHolder();
        holder.addCallback(this);
        setContentView(view);
    }

    // Camera.open() gives the first rear camera, or null when the device has none.
    @Override protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            if (camera == null) throw new Exception();
            camera.setPreviewCallback(this);
            if (holder.getSurface() != null && holder.getSurface().isValid()) surfaceCreated(holder);
        } catch (Exception e) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "Caméra indisponible. Saisissez le code manuellement."));
            finish();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override public void surfaceCreated(SurfaceHolder surface) {
        try { if (camera != null) { camera.setPreviewDisplay(surface); camera.startPreview(); } }
        catch (Exception ignored) {}
    }

    @Override public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder surface) { if (camera != null) camera.stopPreview(); }

    // A frame without a readable code throws NotFoundException and the next frame is tried.
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        try {
            Camera.Size size = source.getParameters().getPreviewSize();
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            source.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("barcode", text));
            finish();
        } catch (Exception ignored) {
        } finally { reader.reset(); }
    }
}

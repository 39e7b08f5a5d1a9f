/*
 * Checks the barcode round trip: the bridge starts ScanActivity, and preview frames are fed to the
 * shadow camera. ScanActivity's result is handed to MainActivity by hand and becomes a barcode or
 * error event for the page. Without the camera permission, scanning asks for it, and a refusal is
 * reported.
 */
package ma.itmor.hanouti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppCase {
  // Job 4: ScanActivity reads an EAN-13 from a preview frame, and the page gets it as a barcode event.
  @Test public void scansBarcodeFromCameraFrame() throws Exception {
    page();
    // With the permission granted, scan() starts ScanActivity for a result instead of requesting
    // the permission.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    bridge.scan();
    idle();
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
    ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, intent).setup();
    Camera camera = ReflectionHelpers.getField(scan.get(), "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    // An NV21 frame holds width × height luminance bytes followed by half as many chroma bytes. An
    // all-zero frame has no code, so the activity keeps running.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    shadowOf(camera).invokePreviewCallback(frame);
    assertFalse(scan.get().isFinishing());
    Arrays.fill(frame, (byte) 255);
    BitMatrix code = new MultiFormatWriter().encode("5901234123457", BarcodeFormat.EAN_13, size.width - 40, size.height / 2);
    // The EAN-13 is drawn black on white into the luminance plane only, 20 px in from the left and
    // a quarter of the height down, leaving white margins around the bars.
    for (int y = 0; y < code.getHeight(); y++) for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) frame[(y + size.height / 4) * size.width + x + 20] = 0;
    shadowOf(camera).invokePreviewCallback(frame);
    ShadowActivity scanned = shadowOf(scan.get());
    assertTrue(scan.get().isFinishing());
    // Robolectric doesn't deliver one activity's result to another, so it is passed to
    // MainActivity here.
    shadowOf(activity).receiveResult(intent, scanned.getResultCode(), scanned.getResultIntent());
    assertEquals("barcode:5901234123457", last());
    scan.pause();
    assertTrue(shadowOf(camera).isReleased());

    shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, new Intent().putExtra("error", "Caméra indisponible. Saisissez le code manuellement."));
    assertEquals("error:Caméra indisponible. Saisissez le code manuellement.", last());
    // A cancel with no data sends nothing, leaving only the barcode and error events.
    shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, events().size());
  }

  @Test public void deniedCameraIsReported() {
    page();
    bridge.scan();
    idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("error:Autorisation refusée. Vous pouvez l’activer dans les réglages Android.", last());
  }
}

/*
 * Checks that product photos requested from the CDN host through the WebViewClient are scaled to
 * 256 px wide, returned as WebP, written to the product-photos folder and served from there again.
 * ProductCdn serves files from a temporary folder. Native graphics mode lets Bitmap encode and
 * decode real images.
 */
package ma.itmor.hanouti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.ProductCdn;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppCase {
  private WebResourceResponse image(String url) { return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url)); }

  /**
   * A photo that can't be served comes back as an SVG whose text contains Photo indisponible.
   */
  private static void assertPlaceholder(WebResourceResponse response) throws Exception {
    assertEquals("image/svg+xml", response.getMimeType());
    assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Photo indisponible"));
  }

  // Job 10: a CDN photo is downscaled to a 256 px WebP, cached on disk and served from there.
  @Test public void servesDownscaledCachedPhotos() throws Exception {
    File folder = Files.createTempDirectory("cdn").toFile();
    new File(folder, "images").mkdir();
    // 375 × 250 keeps its ratio at 256 wide: 250 × 256 / 375 = 170.67, rounded to 171.
    Bitmap photo = Bitmap.createBitmap(375, 250, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(new File(folder, "images/pain.png"))) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
    Files.writeString(new File(folder, "images/notes.png").toPath(), "pas une image");
    ProductCdn.start(folder);
    String url = "https://" + ProductCdn.HOST + "/images/pain.png";
    try {
      WebResourceResponse response = image(url);
      assertEquals("image/webp", response.getMimeType());
      Bitmap served = BitmapFactory.decodeStream(response.getData());
      assertEquals(256, served.getWidth());
      assertEquals(171, served.getHeight());
      // A file that isn't an image, a missing file and a host other than the CDN each get the
      // placeholder.
      assertPlaceholder(image("https://" + ProductCdn.HOST + "/images/notes.png"));
      assertPlaceholder(image("https://" + ProductCdn.HOST + "/images/absente.png"));
      assertPlaceholder(ReflectionHelpers.<PhotoCache>getField(activity, "photos").open("https://example.com/images/pain.png"));
    } finally {
      ProductCdn.stop();
    }
    // Only the one decodable photo is cached, under a 64-hex-digit name; WebP files begin with
    // RIFF.
    String[] cached = new File(activity.getFilesDir(), "product-photos").list();
    assertEquals(1, cached.length);
    assertTrue(cached[0].matches("[0-9a-f]{64}\\.webp"));
    assertEquals("RIFF", new String(Files.readAllBytes(new File(activity.getFilesDir(), "product-photos/" + cached[0]).toPath()), 0, 4, StandardCharsets.US_ASCII));
    // Asked after ProductCdn has stopped, so this answer comes from the cache.
    WebResourceResponse again = image(url);
    assertEquals("image/webp", again.getMimeType());
    assertEquals(256, BitmapFactory.decodeStream(again.getData()).getWidth());
  }
}

package ma.itmor.hanouti;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The start: launches MainActivity (create, start, resume) and prints what came of it. Not part of the test run. */
public class Launch extends AppCase {
  @Test public void launch() throws Exception {
    String url = shadowOf(web).getLastLoadedUrl();
    try (InputStream page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url)).getData()) {
      String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("loaded: " + url + "\nbridge Native: " + (bridge != null ? "registered" : "missing")
          + "\ntitle: " + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    }
  }
}

/*
 * Checks MainActivity's start and its links to the outside: a relaunch with a saved backup
 * document, the page served from bundled assets at hanouti.local, https-only links and the back
 * button. Events sent before the page reports that it has finished loading wait in pendingEvents.
 * They are delivered once it has.
 */
package ma.itmor.hanouti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppCase {
  // Job 1: a restart with a connected backup writes it while the page loads; the events wait for the page.
  @Test public void startOpensDatabaseLoadsPageAndQueuesEvents() throws Exception {
    assertEquals("", bridge.save(STATE1, 0));
    Uri uri = Uri.parse("content://backup.test/auto.json");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, written);
    // Storing the document's URI under the backup preferences makes the relaunch below act as with
    // a connected backup.
    RuntimeEnvironment.getApplication().getSharedPreferences("backup", 0).edit().putString("uri", uri.toString()).commit();
    // Relaunches MainActivity, which finds the snapshot saved above and the stored URI.
    start();
    assertEquals("https://hanouti.local/index.html", shadowOf(web).getLastLoadedUrl());
    assertNotNull(bridge);
    try (Cursor c = activity.openOrCreateDatabase("hanouti.db", 0, null).rawQuery("SELECT name FROM sqlite_master WHERE name='snapshots'", null)) { assertTrue(c.moveToFirst()); }
    // The backup write happens before the page has finished loading, so its two backup-status
    // events wait in pendingEvents.
    await(() -> written.size() > 0 && ReflectionHelpers.<List<?>>getField(activity, "pendingEvents").size() == 2);
    bridge.forgetPrinter();
    // Only the finish of the URL the activity loaded releases the queue; another page's finish
    // leaves it, so no event has been evaluated yet.
    shadowOf(web).getWebViewClient().onPageFinished(web, "https://hanouti.local/other.html");
    idle();
    assertEquals(List.of(), events());
    page();
    // Queued events come out in order: the info from forgetPrinter comes after the two backup
    // statuses.
    assertEquals(List.of("backup-status:", "backup-status:", "info:La prochaine impression demandera de choisir une imprimante."), events());
  }

  private String serve(String url) throws Exception {
    WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
    return r.getMimeType() + " " + new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  // Job 2: only the listed assets of hanouti.local are served, and navigation stays there.
  @Test public void servesBundledPageOnly() throws Exception {
    String page = serve("https://hanouti.local/index.html");
    assertTrue(page.startsWith("text/html <!doctype html>") && page.contains("Native.load()"));
    assertEquals(page, serve("https://hanouti.local/"));
    // An unlisted file, a path with .. and another host all get an empty text/plain answer.
    assertEquals("text/plain ", serve("https://hanouti.local/secret.txt"));
    assertEquals("text/plain ", serve("https://hanouti.local/photos/../index.html"));
    assertEquals("text/plain ", serve("https://example.com/index.html"));
    WebViewClient client = shadowOf(web).getWebViewClient();
    // true keeps the WebView from navigating, so foreign URLs are kept out while hanouti.local
    // pages load.
    assertTrue(client.shouldOverrideUrlLoading(web, get("https://example.com/")));
    assertFalse(client.shouldOverrideUrlLoading(web, get("https://hanouti.local/index.html")));
  }

  // Job 11: https links leave the app, other schemes are dropped.
  @Test public void opensOnlyHttpsLinks() {
    // http is dropped without a message; only https starts an ACTION_VIEW intent.
    bridge.openUrl("http://example.com/");
    idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge.openUrl("https://example.com/produit");
    idle();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/produit", view.getDataString());
  }

  // Job 12: the page's handleBack decides; otherwise "Fermer" closes the app.
  @Test public void backAsksPageThenOffersToClose() {
    activity.onBackPressed();
    assertEquals("window.handleBack&&window.handleBack()", shadowOf(web).getLastEvaluatedJavascript());
    // The page's answer arrives as the JavaScript result text: "true" means the page handled back,
    // so no dialog appears.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Fermer Hanouti ?", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }
}

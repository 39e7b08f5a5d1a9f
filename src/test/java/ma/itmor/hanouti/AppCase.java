/*
 * Base for the Robolectric tests. Each test starts from a newly launched MainActivity, its WebView
 * (read by reflection) and the bridge registered under the name Native. A WebView shadow records
 * every evaluated script, so events() can rebuild the window.onNative calls the app made. await()
 * drives the main looper while background work finishes. get() builds the requests that the
 * WebViewClient is asked to handle.
 */
package ma.itmor.hanouti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Launches MainActivity as Android does and reads the events that it sends to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppCase.RecordingWebView.class)
public abstract class AppCase {
  static final String STATE1 = "{\"schema\":1,\"revision\":1,\"settings\":{\"paper\":58},\"products\":[]}";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  MainActivity.Bridge bridge;

  /** Keeps every script that the app evaluates, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static because Robolectric creates the shadow instances itself; start() clears the list so
     * earlier scripts don't show up in a later launch's events.
     */
    static final List<String> scripts = new ArrayList<>();
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
  }

  @Before public void start() {
    RecordingWebView.scripts.clear();
    // setup() takes the activity through create, start and resume, so the page load has already
    // been requested when the fields below are read.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = ReflectionHelpers.getField(activity, "web");
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
  }

  /** The WebView finishes loading the URL that the activity asked for. */
  void page() { shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds, as background work posts back to it. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds, each round running what background threads
    // posted; on timeout the failure message lists the events seen.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
    assertTrue(events().toString(), condition.getAsBoolean());
  }

  /** The window.onNative calls so far, each as "type:value". */
  static List<String> events() {
    List<String> out = new ArrayList<>();
    for (String s : RecordingWebView.scripts) if (s.startsWith("window.onNative&&")) {
      // For a script of the form window.onNative&&window.onNative("error","Ticket invalide."), the
      // text between the first parenthesis and the final character is wrapped in brackets, parsed
      // as ["error","Ticket invalide."] and listed as error:Ticket invalide.; text that isn't
      // valid JSON fails the test.
      try { JSONArray a = new JSONArray("[" + s.substring(s.indexOf('(') + 1, s.length() - 1) + "]"); out.add(a.getString(0) + ":" + a.getString(1)); }
      catch (JSONException e) { throw new AssertionError(s, e); }
    }
    return out;
  }

  static String last() { List<String> e = events(); return e.isEmpty() ? "" : e.get(e.size() - 1); }

  static WebResourceRequest get(String url) {
    // Builds the request as a dynamic proxy: getUrl gives the parsed URL, getMethod gives GET, and
    // every other method answers null, so only those two carry data.
    return (WebResourceRequest) Proxy.newProxyInstance(AppCase.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("getMethod") ? "GET" : null);
  }
}

/*
 * Drives each AppUpdater plugin method the way the page's JavaScript does. `post()` hands a JSON
 * message to the WebView's androidBridge interface, `call()` pumps the main looper until the
 * answer comes back as evaluated JavaScript, and `resolved()` or `rejected()` unpack it. `setUp()`
 * generates a self-signed keystore with keytool once, serves a seeded 200,000-byte APK over local
 * HTTPS, makes `HttpsURLConnection` trust that server, and launches the activity. The server
 * records each Range header and `call()` keeps every message sent to the page, so the tests can
 * check resumed downloads and progress events as well as the files left in the cache's updates
 * folder.
 */
package mg.groupecpe.mobile.appupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import mg.groupecpe.mobile.MainActivity;
import mg.groupecpe.mobile.MainActivityTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each plugin call made as the page's JavaScript makes it, through the running app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {

  /**
   * Filled once from a Random seeded with 7, so every run serves the same bytes and the same hash.
   */
  private static final byte[] APK = new byte[200_000];
  /**
   * Static, so key generation is skipped while the class stays loaded.
   */
  private static File keystore;

  static {
    new Random(7).nextBytes(APK);
  }

  private MainActivity activity;
  private WebView webView;
  private File updates;
  private HttpsServer server;
  private String base;
  /**
   * The Range header of each partial request, in arrival order; a fresh download must leave this
   * empty.
   */
  private final List<String> ranges = new ArrayList<>();
  /**
   * Every fromNative message decoded by `call()`, including listener events that answer other
   * callbackIds.
   */
  private final List<JSONObject> toPage = new ArrayList<>();
  /**
   * callbackId counter, incremented before use so the first id is "1".
   */
  private int nextId;

  @Before
  public void setUp() throws Exception {
    if (keystore == null) {
      keystore = File.createTempFile("server", ".p12");
      // Deleted at once so that keytool creates the keystore itself instead of finding an empty
      // file at that path.
      keystore.delete();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "secret", "-alias", "server",
          "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
      assertEquals(0, keytool.waitFor());
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) {
      ks.load(in, "secret".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore serves as trust store, so the client accepts the server's self-signed
    // certificate.
    tmf.init(ks);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // These are process-wide defaults, so any `HttpsURLConnection` created afterwards in this JVM
    // uses this trust and hostname rule.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));

    // Port 0 lets the system pick a free port, which is read back to build `base`.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String range = exchange.getRequestHeaders().getFirst("Range");
      byte[] body = APK;
      int status = 200;
      // /short.apk always sends the first 500 bytes with status 200 and ignores Range. Any path
      // other than /app.apk gets an empty 404, and only /app.apk honours Range.
      if (path.equals("/short.apk")) {
        body = Arrays.copyOf(APK, 500);
      } else if (!path.equals("/app.apk")) {
        status = 404;
        body = new byte[0];
      } else if (range != null) {
        ranges.add(range);
        // Strips every non-digit, so "bytes=70000-" gives 70000; this holds only for the
        // open-ended "bytes=N-" form.
        int from = Integer.parseInt(range.replaceAll("\\D", ""));
        body = Arrays.copyOfRange(APK, from, APK.length);
        status = 206;
      }
      // For `HttpServer`, a length of -1 means no body, while 0 would mean a chunked body.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "https://127.0.0.1:" + server.getAddress().getPort();

    activity = MainActivityTest.launch();
    webView = activity.getBridge().getWebView();
    // The cache subfolder where the tests place files and check what the plugin leaves.
    updates = new File(activity.getCacheDir(), "updates");
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void canInstallAnswersWhatThePackageManagerAllows() throws Exception {
    // The shadow package manager decides what `canRequestPackageInstalls` reports, so each answer
    // can be set before the call.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(resolved(call("canInstall", "{}")).getBoolean("granted"));
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    assertFalse(resolved(call("canInstall", "{}")).getBoolean("granted"));
  }

  @Test
  public void openInstallSettingsStartsTheUnknownAppsScreenForThisApp() throws Exception {
    assertTrue(call("openInstallSettings", "{}").getBoolean("success"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    // The settings screen must target this app's own package through a "package:" URI.
    assertEquals(Uri.parse("package:mg.groupecpe.mobile"), started.getData());
  }

  @Test
  public void downloadAndVerifyReturnsTheVerifiedFileWithProgress() throws Exception {
    // The progress listener is registered first, without waiting for an answer, so progress events
    // carry this callbackId in `toPage`.
    String listener = post("addListener", "{\"eventName\":\"progress\"}");
    JSONObject ret = resolved(call("downloadAndVerify",
        "{\"apkUrl\":\"" + base + "/app.apk\",\"sha256\":\"" + sha256(APK).toUpperCase() + "\"}"));

    assertEquals(sha256(APK), ret.getString("sha256"));
    assertArrayEquals(APK, Files.readAllBytes(new File(ret.getString("path")).toPath()));
    assertTrue(ranges.isEmpty());
    long last = 0;
    JSONObject tick = null;
    // Each progress event must raise done strictly and report total 200,000; the last one must
    // reach 200,000 with pct 100.
    for (JSONObject message : toPage) {
      if (message.getString("callbackId").equals(listener) && message.has("data")) {
        tick = message.getJSONObject("data");
        assertTrue(tick.getLong("done") > last);
        assertEquals(APK.length, tick.getLong("total"));
        last = tick.getLong("done");
      }
    }
    assertNotNull(tick);
    assertEquals(APK.length, last);
    assertEquals(100, tick.getInt("pct"));
  }

  @Test
  public void downloadAndVerifyResumesAPartialFileWithRange() throws Exception {
    updates.mkdirs();
    // A 70,000-byte partial file must make the plugin send exactly one "bytes=70000-" request. The
    // server then answers 206 with the remaining 130,000 bytes.
    Files.write(new File(updates, "pending.apk.part").toPath(), Arrays.copyOf(APK, 70_000));

    JSONObject ret = resolved(call("downloadAndVerify",
        "{\"apkUrl\":\"" + base + "/app.apk\",\"size\":" + APK.length + "}"));

    assertEquals(Arrays.asList("bytes=70000-"), ranges);
    assertEquals(sha256(APK), ret.getString("sha256"));
    assertArrayEquals(APK, Files.readAllBytes(new File(ret.getString("path")).toPath()));
  }

  @Test
  public void downloadAndVerifyRejectsBadUrlHttpErrorAndWrongSha256() throws Exception {
    // A plain http URL must be refused as BAD_URL, a 404 as DOWNLOAD_FAILED, and the hash of one
    // zero byte as SHA256_MISMATCH.
    assertEquals("BAD_URL", rejected(call("downloadAndVerify",
        "{\"apkUrl\":\"http://127.0.0.1/app.apk\"}")));
    assertEquals("DOWNLOAD_FAILED", rejected(call("downloadAndVerify",
        "{\"apkUrl\":\"" + base + "/missing.apk\"}")));
    assertEquals("SHA256_MISMATCH", rejected(call("downloadAndVerify",
        "{\"apkUrl\":\"" + base + "/app.apk\",\"sha256\":\"" + sha256(new byte[1]) + "\"}")));
    // `list()` returns null for a missing folder, so this also requires the folder to exist and be
    // empty after the failures.
    assertEquals(0, updates.list().length);
  }

  @Test
  public void downloadAndVerifyRejectsAFileShorterThanTheGivenSize() throws Exception {
    // The server sends 500 bytes while the size says 300,000, so the short result must be refused
    // and discarded.
    assertEquals("DOWNLOAD_FAILED", rejected(call("downloadAndVerify",
        "{\"apkUrl\":\"" + base + "/short.apk\",\"size\":300000}")));
    assertEquals(0, updates.list().length);
  }

  @Test
  public void installOpensTheSystemInstallerThroughTheFileProvider() throws Exception {
    assertEquals("FILE_MISSING", rejected(call("install",
        "{\"path\":\"" + new File(updates, "pending.apk") + "\"}")));

    updates.mkdirs();
    File apk = new File(updates, "pending.apk");
    Files.write(apk.toPath(), APK);
    assertTrue(call("install", "{\"path\":\"" + apk + "\"}").getBoolean("success"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    // The installer gets a content URI under the fileprovider authority with the "updates" path
    // segment, plus a read grant so it can open the file.
    assertEquals(Uri.parse("content://mg.groupecpe.mobile.fileprovider/updates/pending.apk"),
        started.getData());
    assertEquals("application/vnd.android.package-archive", started.getType());
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void cleanupEmptiesTheUpdatesFolder() throws Exception {
    updates.mkdirs();
    Files.write(new File(updates, "pending.apk").toPath(), APK);
    Files.write(new File(updates, "pending.apk.part").toPath(), APK);
    // Both the finished file and the partial file must be removed.
    assertTrue(call("cleanup", "{}").getBoolean("success"));
    assertEquals(0, updates.list().length);
  }

  /** Posts the page's message to Capacitor's androidBridge; returns its callbackId. */
  private String post(String method, String options) throws Exception {
    String id = String.valueOf(++nextId);
    // This is the object the WebView exposes to JavaScript as androidBridge; `postMessage` takes
    // the same JSON string that the page's script would send.
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "AppUpdater")
        .put("methodName", method).put("options", new JSONObject(options)).put("type", "message")
        .toString());
    return id;
  }

  /**
   * Makes the call and runs the main looper until the bridge answers it with
   * window.Capacitor.fromNative(...); every message to the page is kept.
   */
  private JSONObject call(String method, String options) throws Exception {
    String id = post(method, options);
    // Remembered so that only scripts evaluated after this post are decoded.
    String seen = shadowOf(webView).getLastEvaluatedJavascript();
    // Limited to 30 seconds of wall time. Download work finishes off the main thread, so an idle
    // looper means sleep 5 ms and look again rather than give up.
    long deadline = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < deadline) {
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(5);
        continue;
      }
      // One task at a time, so each evaluated script is read before a later one replaces it.
      shadowOf(Looper.getMainLooper()).runOneTask();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != seen && js.startsWith("window.Capacitor.fromNative(")) {
        seen = js;
        // 28 is the length of "window.Capacitor.fromNative(", and the last character, the closing
        // parenthesis, is dropped, leaving just the JSON argument.
        JSONObject message = new JSONObject(js.substring(28, js.length() - 1));
        toPage.add(message);
        // Messages for other ids, such as progress events, are kept and the loop goes on.
        if (message.getString("callbackId").equals(id)) return message;
      }
    }
    throw new AssertionError("no answer to " + method);
  }

  private static JSONObject resolved(JSONObject answer) throws Exception {
    // The whole answer becomes the assertion message, so a failing test shows what came back.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private static String rejected(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    // Returns the error message, which the tests compare with codes such as BAD_URL.
    return answer.getJSONObject("error").getString("message");
  }

  /**
   * Lower-case hex with two digits per byte, 64 characters for a SHA-256 digest.
   */
  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}

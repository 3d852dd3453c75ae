/*
 * Exposes the update steps to the web layer as Capacitor plugin methods, and each method hands its
 * work to one shared AppUpdater. downloadAndVerify downloads and hashes on a new thread and keeps
 * the call alive while doing so. It emits "progress" events and resolves with the path and hash
 * unless a supplied expected hash differs. install then takes that path. canInstall and
 * openInstallSettings handle the unknown-sources permission, which exists only from Android 8, and
 * cleanup empties the update cache folder.
 */
package mg.groupecpe.mobile.appupdater;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Pont Capacitor entre le front et {@link AppUpdater} :
 *   downloadAndVerify({ apkUrl, sha256?, size? }) -> { path, sha256 }  (+ tick "progress")
 *   install({ path })
 *   canInstall() -> { granted }
 *   openInstallSettings()
 *   cleanup()
 *
 * Si {@code sha256} est fourni et ne correspond pas au fichier téléchargé, le plugin
 * rejette avant de rendre le chemin.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

  private final AppUpdater engine = new AppUpdater();

  @PluginMethod
  public void canInstall(PluginCall call) {
    // « Installer des apps » n'existe qu'à partir d'Android 8 ; avant, tout est autorisé.
    boolean granted =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    JSObject ret = new JSObject();
    ret.put("granted", granted);
    call.resolve(ret);
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent i =
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    }
    call.resolve();
  }

  @PluginMethod
  public void downloadAndVerify(PluginCall call) {
    final String apkUrl = call.getString("apkUrl");
    // Lowercased to match the lowercase hex from sha256; the empty default turns the hash check
    // off.
    final String expectedSha = call.getString("sha256", "").toLowerCase();
    // A size of 0 or less tells download the size is unknown, so any length is accepted.
    final long expectedSize = call.getData().optLong("size", 0L);
    if (apkUrl == null || !apkUrl.startsWith("https://")) {
      call.reject("BAD_URL");
      return;
    }
    call.setKeepAlive(true); // résolu plus tard depuis le thread de téléchargement
    new Thread(
            () -> {
              try {
                File file =
                    engine.download(
                        getContext(),
                        apkUrl,
                        expectedSize,
                        (done, total) -> {
                          JSObject ev = new JSObject();
                          ev.put("done", done);
                          ev.put("total", total);
                          // For example, done 512000 and total 2048000 give 25; when download
                          // reports total -1, pct is -1.
                          ev.put("pct", total > 0 ? Math.round(done * 100.0 / total) : -1);
                          notifyListeners("progress", ev);
                        });
                // Garantie d'intégrité : on ne rend le chemin que si le code correspond.
                String sha = engine.sha256(file);
                if (!expectedSha.isEmpty() && !sha.equals(expectedSha)) {
                  // Deletes every file in the update folder, including the mismatched APK, so it
                  // cannot be installed later.
                  engine.cleanup(getContext());
                  call.reject("SHA256_MISMATCH");
                  return;
                }
                JSObject ret = new JSObject();
                ret.put("path", file.getAbsolutePath());
                ret.put("sha256", sha);
                call.resolve(ret);
              } catch (Exception e) {
                // Catches the IOException from download or sha256; after a network error the .part
                // file is kept so the next call can resume.
                call.reject("DOWNLOAD_FAILED", e.getMessage() != null ? e.getMessage() : "erreur inconnue", e);
              } finally {
                // In finally so the kept-alive call is released on every path, including the
                // mismatch return.
                call.release(getBridge());
              }
            })
        .start();
  }

  @PluginMethod
  public void install(PluginCall call) {
    String path = call.getString("path", "");
    File file = new File(path);
    // A missing path defaults to "", which names no existing file, so it ends here.
    if (!file.exists()) {
      call.reject("FILE_MISSING");
      return;
    }
    try {
      engine.install(getContext(), file);
      call.resolve();
    } catch (Exception e) {
      call.reject("INSTALL_FAILED", e.getMessage(), e);
    }
  }

  @PluginMethod
  public void cleanup(PluginCall call) {
    engine.cleanup(getContext());
    call.resolve();
  }
}

package mg.groupecpe.mobile.appupdater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Cœur natif de la mise à jour : télécharge l'APK (reprise via HTTP Range), calcule
 * son SHA-256 et ouvre l'installeur système.
 */
public class AppUpdater {

  /** Délais de connexion / lecture (ms). */
  private static final int CONNECT_TIMEOUT = 15000;
  private static final int READ_TIMEOUT = 30000;
  /**
   * One 64 KiB buffer size serves both the download loop and the hashing loop.
   */
  private static final int BUF = 64 * 1024;

  /** Progression du téléchargement (appelée avec l'octet cumulé et le total). */
  public interface ProgressCb {
    void on(long downloadedBytes, long totalBytes);
  }

  /**
   * Télécharge {@code url} dans {@code cacheDir/updates/pending.apk}. Reprend à la
   * fin d'un .part existant via l'en-tête Range. {@code expectedSize} (si > 0)
   * garantit qu'on ne rend jamais un fichier tronqué ; ≤ 0 = inconnu, accepté.
   * Lève IOException si le réseau ou la taille échoue (après une erreur réseau, le
   * .part est conservé pour une reprise au prochain essai).
   */
  public File download(Context ctx, String url, long expectedSize, ProgressCb cb)
      throws IOException {
    File dir = new File(ctx.getCacheDir(), "updates");
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("dossier de mise à jour non créable");
    File part = new File(dir, "pending.apk.part");
    File apk = new File(dir, "pending.apk");
    // L'ancienne copie éventuelle est supprimée.
    if (apk.exists() && !apk.delete()) throw new IOException("ancien APK non supprimable");

    // The resume offset is the size already on disk; with no .part file the download starts at
    // byte 0.
    long resumeFrom = part.exists() ? part.length() : 0;
    // Reprise inutile : le .part a déjà toute la taille attendue → on repart de zéro.
    if (expectedSize > 0 && resumeFrom >= expectedSize) {
      part.delete();
      resumeFrom = 0;
    }

    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(CONNECT_TIMEOUT);
    conn.setReadTimeout(READ_TIMEOUT);
    conn.setInstanceFollowRedirects(true);
    if (resumeFrom > 0) {
      // Open-ended range from the offset: with 1000 bytes on disk this sends "bytes=1000-".
      conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
    }
    try {
      int code = conn.getResponseCode();
      boolean append;
      if (code == HttpURLConnection.HTTP_PARTIAL) {
        append = resumeFrom > 0; // 206 sans reprise demandée : on repart de zéro
      } else if (code == HttpURLConnection.HTTP_OK) {
        append = false; // Range ignoré/absent → flux complet, on écrase le .part
        resumeFrom = 0;
      } else {
        throw new IOException("HTTP " + code);
      }
      if (!append && part.exists() && !part.delete()) {
        throw new IOException("fichier partiel non supprimable");
      }

      long contentLen = conn.getContentLengthLong();
      // The expected size wins. Otherwise a 206 length counts only the remaining bytes, so 1000
      // resumed plus 4000 sent gives 5000. The total is -1 when unknown.
      long total;
      if (expectedSize > 0) total = expectedSize;
      else if (contentLen >= 0) total = resumeFrom + contentLen;
      else total = -1;

      long done = resumeFrom;
      long lastTick = -1; // -1 = rien d'annoncé encore → 1re progression garantie
      byte[] buf = new byte[BUF];
      try (InputStream in = conn.getInputStream();
          OutputStream out = new FileOutputStream(part, append)) {
        int n;
        while ((n = in.read(buf)) != -1) {
          out.write(buf, 0, n);
          done += n;
          // Tick au moins tous les 1 % (ou à la 1re récupération, ou en fin).
          if (total <= 0
              || lastTick < 0
              || done - lastTick >= total / 100
              || done == total) {
            // Every chunk reports when the total is unknown, or below 100 bytes where total / 100
            // is 0. For 50 MB it reports about every 500 KB.
            cb.on(done, total);
            lastTick = done;
          }
        }
        out.flush();
      }

      // The size is read from disk rather than from the counter, so resumed bytes are included.
      long got = part.length();
      if (expectedSize > 0 && got != expectedSize) {
        part.delete(); // tronqué → jamais rendu ; forcera un réessai complet
        throw new IOException("taille incomplète : " + got + "/" + expectedSize);
      }
      // The rename happens only after the size check, so with a known size pending.apk is only
      // ever complete.
      if (!part.renameTo(apk)) throw new IOException("renommage du fichier téléchargé impossible");
      return apk;
    } finally {
      // Runs on every path. A read failure leaves the .part in place, so the next call resumes
      // from it.
      conn.disconnect();
    }
  }

  /** SHA-256 hex (minuscules) du fichier. */
  public String sha256(File f) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (Exception e) {
      // Wrapped so callers handle a single IOException type.
      throw new IOException("SHA-256 indisponible", e);
    }
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[BUF];
      int n;
      while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
    }
    StringBuilder sb = new StringBuilder(64);
    for (byte b : md.digest()) {
      // Each byte gives two lowercase hex digits, high nibble first, so 0x0a becomes "0a". The 32
      // bytes give 64 characters, matching the builder capacity.
      sb.append(Character.forDigit((b >> 4) & 0xf, 16));
      sb.append(Character.forDigit(b & 0xf, 16));
    }
    return sb.toString();
  }

  /**
   * Ouvre l'installeur système sur l'APK, exposé via le FileProvider de l'application.
   */
  public void install(Context ctx, File f) {
    Intent view = new Intent(Intent.ACTION_VIEW);
    // The authority must match the provider declaration, and the file must sit under one of its
    // configured paths, or getUriForFile throws IllegalArgumentException.
    Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
    view.setDataAndType(apkUri, "application/vnd.android.package-archive");
    // NEW_TASK lets a non-Activity context start the installer. The read grant lets the installer
    // open the content URI.
    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    ctx.startActivity(view);
  }

  /** Supprime les fichiers du dossier de mise à jour. */
  public void cleanup(Context ctx) {
    File dir = new File(ctx.getCacheDir(), "updates");
    File[] fs = dir.listFiles();
    // Only direct children are deleted, and delete failures are ignored. A missing folder makes
    // listFiles return null, so nothing happens.
    if (fs != null) for (File f : fs) f.delete();
  }
}

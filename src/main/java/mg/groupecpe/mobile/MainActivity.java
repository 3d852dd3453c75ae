package mg.groupecpe.mobile;

import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import mg.groupecpe.mobile.appupdater.AppUpdaterPlugin;

public class MainActivity extends BridgeActivity {

  /**
   * Plugins must be registered before super.onCreate, which builds the Capacitor bridge from the
   * registered plugins.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Enregistre le plugin natif AppUpdater.
    registerPlugin(AppUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
    applyBarStyle();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Reapplied on every focus gain so the bar icon colours are set again after the window
    // returns.
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      applyBarStyle();
    }
  }

  /**
   * Icônes claires sur la barre d'état, icônes foncées sur la barre de navigation.
   */
  private void applyBarStyle() {
    WindowInsetsControllerCompat ctrl =
      WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (ctrl == null) return;
    ctrl.setAppearanceLightStatusBars(false);      // icônes ÉCLAIRÉES (fond dark)
    ctrl.setAppearanceLightNavigationBars(true);   // icônes foncées (barre claire)
  }
}

/*
 * Activity launched from the quick-settings tile, as described above the class. On its first
 * resume it exits if the tile is disabled, a tunnel is already active or an operation is running.
 * It opens MainActivity if no setup has been saved. Otherwise it asks for VPN consent when needed,
 * starts the tunnel through MainActivity, and finishes, with a toast if the tunnel fails.
 */
package ru.torlanix.tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

/** Short-lived host that shows the VPN consent UI when the tile needs it. */
public final class TileConnectActivity extends Activity {
  private static final int VPN_PERMISSION = 1;
  private boolean started;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Restoring the flag keeps a recreated activity, for example after rotation, from running the
    // flow again.
    started = state != null && state.getBoolean("started");
  }

  @Override protected void onPostResume() {
    super.onPostResume();
    // onPostResume fires again when the consent screen returns; the flag stops a second run.
    if (started) return;
    started = true;
    if (!TunnelTile.enabled(this) || MainActivity.tunnelActive() || MainActivity.operationInProgress()) {
      finish();
      return;
    }
    if (!MainActivity.hasSavedSetup(this)) {
      startActivity(new Intent(this, MainActivity.class));
      finish();
      return;
    }
    Intent permission = VpnService.prepare(this);
    // A null prepare() result means consent was already granted.
    if (permission == null) connect();
    else startActivityForResult(permission, VPN_PERMISSION);
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("started", started);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == VPN_PERMISSION) {
      if (result == RESULT_OK) connect();
      else finish();
    }
  }

  private void connect() {
    // The callback finishes the activity on both success and failure.
    MainActivity.startFromTile(this, connected -> {
      if (!connected) Toast.makeText(this,
          "Не удалось включить туннель. Проверь сеть и профиль.", Toast.LENGTH_LONG).show();
      finish();
    });
  }
}

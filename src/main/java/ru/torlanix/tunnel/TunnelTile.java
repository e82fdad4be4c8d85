/*
 * Drives a Quick Settings tile that shows the tunnel's state and toggles it. The tile reads the
 * "quick_controls" flag and MainActivity's tunnel status each time the system starts listening.
 * refresh asks the system to rebind the tile so that pass runs again. A tap defers to unlockAndRun
 * on the lock screen, then either stops the tunnel or opens TileConnectActivity with the panel
 * collapsed.
 */
package ru.torlanix.tunnel;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class TunnelTile extends TileService {
    /**
     * The flag defaults to true, so the tile works until it is switched off.
     */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("selection", MODE_PRIVATE).getBoolean("quick_controls", true);
    }

    static void refresh(Context context) {
        // Makes the system bind the tile and call onStartListening, so other code can push a fresh
        // state.
        requestListeningState(context, new ComponentName(context, TunnelTile.class));
    }

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound.
        if (tile == null) return;
        boolean allowed = enabled(this);
        boolean active = MainActivity.tunnelActive();
        // A disabled tile shows as unavailable whether or not the tunnel runs.
        tile.setState(!allowed ? Tile.STATE_UNAVAILABLE : active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // setSubtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(allowed ? MainActivity.connectionStatus() : "Отключена в настройках");
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        if (!enabled(this)) return;
        if (isLocked()) unlockAndRun(this::toggle);
        else toggle();
    }

    private void toggle() {
        // Rechecked because unlocking can take time; taps during a start or stop are ignored.
        if (!enabled(this) || MainActivity.operationInProgress()) return;
        if (MainActivity.tunnelActive()) {
            MainActivity.stopFromTile(this);
            return;
        }
        Intent intent = new Intent(this, TileConnectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On API 34 and up the PendingIntent overload is used instead of the Intent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(
                    this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            startActivityAndCollapse(intent);
        }
    }
}

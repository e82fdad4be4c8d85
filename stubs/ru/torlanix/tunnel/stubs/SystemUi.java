/*
 * Stand-in for the parts of the phone's system UI that Robolectric lacks: the quick-settings panel
 * starting a tile's PendingIntent (TileService.startActivityAndCollapse on SDK 34+) and the
 * status bar's "add tile" prompt, which here always answers that the tile was added.
 */
package ru.torlanix.tunnel.stubs;

import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.service.quicksettings.TileService;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowTileService;

public final class SystemUi {
    /** The tile that the last add request named, or null. */
    public static ComponentName requestedTile;

    private SystemUi() {}

    @Implements(TileService.class)
    public static class Tile extends ShadowTileService {
        @Implementation protected void startActivityAndCollapse(final PendingIntent intent) throws PendingIntent.CanceledException {
            intent.send();
        }
    }

    @Implements(StatusBarManager.class)
    public static class StatusBar extends ShadowStatusBarManager {
        @Implementation protected void requestAddTileService(final ComponentName tile, final CharSequence label,
                final Icon icon, final Executor executor, final Consumer<Integer> result) {
            requestedTile = tile;
            executor.execute(() -> result.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
        }

        @Resetter public static void reset() {
            ShadowStatusBarManager.reset();
            requestedTile = null;
        }
    }
}

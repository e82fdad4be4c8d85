/*
 * Checks the quick settings tile end to end under Robolectric. With no saved profile, a tap opens
 * TileConnectActivity, which passes on to MainActivity and finishes. With a profile saved from an
 * invite, the same path asks for VPN consent, connects and shows the tile active with the live
 * connection status as subtitle. A tap on the active tile then stops the tunnel. With quick
 * controls switched off in preferences, the tile is unavailable and a tap starts nothing.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    /**
     * A new service is built on each call. onStartListening makes it refresh its tile, so
     * getQsTile reflects the current state.
     */
    private static TunnelTile tile() {
        final TunnelTile tile = Robolectric.buildService(TunnelTile.class).create().get();
        tile.onStartListening();
        return tile;
    }

    private static Intent clicked(final TunnelTile tile) {
        tile.onClick();
        // The tile starts activities from the application context, so the started intent is read
        // from the application's shadow.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Nothing set up: the tile opens the app; set up: it asks consent, connects, and a click stops. */
    @Test public void tileStartsThroughConsentAndStops() throws Exception {
        assertEquals(Tile.STATE_INACTIVE, tile().getQsTile().getState());
        final Intent open = clicked(tile());
        assertEquals(TileConnectActivity.class.getName(), open.getComponent().getClassName());
        final ActivityController<TileConnectActivity> empty = Robolectric.buildActivity(TileConnectActivity.class, open).setup();
        // With nothing saved, the connect activity forwards to MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(empty.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.get().isFinishing());

        StubServers.start();
        Tunnels.invited(StubServers.invite());
        final TileConnectActivity host = Robolectric.buildActivity(TileConnectActivity.class, clicked(tile())).setup().get();
        // The consent request arrives as an activity-for-result intent, and RESULT_OK grants it.
        final Intent consent = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(consent, Activity.RESULT_OK, null);
        Phone.waitFor(host::isFinishing, 20);
        // A fresh tile is built after connecting, because only a newly listening tile reads the
        // new state.
        final TunnelTile on = tile();
        assertEquals(Tile.STATE_ACTIVE, on.getQsTile().getState());
        Phone.waitFor(() -> MainActivity.connectionStatus().startsWith("Подключено"), 30);
        // The subtitle must equal the status text exactly, not just start with it.
        assertEquals(MainActivity.connectionStatus(), tile().getQsTile().getSubtitle());

        on.onClick();
        // Waits until the tunnel is down and no operation is still running, so a late stop cannot
        // pass unseen.
        Phone.waitFor(() -> !MainActivity.tunnelActive() && !MainActivity.operationInProgress(), 20);
        assertFalse(MainActivity.tunnelActive());
    }

    @Test public void quickControlsOffMakeTheTileUnavailable() {
        // commit writes synchronously, so the tile built next already sees quick controls off.
        Phone.context().getSharedPreferences("selection", 0).edit().putBoolean("quick_controls", false).commit();
        final TunnelTile tile = tile();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        assertEquals("Отключена в настройках", tile.getQsTile().getSubtitle());
        tile.onClick();
        // An unavailable tile ignores the tap, so no activity is started.
        assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

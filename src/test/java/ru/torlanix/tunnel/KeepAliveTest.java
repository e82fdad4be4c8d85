/*
 * Simulates a connected tunnel moving from Wi-Fi to a cellular network and then losing it. Wi-Fi
 * gets empty capabilities, and a mobile network with id 700 is added and marked cellular. Then
 * every network callback registered with the ConnectivityManager shadow is invoked by hand.
 * Sockets must be bound to the new network and the status must name the mobile network. After that
 * network is lost, the screen must show the waiting text while tunnelActive stays true.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.torlanix.tunnel.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @Test public void networkChangeRebindsTheSocketsAndNoNetworkWaits() throws Exception {
        final MainActivity activity = Tunnels.connected();
        final ConnectivityManager connectivity = Phone.context().getSystemService(ConnectivityManager.class);
        final Network wifi = connectivity.getActiveNetwork();
        final Network mobile = ShadowNetwork.newInstance(700);
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Empty capabilities remove every transport from the Wi-Fi network, leaving the cellular
        // network as the only one marked.
        shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());
        shadowOf(connectivity).addNetwork(mobile, info);
        Phone.network(mobile, NetworkCapabilities.TRANSPORT_CELLULAR);
        // Calling onAvailable on each registered callback stands in for the system's own notice
        // that the network is available.
        for (final ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(mobile);

        Phone.waitFor(() -> shadowOf(mobile).boundSocketCount() >= 1, 10);
        // The status check gets a limit of 60 because it is expected only after the sockets have
        // moved to the new network.
        Phone.waitFor(() -> MainActivity.connectionStatus().equals("Подключено · мобильная сеть"), 60);

        shadowOf(connectivity).setNetworkCapabilities(mobile, ShadowNetworkCapabilities.newInstance());
        for (final ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(mobile);
        // The mobile network loses its capabilities and its onLost runs before this wait, so this
        // is the no-network state.
        Phone.waitFor(() -> Phone.text(Tunnels.screen(activity), "Ожидаем сеть") != null, 10);
        // Losing the only network must leave the tunnel active, so it can resume when a network
        // returns.
        assertTrue(MainActivity.tunnelActive());
    }
}

package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.StubServers;
import ru.torlanix.tunnel.stubs.VpnDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test public void toggleConnectsThroughThePeerAndStops() throws Exception {
        StubServers.start();
        final Network wifi = Phone.network(NetworkCapabilities.TRANSPORT_WIFI);
        Phone.install("org.telegram.messenger", "Telegram");
        Phone.context().getSharedPreferences("selection", 0).edit()
                .putStringSet("packages", Set.of("org.telegram.messenger")).commit();
        ShadowVpnService.setPrepareResult(null);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(StubServers.invite()))).setup().get();
        final View screen = activity.getWindow().getDecorView();
        Phone.waitFor(() -> MainActivity.hasSavedSetup(activity) && !MainActivity.operationInProgress(), 20);
        Phone.dialog().dismiss();

        Phone.views(screen, view -> view instanceof NeoToggle).get(0).performClick();
        Phone.waitFor(() -> Phone.text(screen, "Подключено") != null, 30);
        assertEquals(Set.of("org.telegram.messenger"), VpnDevice.allowedApplications);
        assertTrue(shadowOf(wifi).boundSocketCount() >= 1);

        Phone.views(screen, view -> view instanceof NeoToggle).get(0).performClick();
        Phone.waitFor(() -> Phone.text(screen, "Туннель выключен") != null, 20);
    }
}

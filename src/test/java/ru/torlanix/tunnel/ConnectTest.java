package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.VpnDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test public void toggleConnectsOnlyTheChosenAppsThroughThePeerAndStops() throws Exception {
        final MainActivity activity = Tunnels.connected();
        assertEquals(Set.of("org.telegram.messenger"), VpnDevice.allowedApplications);
        final ConnectivityManager connectivity = Phone.context().getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity.getActiveNetwork()).boundSocketCount() >= 1);
        assertTrue(VpnDevice.protectedSockets.size() >= 1);

        Tunnels.toggle(activity);
        Phone.waitFor(() -> Phone.text(Tunnels.screen(activity), "Туннель выключен") != null, 20);
        assertEquals("Выключен", MainActivity.connectionStatus());
    }
}

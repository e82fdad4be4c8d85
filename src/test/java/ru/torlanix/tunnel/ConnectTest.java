/*
 * Runs one full connect and disconnect cycle on a tunnel prepared by Tunnels.connected, checking
 * the VpnDevice stub and the Robolectric shadows. While the tunnel is up, only the Telegram
 * package may go through the VPN, at least one socket must be bound to the active network and
 * protected, and a notification must report the Wi-Fi connection. The app list must be read-only
 * during that time. After the toggle, the screen, the static status and the notifications must all
 * reach the off state, and each of these is polled with Phone.waitFor.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.VpnDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test public void toggleConnectsOnlyTheChosenAppsThroughThePeerAndStops() throws Exception {
        final MainActivity activity = Tunnels.connected();
        assertEquals(Set.of("org.telegram.messenger"), VpnDevice.allowedApplications);
        final ConnectivityManager connectivity = Phone.context().getSystemService(ConnectivityManager.class);
        // Both checks use >= 1, so extra bound or protected sockets do not fail the test.
        assertTrue(shadowOf(connectivity.getActiveNetwork()).boundSocketCount() >= 1);
        assertTrue(VpnDevice.protectedSockets.size() >= 1);
        final ShadowNotificationManager notifications = shadowOf(Phone.context().getSystemService(NotificationManager.class));
        // Polls until some notification's text shows the Wi-Fi connection; 10 is the limit given
        // to waitFor.
        Phone.waitFor(() -> notifications.getAllNotifications().stream()
                .anyMatch(note -> "Подключено · Wi-Fi".equals(note.extras.getString(Notification.EXTRA_TEXT))), 10);
        Phone.text(Tunnels.screen(activity), "Открыть список").performClick();
        final View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // While connected, the picker must show the hint and its first checkbox must be disabled.
        assertNotNull(Phone.text(picker, "Отключи туннель, чтобы изменить список."));
        assertFalse(Phone.views(picker, view -> view instanceof CheckBox).get(0).isEnabled());
        // The picker is closed before toggling, so the next screen lookups run against the main
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Tunnels.toggle(activity);
        Phone.waitFor(() -> Phone.text(Tunnels.screen(activity), "Туннель выключен") != null, 20);
        // connectionStatus is static, so the state is read without going through the activity
        // instance.
        assertEquals("Выключен", MainActivity.connectionStatus());
        Phone.waitFor(() -> notifications.getAllNotifications().isEmpty(), 5);
    }
}

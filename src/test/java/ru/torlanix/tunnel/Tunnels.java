package ru.torlanix.tunnel;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;

import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.StubServers;

/** A user's way to a saved profile, and from there to a running tunnel. */
final class Tunnels {
    private Tunnels() {}

    /** Opens an invite link on a phone with Wi-Fi and Telegram chosen, and waits for the profile. */
    static MainActivity invited(final String link) throws Exception {
        Phone.network(NetworkCapabilities.TRANSPORT_WIFI);
        Phone.install("org.telegram.messenger", "Telegram");
        Phone.context().getSharedPreferences("selection", 0).edit()
                .putStringSet("packages", Set.of("org.telegram.messenger")).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Phone.waitFor(() -> MainActivity.hasSavedSetup(activity) && !MainActivity.operationInProgress(), 20);
        Phone.dialog().dismiss();
        return activity;
    }

    /** Consent given, the toggle clicked, and the handshake confirmed. */
    static MainActivity connected() throws Exception {
        StubServers.start();
        final MainActivity activity = invited(StubServers.invite());
        ShadowVpnService.setPrepareResult(null);
        toggle(activity);
        Phone.waitFor(() -> Phone.text(screen(activity), "Подключено") != null, 30);
        return activity;
    }

    static View screen(final MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static void toggle(final MainActivity activity) {
        Phone.views(screen(activity), view -> view instanceof NeoToggle).get(0).performClick();
    }
}

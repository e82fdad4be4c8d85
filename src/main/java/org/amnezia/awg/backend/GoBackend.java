/*
 * Drives one tunnel at a time through a native engine behind an Android VpnService. setState and
 * reconnect build the interface in turnOn. turnOn passes the interface's descriptor and the config
 * text to awgTurnOn and keeps the returned handle, the descriptor and the tunnel as shared fields,
 * which turnOff clears. The service instance arrives through a static future that
 * VpnService.onCreate completes and onDestroy replaces, so the backend starts the service and then
 * waits on that future. The engine's UDP sockets are set up again each time a tunnel comes up or
 * the network changes. The diagnostic strings record the last outcome for display.
 */
package org.amnezia.awg.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.os.ParcelFileDescriptor;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.tunnel.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs one tunnel in the userspace AmneziaWG engine behind the app's VpnService. The engine is
 * native code reached through the awg* entry points.
 */
public final class GoBackend {
    /**
     * Shared by the notify in updateConnectionNotification and the cancel in onDestroy, so the
     * service removes the same notification it showed.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created in VpnService.onCreate under this id, and the notification builder
     * must use the same id.
     */
    private static final String CHANNEL = "vpn-status";
    /**
     * Completed by VpnService.onCreate and replaced with a fresh, uncompleted future in onDestroy,
     * so getNow(null) yields null whenever no live service instance has registered.
     */
    private static volatile CompletableFuture<VpnService> vpnService = new CompletableFuture<>();

    private final Context context;
    private Tunnel currentTunnel;
    /**
     * -1 means no engine is running; turnOff, getStatistics and setPhysicalNetwork test for a
     * handle of zero or more before using it.
     */
    private int currentTunnelHandle = -1;
    /**
     * Owned by the backend from establish until turnOff closes it, which happens after the engine
     * is turned off.
     */
    private ParcelFileDescriptor tun;
    /**
     * Remembered across tunnels, so a network set before UP is applied by the applySockets call at
     * the end of turnOn.
     */
    private Network physicalNetwork;
    /**
     * Volatile because the getters read these without taking the backend's lock.
     */
    private volatile String serviceDiagnostics = "служба VPN не запускалась";
    private volatile String socketDiagnostics = "сокеты не настраивались";

    public GoBackend(final Context context) {
        // Keeps the application context, which outlives any activity that creates the backend.
        this.context = context.getApplicationContext();
    }

    private static native String awgGetConfig(int handle);

    private static native int awgGetSocketV4(int handle);

    private static native int awgGetSocketV6(int handle);

    private static native void awgTurnOff(int handle);

    /**
     * Returns the handle that the other awg* calls take, or a negative value when the engine
     * rejects the settings.
     */
    private static native int awgTurnOn(String ifName, int tunFd, String settings);

    /**
     * UP starts the VpnService, builds the interface and hands it to the engine; DOWN turns the
     * engine off and stops the service. Either way the tunnel hears of the new state.
     */
    public synchronized Tunnel.State setState(final Tunnel tunnel, final Tunnel.State state, final Config config)
            throws Exception {
        if (state == Tunnel.State.UP) {
            // A running tunnel, this one or another, is turned off first, so only one engine
            // handle and descriptor exist at a time.
            if (currentTunnel != null) turnOff();
            context.startService(new Intent(context, VpnService.class));
            final VpnService service;
            try {
                // Blocks for up to 2 seconds until onCreate completes the future; if the service
                // is already alive it returns at once.
                service = vpnService.get(2, TimeUnit.SECONDS);
            } catch (final TimeoutException error) {
                serviceDiagnostics = "служба VPN не запустилась";
                throw error;
            }
            try {
                turnOn(service, tunnel, config);
            } catch (final Exception error) {
                // Undoes whatever turnOn got as far as doing (an open descriptor, a started
                // engine) and stops the service, so a failed UP leaves nothing running; unlike
                // reconnect, no state callback is sent.
                turnOff();
                service.stopSelf();
                throw error;
            }
            serviceDiagnostics = "туннель запущен";
            tunnel.onStateChange(Tunnel.State.UP);
        } else if (currentTunnel == tunnel) {
            turnOff();
            // getNow does not wait, since the service may already be gone.
            final VpnService service = vpnService.getNow(null);
            if (service != null) service.stopSelf();
            serviceDiagnostics = "туннель остановлен";
            tunnel.onStateChange(Tunnel.State.DOWN);
        }
        // Returns the requested state, not one read back from the engine.
        return state;
    }

    private void turnOn(final VpnService service, final Tunnel tunnel, final Config config) throws Exception {
        final Config.Interface iface = config.getInterface();
        final android.net.VpnService.Builder builder = service.new Builder().setSession(tunnel.getName());
        for (final InetNetwork address : iface.getAddresses()) builder.addAddress(address.getAddress(), address.getMask());
        for (final InetAddress dns : iface.getDnsServers()) builder.addDnsServer(dns);
        // Every allowed IP of every peer becomes a route, so traffic to those ranges enters the
        // interface.
        for (final Config.Peer peer : config.getPeers())
            for (final InetNetwork route : peer.getAllowedIps()) builder.addRoute(route.getAddress(), route.getMask());
        // Config.parse rejects a profile that sets both lists, so at most one of these loops adds
        // anything.
        for (final String application : iface.getIncludedApplications()) builder.addAllowedApplication(application);
        for (final String application : iface.getExcludedApplications()) builder.addDisallowedApplication(application);
        // Falls back to 1280 when the profile sets no MTU; parsed values are limited to 576–65535.
        builder.setMtu(iface.getMtu().orElse(1280));
        builder.setBlocking(true);
        // Android's establish returns null when the app has not been granted VPN permission.
        tun = builder.establish();
        if (tun == null) {
            serviceDiagnostics = "нет разрешения VPN";
            throw new IllegalStateException("VPN permission not granted");
        }
        // The engine uses the descriptor while it runs; it is closed after the engine is off.
        currentTunnelHandle = awgTurnOn(tunnel.getName(), tun.getFd(), config.toAwgUserspaceString());
        // On a negative handle the descriptor stays open here; the caller's catch calls turnOff,
        // which closes it.
        if (currentTunnelHandle < 0) {
            serviceDiagnostics = "движок не запустился (" + currentTunnelHandle + ")";
            throw new IllegalStateException("Engine refused the tunnel");
        }
        // Set only once the engine has started; if applySockets then throws, the caller's turnOff
        // still sees the handle and stops the engine.
        currentTunnel = tunnel;
        // Needs the handle from awgTurnOn to fetch the sockets, so it must run last.
        applySockets(service);
    }

    private void turnOff() throws IOException {
        // The engine stops before the descriptor is closed; called again with nothing running,
        // this only resets the fields.
        if (currentTunnelHandle >= 0) awgTurnOff(currentTunnelHandle);
        currentTunnelHandle = -1;
        currentTunnel = null;
        if (tun != null) tun.close();
        tun = null;
    }

    /**
     * Restarts the engine on a fresh interface with the given config. If that fails the tunnel is
     * down, and hears so.
     */
    public synchronized void reconnect(final Tunnel tunnel, final Config config) throws Exception {
        final VpnService service = vpnService.getNow(null);
        // Only the running tunnel can be reconnected, and only while a service instance is live.
        if (currentTunnel != tunnel || service == null) throw new IllegalStateException("Tunnel is not running");
        // The old engine and interface are torn down before a new interface is established.
        turnOff();
        try {
            turnOn(service, tunnel, config);
        } catch (final Exception error) {
            turnOff();
            service.stopSelf();
            // The old tunnel is already gone at this point, so the failure is reported as DOWN.
            tunnel.onStateChange(Tunnel.State.DOWN);
            throw error;
        }
        serviceDiagnostics = "туннель перезапущен";
    }

    /** Reads the engine's per-peer counters and handshake times. */
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        final Statistics statistics = new Statistics();
        // A tunnel that is not the running one gets empty statistics.
        if (currentTunnel != tunnel || currentTunnelHandle < 0) return statistics;
        final String config = awgGetConfig(currentTunnelHandle);
        if (config == null) return statistics;
        Key key = null;
        long rx = 0, tx = 0, seconds = 0, nanos = 0;
        // Each public_key line starts a new peer, and the lines after it fill in that peer's
        // counters. The appended empty public_key flushes the last peer, and its empty value
        // leaves key null. For example, "public_key=<hex>", "rx_bytes=10",
        // "last_handshake_time_sec=2" and "last_handshake_time_nsec=500000000" add that key with
        // rx 10, tx 0 and 2·1000 + 500 = 2500 ms.
        for (final String line : (config + "\npublic_key=").split("\n")) {
            final int equals = line.indexOf('=');
            if (equals < 0) continue;
            final String name = line.substring(0, equals), value = line.substring(equals + 1);
            switch (name) {
                case "public_key" -> {
                    // Values seen before the first public_key have no key and are never added.
                    if (key != null) statistics.add(key, rx, tx, seconds * 1000 + nanos / 1_000_000);
                    key = value.isEmpty() ? null : Key.fromHex(value);
                    // Resets the counters so a peer missing a field gets 0 rather than the
                    // previous peer's value.
                    rx = tx = seconds = nanos = 0;
                }
                case "rx_bytes" -> rx = Long.parseLong(value);
                case "tx_bytes" -> tx = Long.parseLong(value);
                case "last_handshake_time_sec" -> seconds = Long.parseLong(value);
                case "last_handshake_time_nsec" -> nanos = Long.parseLong(value);
                default -> { }
            }
        }
        return statistics;
    }

    /**
     * Keeps the engine's UDP sockets out of the tunnel and on the given network; null leaves them
     * protected but unbound.
     */
    public synchronized void setPhysicalNetwork(final Network network) throws IOException {
        // Stored even with no tunnel running, so the next turnOn applies it.
        physicalNetwork = network;
        final VpnService service = vpnService.getNow(null);
        if (currentTunnelHandle >= 0 && service != null) applySockets(service);
    }

    private void applySockets(final VpnService service) throws IOException {
        // Copied to a local so the callbacks below use one value even if setPhysicalNetwork
        // changes the field.
        final Network network = physicalNetwork;
        final StringBuilder done = new StringBuilder();
        try {
            SocketSetup.apply(awgGetSocketV4(currentTunnelHandle), awgGetSocketV6(currentTunnelHandle),
                    new SocketSetup.Operations() {
                        @Override public boolean protect(final int socket) {
                            // VpnService.protect keeps this socket's traffic outside the VPN
                            // interface.
                            return service.protect(socket);
                        }

                        @Override public void bind(final int socket) throws IOException {
                            if (network == null) return;
                            // fromFd wraps a duplicate of the descriptor, so closing the wrapper
                            // leaves the engine's socket open.
                            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(socket)) {
                                network.bindSocket(descriptor.getFileDescriptor());
                            }
                        }

                        @Override public void completed(final String family, final int socket) {
                            // Builds the comma-separated "<family> fd <n>" list for the
                            // diagnostics.
                            done.append(done.length() == 0 ? "" : ", ").append(family).append(" fd ").append(socket);
                        }
                    });
            socketDiagnostics = done + (network == null ? " без сети" : " в сети " + network);
        } catch (final IOException error) {
            // Keeps the sockets finished before the failure, then the error message.
            socketDiagnostics = (done.length() == 0 ? "" : done + "; ") + error.getMessage();
            throw error;
        }
    }

    /** Shows the text in the VPN service's ongoing notification while the service runs. */
    public void updateConnectionNotification(final String text) {
        final VpnService service = vpnService.getNow(null);
        final Tunnel tunnel = currentTunnel;
        // Shows nothing unless a service is live and a tunnel is running.
        if (service == null || tunnel == null) return;
        // Reusing one id replaces the previous text instead of adding a notification, and
        // setOnlyAlertOnce keeps updates silent.
        service.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, new Notification.Builder(service, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn_status).setContentTitle(tunnel.getName())
                .setContentText(text).setOngoing(true).setOnlyAlertOnce(true).build());
    }

    public String getServiceDiagnostics() {
        return serviceDiagnostics;
    }

    public String getSocketDiagnostics() {
        return socketDiagnostics;
    }

    /** The app's VpnService; the system creates it when the backend starts it. */
    public static class VpnService extends android.net.VpnService {
        @Override public void onCreate() {
            super.onCreate();
            // The channel exists before the future completes, so no notification is posted to a
            // channel that is missing.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            // Wakes a setState that is waiting in vpnService.get.
            vpnService.complete(this);
        }

        @Override public void onDestroy() {
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
            // A fresh future makes the next start wait for the new instance, and getNow returns
            // null in the meantime.
            vpnService = new CompletableFuture<>();
            super.onDestroy();
        }
    }
}

/*
 * Stand-in for the phone's VPN device and service host, which Robolectric lacks: a Robolectric
 * shadow of VpnService and its Builder, and of ContextImpl so that a started service is created, and
 * destroyed once it stops itself, the way the system would. It records what it was given;
 * establish() hands out a plain file as the interface.
 */
package ru.torlanix.tunnel.stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowVpnService;

public final class VpnDevice {
    /** The apps that the last interface was limited to, and every descriptor protected. */
    public static final Set<String> allowedApplications = new LinkedHashSet<>();
    public static final Set<Integer> protectedSockets = new LinkedHashSet<>();
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    private VpnDevice() {}

    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @RealObject private VpnService service;

        /** The system destroys a started service that stops itself, on the main thread. */
        @Implementation @Override protected void stopSelf() {
            super.stopSelf();
            new Handler(Looper.getMainLooper()).post(() -> {
                final ServiceController<?> controller = services.get(service.getClass());
                if (controller != null && controller.get() == service) services.remove(service.getClass()).destroy();
            });
        }

        @Implementation protected boolean protect(final int socket) {
            protectedSockets.add(socket);
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @Implementation protected VpnService.Builder addAllowedApplication(final String packageName) {
            allowedApplications.add(packageName);
            return null;
        }

        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            final File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The system creates a started service of the app on the main thread. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Host extends ShadowContextImpl {
        @Implementation @Override protected ComponentName startService(final Intent intent) {
            final ComponentName component = super.startService(intent);
            new Handler(Looper.getMainLooper()).post(() -> run(intent));
            return component;
        }

        @Resetter public static void reset() {
            services.clear();
            allowedApplications.clear();
            protectedSockets.clear();
        }

        @SuppressWarnings("unchecked")
        private static void run(final Intent intent) {
            try {
                final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<?> controller = services.get(type);
                if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
                controller.withIntent(intent).startCommand(0, 1);
            } catch (final ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}

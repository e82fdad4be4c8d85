/*
 * Prepares the IPv4 and IPv6 UDP sockets, where a negative descriptor means that family is absent.
 * Every present socket is protected before any is bound, so a refusal aborts before either socket
 * is bound. Each socket is then bound and reported, IPv4 first.
 */
package org.amnezia.awg.backend;

import java.io.IOException;

public final class SocketSetup {
    public interface Operations {
        boolean protect(int socket) throws IOException;

        void bind(int socket) throws IOException;

        void completed(String family, int socket);
    }

    private SocketSetup() {}

    public static void apply(final int ipv4, final int ipv6, final Operations operations)
            throws IOException {
        // At least one family must be present, otherwise nothing could carry traffic.
        if (ipv4 < 0 && ipv6 < 0) throw new IOException("No UDP transport sockets");
        for (final int socket : new int[] { ipv4, ipv6 })
            if (socket >= 0 && !operations.protect(socket))
                throw new IOException("Android refused VPN socket exclusion");
        if (ipv4 >= 0) {
            operations.bind(ipv4);
            operations.completed("IPv4", ipv4);
        }
        if (ipv6 >= 0) {
            operations.bind(ipv6);
            operations.completed("IPv6", ipv6);
        }
    }
}

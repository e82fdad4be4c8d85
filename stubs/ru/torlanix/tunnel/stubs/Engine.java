/*
 * Stand-in for the AmneziaWG engine, which is native Go code in the real library and cannot run
 * here: a Robolectric shadow of GoBackend's native entry points. It keeps real state from the
 * settings it is given: it opens an IPv4 and an IPv6 UDP socket (their descriptors are what
 * GoBackend protects and binds), sends a handshake datagram carrying the interface's public key to
 * the peer, records the time of a reply from the configured peer key as that peer's latest
 * handshake, and counts the bytes sent and received. The peer is reached through the setting
 * stub.peer (host:port, by default the peer stand-in on this machine), never the profile's endpoint.
 */
package ru.torlanix.tunnel.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public final class Engine {
    private static final Map<Integer, Tunnel> tunnels = new ConcurrentHashMap<>();
    private static final AtomicInteger handles = new AtomicInteger();

    private static final class Tunnel extends Thread {
        final DatagramChannel ipv4, ipv6;
        final String publicKey;
        final Key peerKey;
        final int keepalive;
        volatile long rx, tx, handshake;
        volatile boolean running = true;

        Tunnel(final String settings) throws IOException {
            String privateKey = null, peer = null;
            int interval = 25;
            for (final String line : settings.split("\n")) {
                final String[] pair = line.split("=", 2);
                if (pair[0].equals("private_key")) privateKey = pair[1];
                if (pair[0].equals("public_key") && peer == null) peer = pair[1];
                if (pair[0].equals("persistent_keepalive_interval")) interval = Integer.parseInt(pair[1]);
            }
            if (privateKey == null || peer == null) throw new IOException("no interface key or peer");
            publicKey = new KeyPair(Key.fromHex(privateKey)).getPublicKey().toBase64();
            peerKey = Key.fromHex(peer);
            keepalive = Math.max(1, interval);
            ipv4 = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("0.0.0.0", 0));
            DatagramChannel six = null;
            try { six = DatagramChannel.open(StandardProtocolFamily.INET6).bind(new InetSocketAddress("::", 0)); }
            catch (final IOException | UnsupportedOperationException noIpv6) { }
            ipv6 = six;
            ipv4.socket().setSoTimeout(1000);
            setDaemon(true);
        }

        private void hello() throws IOException {
            final String[] peer = StubServers.peer().split(":");
            tx += ipv4.send(ByteBuffer.wrap(("awg-stub-hello " + publicKey).getBytes(StandardCharsets.UTF_8)),
                    new InetSocketAddress(peer[0], Integer.parseInt(peer[1])));
        }

        /** Says hello every second until the peer answers, then every keepalive interval. */
        @Override public void run() {
            final byte[] buffer = new byte[1500];
            long lastHello = 0;
            while (running) {
                try {
                    final long now = System.currentTimeMillis();
                    if (now - lastHello >= (handshake == 0 ? 1000 : keepalive * 1000L)) { hello(); lastHello = now; }
                    final java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
                    ipv4.socket().receive(packet);
                    rx += packet.getLength();
                    final String[] reply = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                    if (reply.length == 2 && reply[0].equals("awg-stub-welcome") && Key.fromBase64(reply[1]).equals(peerKey))
                        handshake = System.currentTimeMillis();
                } catch (final SocketTimeoutException quiet) {
                } catch (final Exception error) {
                    if (!running) return;
                }
            }
        }
    }

    private static int descriptor(final DatagramChannel channel) {
        if (channel == null) return -1;
        try {
            final java.lang.reflect.Method fd = channel.getClass().getMethod("getFDVal");
            fd.setAccessible(true);
            return (int) fd.invoke(channel);
        } catch (final ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Implementation protected static int awgTurnOn(final String ifName, final int tunFd, final String settings) {
        try {
            final Tunnel tunnel = new Tunnel(settings);
            final int handle = handles.incrementAndGet();
            tunnels.put(handle, tunnel);
            tunnel.start();
            return handle;
        } catch (final Exception error) {
            return -1;
        }
    }

    @Implementation protected static void awgTurnOff(final int handle) {
        final Tunnel tunnel = tunnels.remove(handle);
        if (tunnel == null) return;
        tunnel.running = false;
        try {
            tunnel.ipv4.close();
            if (tunnel.ipv6 != null) tunnel.ipv6.close();
        } catch (final IOException ignored) { }
    }

    @Implementation protected static int awgGetSocketV4(final int handle) {
        final Tunnel tunnel = tunnels.get(handle);
        return tunnel == null ? -1 : descriptor(tunnel.ipv4);
    }

    @Implementation protected static int awgGetSocketV6(final int handle) {
        final Tunnel tunnel = tunnels.get(handle);
        return tunnel == null ? -1 : descriptor(tunnel.ipv6);
    }

    @Implementation protected static String awgGetConfig(final int handle) {
        final Tunnel tunnel = tunnels.get(handle);
        if (tunnel == null) return null;
        final long handshake = tunnel.handshake;
        return "public_key=" + tunnel.peerKey.toHex() + "\nrx_bytes=" + tunnel.rx + "\ntx_bytes=" + tunnel.tx
                + "\nlast_handshake_time_sec=" + handshake / 1000 + "\nlast_handshake_time_nsec=" + handshake % 1000 * 1_000_000 + "\n";
    }
}

/*
 * Stand-ins for the servers the app talks to, all on this machine:
 * - the invitation service (https://join.invite.example/mobile/redeem),
 * - the update and account service (https://tunnel.example/updates/tunnel/...),
 * - the VPN server's peer on UDP, which answers the engine stand-in's handshake only for public
 *   keys that the invitation service registered.
 * HTTPS is served on 127.0.0.1:443 with the certificate in the key store named by stub.keystore;
 * the JVM reaches it through a hosts file. State (the peer's key, invites, sessions) lives in the
 * folder named by stub.state, so the admin command and a running server share it.
 * Run: main() serves until stopped; main("invite") makes an invite and prints its link.
 */
package ru.torlanix.tunnel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

public final class StubServers {
    static final long INVITE_MS = 24 * 3600_000L;
    static final long SESSION_MS = 12 * 3600_000L;
    private static boolean started;

    private StubServers() {}

    public static void main(final String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("invite")) {
            System.out.println(invite());
            return;
        }
        start();
        System.out.println("Stand-ins: HTTPS on 127.0.0.1:443, VPN peer on UDP " + peer());
        Thread.currentThread().join();
    }

    private static Path state(final String name) throws IOException {
        final Path folder = Paths.get(System.getProperty("stub.state", "target/stub-state"));
        Files.createDirectories(folder);
        return folder.resolve(name);
    }

    /** The peer stand-in's UDP address, host:port, which the engine stand-in also uses. */
    static String peer() {
        return System.getProperty("stub.peer", "127.0.0.1:51821");
    }

    /** Makes an invite that lasts 24 hours and returns its link. */
    public static synchronized String invite() throws IOException {
        final byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        Files.writeString(state("invites.txt"), token + "\t" + System.currentTimeMillis() + "\t-\t-\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "uue-tunnel-android://mobile/invite/" + token;
    }

    private static List<String[]> invites() throws IOException {
        final List<String[]> invites = new ArrayList<>();
        final Path file = state("invites.txt");
        if (Files.exists(file))
            for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                if (!line.isBlank()) invites.add(line.split("\t"));
        return invites;
    }

    static synchronized KeyPair peerKeys() throws IOException {
        final Path file = state("peer.key");
        if (!Files.exists(file)) Files.writeString(file, new KeyPair().getPrivateKey().toBase64());
        return new KeyPair(Key.fromBase64(Files.readString(file).trim()));
    }

    /** Starts the HTTPS and UDP stand-ins once; a server already listening in this JVM is kept. */
    public static synchronized void start() throws Exception {
        if (started) return;
        final String[] peer = peer().split(":");
        final DatagramSocket udp;
        final HttpsServer https;
        try {
            udp = new DatagramSocket(new InetSocketAddress(peer[0], Integer.parseInt(peer[1])));
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        } catch (final BindException running) {
            started = true;
            return;
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        final KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/mobile/redeem", exchange -> respond(exchange, () -> redeem(body(exchange))));
        https.createContext("/updates/tunnel/android-latest.json", exchange -> respond(exchange, () -> new Reply(200,
                new JSONObject(Files.readString(Paths.get(System.getProperty("stub.release", "stubs/release.json")))))));
        https.createContext("/updates/tunnel/account-api/login", exchange -> respond(exchange, () -> login(body(exchange))));
        https.createContext("/updates/tunnel/account-api/me", exchange -> respond(exchange,
                () -> me(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))));
        https.start();
        final Thread answer = new Thread(() -> servePeer(udp), "stub-peer");
        answer.setDaemon(true);
        answer.start();
        started = true;
    }

    record Reply(int status, JSONObject body) {}

    private interface Handler { Reply handle() throws Exception; }

    private static JSONObject body(final HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (final org.json.JSONException malformed) {
            return null;
        }
    }

    private static void respond(final HttpExchange exchange, final Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.handle();
        } catch (final Exception error) {
            reply = new Reply(500, new JSONObject(java.util.Map.of("error", "Внутренняя ошибка")));
        }
        final byte[] data = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    private static Reply error(final int status, final String message) throws Exception {
        return new Reply(status, new JSONObject().put("error", message));
    }

    static synchronized Reply redeem(final JSONObject body) throws Exception {
        final String token = body == null ? "" : body.optString("token");
        final String publicKey = body == null ? "" : body.optString("publicKey");
        try {
            Key.fromBase64(publicKey);
        } catch (final IllegalArgumentException badKey) {
            return error(400, "Некорректный ключ");
        }
        if (!token.matches("[A-Za-z0-9_-]{43}")) return error(400, "Некорректное приглашение");
        final List<String[]> invites = invites();
        String[] invite = null;
        final boolean[] used = new boolean[255];
        for (final String[] item : invites) {
            if (item[0].equals(token)) invite = item;
            if (!item[3].equals("-")) used[Integer.parseInt(item[3].replaceAll(".*\\.(\\d+)/32", "$1"))] = true;
        }
        if (invite == null) return error(404, "Приглашение не найдено");
        if (invite[2].equals("-")) {
            if (System.currentTimeMillis() - Long.parseLong(invite[1]) > INVITE_MS) return error(403, "Срок приглашения истёк");
            int host = 3;
            while (host <= 254 && used[host]) host++;
            if (host > 254) return error(503, "Свободных адресов нет");
            invite[2] = publicKey;
            invite[3] = "10.174.46." + host + "/32";
            final StringBuilder text = new StringBuilder();
            for (final String[] item : invites) text.append(String.join("\t", item)).append('\n');
            Files.writeString(state("invites.txt"), text, StandardCharsets.UTF_8);
        } else if (!invite[2].equals(publicKey)) return error(403, "Приглашение уже использовано");
        // The endpoint handed out is always this fixed address from a range reserved for
        // documentation, whatever stub.peer is set to, so a client that dialled it would never
        // reach a real VPN server; the UDP peer this stub actually runs listens on peer() instead.
        return new Reply(200, new JSONObject().put("address", invite[3])
                .put("serverKey", peerKeys().getPublicKey().toBase64()).put("endpoint", "203.0.113.32:51821"));
    }

    static synchronized Reply login(final JSONObject body) throws Exception {
        if (body != null) for (final String line : Files.readAllLines(
                Paths.get(System.getProperty("stub.accounts", "stubs/accounts.txt")), StandardCharsets.UTF_8)) {
            final String[] account = line.split("\t");
            if (account.length == 3 && account[0].equals(body.optString("login")) && account[1].equals(body.optString("password"))) {
                final String session = UUID.randomUUID().toString();
                Files.writeString(state("sessions.txt"), session + "\t" + (System.currentTimeMillis() + SESSION_MS) + "\t" + account[2] + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return new Reply(200, new JSONObject().put("session", session).put("name", account[2]));
            }
        }
        return error(403, "Неверный логин или пароль.");
    }

    static synchronized Reply me(final String authorization) throws Exception {
        final Path file = state("sessions.txt");
        if (Files.exists(file)) for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            final String[] session = line.split("\t");
            if (session.length == 3 && authorization.equals("Bearer " + session[0])
                    && Long.parseLong(session[1]) > System.currentTimeMillis())
                return new Reply(200, new JSONObject().put("name", session[2]));
        }
        return error(401, "Сессия истекла");
    }

    /** Answers "awg-stub-hello KEY" with "awg-stub-welcome PEERKEY" when KEY was redeemed. */
    private static void servePeer(final DatagramSocket udp) {
        final byte[] buffer = new byte[1500];
        while (true) {
            try {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                final String[] hello = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                if (hello.length != 2 || !hello[0].equals("awg-stub-hello")) continue;
                boolean registered = false;
                synchronized (StubServers.class) {
                    for (final String[] invite : invites()) registered |= invite[2].equals(hello[1]);
                }
                if (!registered) continue;
                final byte[] reply = ("awg-stub-welcome " + peerKeys().getPublicKey().toBase64()).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (final IOException error) {
                if (udp.isClosed()) return;
            }
        }
    }
}

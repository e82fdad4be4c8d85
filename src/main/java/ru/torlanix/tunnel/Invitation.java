/*
 * Redeems an invite token for a tunnel configuration. redeem validates and hashes the token and
 * returns early if the config already carries that token's receipt line. Otherwise it reuses or
 * creates a key pair, saves it to pending together with the hash, and posts the token and public
 * key. It then checks the reply, writes a config whose first line is the receipt, and deletes
 * pending. Because the key is saved before the request, retrying the same token sends the same
 * public key.
 */
package ru.torlanix.tunnel;

import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

final class Invitation {
    private static final String RECEIPT = "# uue-invite-sha256=";

    private Invitation() {}

    /**
     * Strips either link prefix so a full link or a bare code is accepted. Text without a prefix
     * is returned trimmed.
     */
    static String token(final String value) {
        return value.trim().replaceFirst(
                "^(?:https://join\\.invite\\.example/mobile|uue-tunnel-android://mobile)/invite/", "");
    }

    static void redeem(final String token, final AtomicFile pending, final AtomicFile config)
            throws Exception {
        // The token must be exactly 43 characters from the URL-safe base64 alphabet.
        if (!token.matches("[A-Za-z0-9_-]{43}"))
            throw new Rejected("Нужна ссылка из вкладки «Телефоны Android» или код из неё.");
        final String tokenHash = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        final String receipt = RECEIPT + tokenHash + "\n";
        try {
            // A config starting with this token's receipt was produced by an earlier successful
            // redeem, so the call does nothing. A missing config counts as not redeemed.
            if (new String(config.readFully(), StandardCharsets.UTF_8).startsWith(receipt)) return;
        } catch (final FileNotFoundException ignored) {
        }
        String storedPrivateKey = "";
        try {
            final String pendingText = new String(pending.readFully(), StandardCharsets.UTF_8);
            // Pending holds a hash line, then the private key. A text with no newline is taken as
            // a bare key for any token. A key stored under a different hash is ignored, and a
            // fresh pair is generated.
            final String[] values = pendingText.split("\n", 2);
            if (values.length == 2) {
                if (tokenHash.equals(values[0])) storedPrivateKey = values[1];
            } else storedPrivateKey = values[0];
        } catch (final FileNotFoundException ignored) {
        }
        final KeyPair keys = storedPrivateKey.isEmpty() ? new KeyPair()
                : new KeyPair(Key.fromBase64(storedPrivateKey));
        // Saved before the network call, so a request that fails midway can be retried with the
        // same key.
        save(pending, (tokenHash + "\n" + keys.getPrivateKey().toBase64())
                .getBytes(StandardCharsets.UTF_8));

        final byte[] body = new JSONObject().put("token", token)
                .put("publicKey", keys.getPublicKey().toBase64()).toString()
                .getBytes(StandardCharsets.UTF_8);
        final HttpsURLConnection connection =
                (HttpsURLConnection) new URL("https://join.invite.example/mobile/redeem").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(12_000);
        // Redirects are not followed, so any 3xx status falls into the non-200 branch.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            final int status = connection.getResponseCode();
            if (status == 400 || status == 403 || status == 404)
                throw new Rejected("Сервер отклонил приглашение. Проверь ссылку Android, срок 24 часа и не использовалась ли она на другом телефоне.");
            if (status == 429)
                throw new Rejected("Слишком много попыток. Подожди минуту и попробуй ту же ссылку.");
            if (status != 200) throw new Rejected("Сервис приглашений временно недоступен (HTTP " + status + ").");
            try (InputStream responseStream = connection.getInputStream()) {
                // The extra byte detects oversize replies: up to 2048 bytes fit, while filling all
                // 2049 means the reply is longer and is rejected.
                final byte[] bytes = new byte[2049];
                int length = 0;
                while (length < bytes.length) {
                    final int read = responseStream.read(bytes, length, bytes.length - length);
                    if (read < 0) break;
                    length += read;
                }
                if (length >= bytes.length) throw new IllegalArgumentException("Unexpected response");
                final JSONObject response = new JSONObject(new String(bytes, 0, length, StandardCharsets.UTF_8));
                final String address = response.getString("address");
                // Decoding and re-encoding through Key rejects a malformed server key and
                // normalises its text.
                final String serverKey = Key.fromBase64(response.getString("serverKey")).toBase64();
                final String endpoint = response.getString("endpoint");
            // The address must be 10.174.46.N/32 with N from 3 to 254, and the endpoint must equal
            // one fixed value.
            if (!address.matches("10\\.174\\.46\\.(?:[3-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-4])/32")
                || !"203.0.113.32:51821".equals(endpoint))
                    throw new IllegalArgumentException("Unexpected response");
                save(config, (receipt + "[Interface]\nPrivateKey = " + keys.getPrivateKey().toBase64()
                        + "\nAddress = " + address + "\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = "
                        + serverKey + "\nEndpoint = " + endpoint
                        + "\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n")
                        .getBytes(StandardCharsets.UTF_8));
                // Pending is deleted only after the config is saved, so a failed save leaves the
                // key for a retry.
                pending.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes through AtomicFile. On any failure, failWrite discards the partial write and the
     * error is rethrown.
     */
    static void save(final AtomicFile file, final byte[] value) throws Exception {
        final FileOutputStream output = file.startWrite();
        try {
            output.write(value);
            file.finishWrite(output);
        } catch (final Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * Carries a message meant for the user, separate from other failures.
     */
    static final class Rejected extends Exception {
        Rejected(final String message) {
            super(message);
        }
    }
}

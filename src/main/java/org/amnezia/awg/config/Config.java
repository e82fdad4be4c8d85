/*
 * Parses wg-quick style text into one Interface and a list of Peers, and renders them as the
 * engine's key=value userspace text. parse reads line by line, strips comments and hands each
 * key=value to the current section's private set method, which validates and stores it. Final
 * checks then require a private key and a public key on every peer. A profile with no peers is
 * accepted. Interface and Peer change only through set during parsing; their getters return
 * unmodifiable views or Optionals.
 */
package org.amnezia.awg.config;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A tunnel profile in wg-quick text form: one [Interface] and its [Peer] sections. Unknown keys,
 * bad values and a missing private key are rejected.
 */
public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(final Interface iface, final List<Peer> peers) {
        this.iface = iface;
        // The peers list is wrapped, so callers cannot add or remove peers.
        this.peers = Collections.unmodifiableList(peers);
    }

    public static Config parse(final InputStream stream) throws IOException {
        Interface iface = null;
        final List<Peer> peers = new ArrayList<>();
        // Null until the first header, so a key line before any section is rejected.
        Object section = null;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // Removes byte-order marks anywhere in the line, then cuts at the first '#', including
            // one inside a value; "MTU = 1420 # x" becomes "MTU = 1420".
            line = line.replace("\uFEFF", "").split("#", 2)[0].trim();
            if (line.isEmpty()) continue;
            // Headers match case-insensitively; a second [Interface] throws, while [Peer] may
            // repeat.
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new IllegalArgumentException("Больше одной секции [Interface]");
                section = iface = new Interface();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                final Peer peer = new Peer();
                // The peer is added at its header, so the key lines that follow fill it in place.
                peers.add(peer);
                section = peer;
            } else {
                final int equals = line.indexOf('=');
                if (section == null || equals < 0) throw new IllegalArgumentException("Непонятная строка: " + line);
                // The split is at the first '=', so base64 padding stays in the value. The key is
                // lower-cased to match set's cases; "PublicKey = abc=" gives key "publickey" and
                // value "abc=".
                final String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                final String value = line.substring(equals + 1).trim();
                if (section instanceof Interface) ((Interface) section).set(key, value);
                else ((Peer) section).set(key, value);
            }
        }
        // Rejects both a missing [Interface] and one without PrivateKey.
        if (iface == null || iface.keyPair == null) throw new IllegalArgumentException("Нет закрытого ключа [Interface]");
        for (final Peer peer : peers)
            if (peer.publicKey == null) throw new IllegalArgumentException("Нет открытого ключа [Peer]");
        return new Config(iface, peers);
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** The settings in the engine's userspace configuration format. */
    public String toAwgUserspaceString() {
        // Keys go to the engine as lower-case hex, not base64.
        final StringBuilder text = new StringBuilder("private_key=").append(iface.keyPair.getPrivateKey().toHex()).append('\n');
        iface.listenPort.ifPresent(port -> text.append("listen_port=").append(port).append('\n'));
        // Extra keys are written in the lower-case form they were parsed in, in file order.
        iface.obfuscation.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        text.append("replace_peers=true\n");
        for (final Peer peer : peers) {
            text.append("public_key=").append(peer.publicKey.toHex()).append('\n');
            peer.presharedKey.ifPresent(key -> text.append("preshared_key=").append(key.toHex()).append('\n'));
            // IPv6 literals contain ':' and get brackets so the port separator stays clear: host
            // fd00::1 with port 51820 becomes "[fd00::1]:51820".
            peer.endpoint.ifPresent(endpoint -> text.append("endpoint=").append(endpoint.getHostString().contains(":")
                    ? "[" + endpoint.getHostString() + "]" : endpoint.getHostString())
                    .append(':').append(endpoint.getPort()).append('\n'));
            peer.persistentKeepalive.ifPresent(seconds ->
                    text.append("persistent_keepalive_interval=").append(seconds).append('\n'));
            text.append("replace_allowed_ips=true\n");
            for (final InetNetwork network : peer.allowedIps) text.append("allowed_ip=").append(network).append('\n');
        }
        return text.toString();
    }

    /**
     * Splits on commas, trims and drops blanks: " a, ,b " gives [a, b].
     */
    private static List<String> list(final String value) {
        final List<String> items = new ArrayList<>();
        for (final String item : value.split(","))
            if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    /**
     * Bounds are inclusive; a parse error and an out-of-range value throw the same exception.
     */
    private static int number(final String value, final int min, final int max) {
        try {
            final int number = Integer.parseInt(value);
            if (number >= min && number <= max) return number;
        } catch (final NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Некорректное число: " + value);
    }

    public static final class Interface {
        private KeyPair keyPair;
        private final List<InetNetwork> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private final Set<String> includedApplications = new LinkedHashSet<>();
        private final Set<String> excludedApplications = new LinkedHashSet<>();
        /**
         * Raw strings of the extra keys, in file order, for toAwgUserspaceString.
         */
        private final Map<String, String> obfuscation = new LinkedHashMap<>();
        private Optional<Integer> mtu = Optional.empty();
        private Optional<Integer> listenPort = Optional.empty();

        private void set(final String key, final String value) {
            // List-valued keys (address, dns, application lists) add up over repeated lines;
            // single-valued keys overwrite.
            switch (key) {
                case "privatekey" -> keyPair = new KeyPair(Key.fromBase64(value));
                case "address" -> list(value).forEach(item -> addresses.add(InetNetwork.parse(item)));
                case "dns" -> list(value).forEach(item -> dnsServers.add(InetNetwork.parseAddress(item)));
                case "mtu" -> mtu = Optional.of(number(value, 576, 65535));
                case "listenport" -> listenPort = Optional.of(number(value, 0, 65535));
                case "includedapplications" -> includedApplications.addAll(list(value));
                case "excludedapplications" -> excludedApplications.addAll(list(value));
                default -> {
                    // jc, jmin, jmax and s1–s4 must be integers 0–65535 but are stored as written.
                    // h1–h4 take a number or a range of up to ten digits each, such as "100-200".
                    // The remaining listed names take any value, and any other key throws.
                    if (key.matches("jc|jmin|jmax|s[1-4]")) number(value, 0, 65535);
                    else if (key.matches("h[1-4]")) {
                        if (!value.matches("\\d{1,10}(?:-\\d{1,10})?")) throw new IllegalArgumentException("Некорректное значение " + key);
                    } else if (!key.matches("i[1-5]|headerprotectionkey|randomtrailers|contentpaddingaddition"))
                        throw new IllegalArgumentException("Неизвестный ключ [Interface]: " + key);
                    obfuscation.put(key, value);
                }
            }
            // Checked after every key, so the line that makes both lists non-empty throws.
            if (!includedApplications.isEmpty() && !excludedApplications.isEmpty())
                throw new IllegalArgumentException("Нельзя задать и включённые, и исключённые приложения");
        }

        public List<InetNetwork> getAddresses() {
            return Collections.unmodifiableList(addresses);
        }

        public List<InetAddress> getDnsServers() {
            return Collections.unmodifiableList(dnsServers);
        }

        public Set<String> getIncludedApplications() {
            return Collections.unmodifiableSet(includedApplications);
        }

        public Set<String> getExcludedApplications() {
            return Collections.unmodifiableSet(excludedApplications);
        }

        public Optional<Integer> getMtu() {
            return mtu;
        }
    }

    public static final class Peer {
        private Key publicKey;
        private Optional<Key> presharedKey = Optional.empty();
        private final List<InetNetwork> allowedIps = new ArrayList<>();
        private Optional<InetSocketAddress> endpoint = Optional.empty();
        private Optional<Integer> persistentKeepalive = Optional.empty();

        private void set(final String key, final String value) {
            switch (key) {
                case "publickey" -> publicKey = Key.fromBase64(value);
                case "presharedkey" -> presharedKey = Optional.of(Key.fromBase64(value));
                case "allowedips" -> list(value).forEach(item -> allowedIps.add(InetNetwork.parse(item)));
                case "endpoint" -> endpoint = Optional.of(endpoint(value));
                case "persistentkeepalive" -> persistentKeepalive = Optional.of(number(value, 0, 65535));
                // Unknown peer keys are rejected rather than ignored.
                default -> throw new IllegalArgumentException("Неизвестный ключ [Peer]: " + key);
            }
        }

        /** host:port or [IPv6]:port; the name is kept unresolved. */
        private static InetSocketAddress endpoint(final String value) {
            try {
                // The scheme prefix lets URI split host and port, including bracketed IPv6 hosts.
                final URI uri = new URI("awg://" + value);
                // Rejects a missing host or port (getPort gives -1), port 0, any path and any user
                // info. A port above 65535 makes createUnresolved throw IllegalArgumentException.
                if (uri.getHost() == null || uri.getPort() < 1 || uri.getPath().length() > 0 || uri.getUserInfo() != null)
                    throw new URISyntaxException(value, "no host and port");
                // The brackets are removed from an IPv6 host, and createUnresolved performs no DNS
                // lookup.
                return InetSocketAddress.createUnresolved(uri.getHost().replaceAll("^\\[|\\]$", ""), uri.getPort());
            } catch (final URISyntaxException error) {
                throw new IllegalArgumentException("Некорректный адрес сервера: " + value);
            }
        }

        public Key getPublicKey() {
            return publicKey;
        }

        public List<InetNetwork> getAllowedIps() {
            return Collections.unmodifiableList(allowedIps);
        }

        public Optional<InetSocketAddress> getEndpoint() {
            return endpoint;
        }
    }
}

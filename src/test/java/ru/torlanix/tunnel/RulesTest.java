/*
 * Runs the rules behind the app's jobs as plain JUnit tests with no Android runtime. It covers
 * profile kind and sanitizing, config parsing, key derivation, invite tokens, recovery retry
 * timing, handshake confirmation, network ranking and socket setup order. Most profile tests
 * change one substring of a shared well-formed profile and expect either a value or an
 * IllegalArgumentException. The timing tests pass explicit millisecond clocks to RecoveryPolicy
 * and HandshakeWindow, so each outcome follows only from the numbers given.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.amnezia.awg.backend.PhysicalNetworks;
import org.amnezia.awg.backend.SocketSetup;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.junit.Test;

/** The rules that the jobs rest on, without the Android host. */
public class RulesTest {
    /**
     * A valid base profile with one interface (address, DNS, an excluded app) and one peer whose
     * two AllowedIPs lines together cover all IPv4 and IPv6. The failure cases below each break it
     * by replacing one substring.
     */
    private static final String PROFILE = "[Interface]\nPrivateKey = dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh=\n"
            + "Address = 10.174.46.3/32\nDNS = 1.1.1.1\nExcludedApplications = com.other.app\n\n[Peer]\n"
            + "PublicKey = hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=\nEndpoint = 203.0.113.32:51821\n"
            + "AllowedIPs = 0.0.0.0/0\nAllowedIPs = ::/0\n";

    @Test public void profileKindLooksOnlyAtInterfaceKeys() {
        // A leading byte-order mark is skipped, and an interface key written in a different case
        // from the other tests still marks the profile as the extended kind.
        assertEquals("AmneziaWG", ProfileRules.kind("\uFEFF[Interface]\nJMIN = 8\n"));
        // Jc appears only in a comment line and under [Peer], and neither counts, so the profile
        // is plain.
        assertEquals("WireGuard", ProfileRules.kind("[Interface]\n# Jc = 4\n[Peer]\nJc = 4\n"));
    }

    @Test public void sanitizeKeepsOnlyTheChosenAppsAndNeedsFullRoutes() throws Exception {
        // Set.of has no order, so the sorted com.a.app, org.b.app in the next assertion must come
        // from sanitize itself.
        final String clean = ProfileRules.sanitize(PROFILE, Set.of("org.b.app", "com.a.app"));
        assertTrue(clean.startsWith("[Interface]\nIncludedApplications = com.a.app, org.b.app\n"));
        assertFalse(clean.contains("ExcludedApplications"));
        // Rejected inputs, in order: no chosen apps, an app name with no dot, IPv6 routes narrowed
        // from ::/0 to ::/1, and a second [Peer] section.
        assertThrows(IllegalArgumentException.class, () -> ProfileRules.sanitize(PROFILE, Set.of()));
        assertThrows(IllegalArgumentException.class, () -> ProfileRules.sanitize(PROFILE, Set.of("app")));
        assertThrows(IllegalArgumentException.class, () -> ProfileRules.sanitize(PROFILE.replace("::/0", "::/1"), Set.of("com.a.app")));
        assertThrows(IllegalArgumentException.class, () -> ProfileRules.sanitize(PROFILE + "[Peer]\n", Set.of("com.a.app")));
    }

    @Test public void configReadsTheSanitizedProfileAndRejectsWhatItMust() throws Exception {
        // A trailing comment line is accepted.
        final Config config = MobileProfile.parse(PROFILE + "# note\n", Set.of("com.a.app"));
        assertEquals("203.0.113.32", config.getPeers().get(0).getEndpoint().get().getHostString());
        // The DNS server prints in InetAddress form, with an empty host part before the slash.
        assertEquals("/1.1.1.1", config.getInterface().getDnsServers().get(0).toString());
        assertTrue(config.toAwgUserspaceString().contains("\nallowed_ip=0.0.0.0/0\n"));
        // Each pair swaps a good fragment for a bad one: an unknown key next to Jc, a non-numeric
        // MTU, an address octet of 300, an endpoint with no port, and an IPv6 prefix of 129.
        // bad[1] is the assertion message, so a failure names its case.
        for (final String[] bad : new String[][] {{"DNS = 1.1.1.1", "Jc = 4\nColour = red"}, {"DNS = 1.1.1.1", "MTU = big"},
                {"/32", ".300/32"}, {"203.0.113.32:51821", "nowhere"}, {"AllowedIPs = ::/0", "AllowedIPs = ::/129"}})
            assertThrows(bad[1], IllegalArgumentException.class, () -> Config.parse(stream(PROFILE.replace(bad[0], bad[1]))));
        // Config.parse alone must reject a profile with no PrivateKey line.
        assertThrows(IllegalArgumentException.class, () -> Config.parse(stream(PROFILE.replaceAll("PrivateKey.*\n", ""))));
        // Dropping DNS is rejected by MobileProfile.parse. This test asserts it only at that
        // level, not for Config.parse.
        assertThrows(IllegalArgumentException.class, () -> MobileProfile.parse(PROFILE.replace("DNS = 1.1.1.1\n", ""), Set.of("com.a.app")));
    }

    /**
     * Config.parse reads a stream, so the text is encoded as UTF-8 bytes first.
     */
    private static ByteArrayInputStream stream(final String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void keyPairDerivesThePublicKeyByX25519() {
        final KeyPair pair = new KeyPair(Key.fromBase64("dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh="));
        // The public key is compared as hex against a fixed expected value, so any change in
        // derivation shows up here.
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", pair.getPublicKey().toHex());
        // A four-character Base64 string is far too short for a key and must be rejected, not
        // padded.
        assertThrows(IllegalArgumentException.class, () -> Key.fromBase64("AAAA"));
    }

    @Test public void invitationTokenStripsOnlyKnownLinkPrefixes() {
        // Surrounding spaces are trimmed and the app's own link scheme and path are stripped.
        assertEquals("abc", Invitation.token(" uue-tunnel-android://mobile/invite/abc "));
        assertEquals("abc", Invitation.token("https://join.invite.example/mobile/invite/abc"));
        // A URL on any other host comes back unchanged instead of being cut at /mobile/invite/.
        assertEquals("https://other.example/mobile/invite/abc", Invitation.token("https://other.example/mobile/invite/abc"));
    }

    @Test public void recoveryRetriesThreeTimesAfterFullWaits() {
        final RecoveryPolicy policy = new RecoveryPolicy();
        policy.begin(0);
        // One millisecond short of WAIT_MS after begin(0), no retry is due even with the third
        // flag set.
        assertFalse(policy.retryDue(RecoveryPolicy.WAIT_MS - 1, false, true));
        // With the third flag false, no retry is due even at five full waits.
        assertFalse(policy.retryDue(RecoveryPolicy.WAIT_MS * 5, false, false));
        long now = RecoveryPolicy.WAIT_MS * 6;
        // From 6 × WAIT_MS, each step of WAIT_MS grants one retry, up to MAX_RETRIES, and the
        // policy is not yet exhausted.
        for (int attempt = 1; attempt <= RecoveryPolicy.MAX_RETRIES; attempt++, now += RecoveryPolicy.WAIT_MS) {
            assertTrue(policy.retryDue(now, false, true));
            assertFalse(policy.exhausted(now));
        }
        // Once MAX_RETRIES is used, nothing is due and the policy reports exhaustion.
        assertFalse(policy.retryDue(now, false, true));
        assertTrue(policy.exhausted(now));
        // A network change resets the attempt count. The next retry is then due after HANDOVER_MS
        // instead of WAIT_MS.
        policy.networkChanged(now);
        assertEquals(0, policy.attempts());
        assertTrue(policy.retryDue(now + RecoveryPolicy.HANDOVER_MS, false, true));
        // With the second flag true no retry is granted, and the attempt count stays at 0.
        assertFalse(policy.retryDue(now + RecoveryPolicy.HANDOVER_MS + 1, true, true));
        assertEquals(0, policy.attempts());
    }

    @Test public void handshakeWindowWaitsForTheMatchingRebind() {
        final HandshakeWindow window = new HandshakeWindow();
        // Records a change at 1000 ms that expects rebind number 2.
        window.networkChanged(1_000, 2);
        assertFalse(window.confirmed(1_500, 2_000, 0));
        // A rebind with the wrong number (1) does not satisfy the window.
        window.rebound(1, 10, 1_200);
        assertFalse(window.confirmed(1_500, 2_000, 0));
        window.rebound(2, 10, 1_200);
        // A first argument of 900, before both the change at 1000 and the rebind at 1200, is not
        // confirmed.
        assertFalse(window.confirmed(900, 2_000, 0));
        assertTrue(window.confirmed(1_500, 2_000, 0));
        // A second argument more than 180,000 ms past the first (1500 + 180,001) is too late to
        // confirm.
        assertFalse(window.confirmed(1_500, 1_500 + 180_001, 0));
        window.received(2, 20, 5_000);
        // Data received on the same number confirms it, here at exactly 180,000 ms past 5000.
        assertTrue(window.confirmed(0, 9_000, 5_000 + 180_000));
        window.received(2, 5, 6_000);
        // A later receipt whose second value drops from 20 to 5 withdraws the confirmation.
        assertFalse(window.confirmed(0, 9_000, 6_000));
    }

    @Test public void physicalNetworkRankKeepsTheCurrentOnATie() {
        // The first flag alone outranks the other two flags together.
        assertTrue(PhysicalNetworks.priority(true, false, false) > PhysicalNetworks.priority(false, true, true));
        // Ranks are a = 2, b = 2 and c = 1. The current network b wins the tie with a.
        assertEquals("b", PhysicalNetworks.pick(List.of("a", "b", "c"), name -> name.equals("c") ? 1 : 2, "b"));
        // When the current name z is not in the list, the first top-ranked entry is picked.
        assertEquals("a", PhysicalNetworks.pick(List.of("a", "b"), name -> 2, "z"));
        // A negative rank excludes a network, so with nothing else available the result is null.
        assertNull(PhysicalNetworks.pick(List.of("a"), name -> -1, null));
    }

    @Test public void socketSetupProtectsEverySocketBeforeBinding() throws Exception {
        final List<String> calls = new ArrayList<>();
        final SocketSetup.Operations operations = new SocketSetup.Operations() {
            @Override public boolean protect(final int socket) { calls.add("protect " + socket); return socket != 9; }
            @Override public void bind(final int socket) { calls.add("bind " + socket); }
            @Override public void completed(final String family, final int socket) { calls.add(family); }
        };
        SocketSetup.apply(4, 6, operations);
        // Both sockets are protected before either is bound. Each bind is followed by its own
        // completion label.
        assertEquals(List.of("protect 4", "protect 6", "bind 4", "IPv4", "bind 6", "IPv6"), calls);
        calls.clear();
        assertThrows(IOException.class, () -> SocketSetup.apply(4, 9, operations));
        // When protecting 9 fails, an IOException stops the setup before any bind.
        assertEquals(List.of("protect 4", "protect 9"), calls);
        // Two -1 descriptors are rejected with an IOException.
        assertThrows(IOException.class, () -> SocketSetup.apply(-1, -1, operations));
    }
}

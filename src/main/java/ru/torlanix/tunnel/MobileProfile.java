/*
 * Turns profile text into a Config. The text is first sanitised by ProfileRules against the
 * selected applications, then parsed. It is rejected unless its included applications exactly
 * match the selection, DNS is set and the first peer has an endpoint.
 */
package ru.torlanix.tunnel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.amnezia.awg.config.Config;

final class MobileProfile {
    private MobileProfile() {}

    static String kind(final String text) {
        return ProfileRules.kind(text);
    }

    static Config parse(final String text, final Set<String> selectedApplications)
            throws Exception {
        final String safeText = ProfileRules.sanitize(text, selectedApplications);
        final Config config =
                Config.parse(new ByteArrayInputStream(safeText.getBytes(StandardCharsets.UTF_8)));
        final Set<String> profileApplications = new HashSet<>(
                config.getInterface().getIncludedApplications());
        // Set equality ignores order and duplicates. With no peers, get(0) throws before this
        // message can be used.
        if (!profileApplications.equals(selectedApplications)
                || config.getInterface().getDnsServers().isEmpty()
                || config.getPeers().get(0).getEndpoint().isEmpty()) {
            throw new IllegalArgumentException("Проверь список приложений, DNS и адрес сервера в мобильном профиле.");
        }
        return config;
    }
}

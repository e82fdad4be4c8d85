package org.amnezia.awg.backend;

import org.amnezia.awg.crypto.Key;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-peer traffic counters and handshake times, as the engine reported them at one moment.
 */
public final class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {}

    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    void add(final Key key, final long rxBytes, final long txBytes, final long latestHandshakeEpochMillis) {
        stats.put(key, new PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis));
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    /** Null for a key that the engine does not know. */
    public PeerStats peer(final Key key) {
        return stats.get(key);
    }

    public long totalRx() {
        return stats.values().stream().mapToLong(PeerStats::rxBytes).sum();
    }

    public long totalTx() {
        return stats.values().stream().mapToLong(PeerStats::txBytes).sum();
    }
}

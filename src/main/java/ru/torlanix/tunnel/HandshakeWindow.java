/*
 * Decides whether tunnel traffic is confirmed after a network change. networkChanged opens a
 * window tagged with a bind generation. rebound for that generation ends the wait and records a
 * baseline received-byte count, and received marks when that count grows. confirmed accepts a
 * handshake inside the window no older than 180 s, or a recent receive. Calls with a stale
 * generation are ignored.
 */
package ru.torlanix.tunnel;

final class HandshakeWindow {
    private static final long MAX_AGE_MS = 180_000L;

    private long earliest;
    private boolean awaitingBind;
    private long generation;
    private long receivedBytes = -1;
    private long lastReceive = -1;

    synchronized void reset() {
        earliest = 0;
        awaitingBind = false;
        receivedBytes = -1;
        lastReceive = -1;
    }

    synchronized void networkChanged(final long now, final long bindGeneration) {
        reset();
        earliest = now;
        awaitingBind = true;
        generation = bindGeneration;
    }

    synchronized void rebound(final long bindGeneration, final long receivedTotal, final long time) {
        if (bindGeneration != generation || !awaitingBind) return;
        earliest = Math.max(earliest, time);
        receivedBytes = receivedTotal;
        awaitingBind = false;
    }

    synchronized void reconnected(final long bindGeneration) {
        // Resets when the generation matches or when no window was ever opened.
        if (bindGeneration == generation || earliest == 0) reset();
    }

    synchronized void received(final long bindGeneration, final long total, final long now) {
        if (bindGeneration != generation || receivedBytes < 0) return;
        if (total > receivedBytes) lastReceive = now;
        // A count below the baseline, such as after a counter restart, clears the receive
        // evidence.
        if (total < receivedBytes) lastReceive = -1;
        receivedBytes = total;
    }

    // Confirmed by a fresh handshake after the rebind, or else by recently growing received bytes.
    synchronized boolean confirmed(final long latestHandshake, final long now, final long receiveNow) {
        if (awaitingBind) return false;
        if (latestHandshake > 0 && latestHandshake >= earliest && latestHandshake <= now &&
                now - latestHandshake <= MAX_AGE_MS) return true;
        return lastReceive >= 0 && receiveNow - lastReceive <= MAX_AGE_MS;
    }
}

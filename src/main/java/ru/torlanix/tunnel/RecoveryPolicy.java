/*
 * Decides when a running tunnel should be restarted. The caller polls retryDue() with whether a
 * recent handshake was seen and whether a network is active. A handshake resets the count, a
 * missing network pushes the deadline back, and otherwise up to three retries fire, each after a
 * 45 s wait. networkChanged() shortens the next wait to 15 s. Every method is synchronized, so one
 * instance can be shared across threads.
 */
package ru.torlanix.tunnel;

final class RecoveryPolicy {
  static final long WAIT_MS = 45_000;
  static final long HANDOVER_MS = 15_000;
  static final int MAX_RETRIES = 3;

  private boolean enabled;
  private boolean healthy;
  private int attempts;
  private long deadline;

  synchronized void begin(long now) {
    enabled = true;
    healthy = false;
    attempts = 0;
    deadline = now + WAIT_MS;
  }

  synchronized void stop() {
    enabled = false;
    healthy = false;
    attempts = 0;
  }

  synchronized void restarted(long now) { deadline = now + WAIT_MS; }

  synchronized void networkChanged(long now) {
    if (!enabled) return;
    healthy = false;
    attempts = 0;
    deadline = now + HANDOVER_MS;
  }

  synchronized boolean retryDue(long now, boolean handshake, boolean activeNetwork) {
    if (!enabled) return false;
    if (!activeNetwork) {
      deadline = now + WAIT_MS;
      return false;
    }
    if (handshake) {
      healthy = true;
      attempts = 0;
      deadline = now + WAIT_MS;
      return false;
    }
    // After a healthy check, the first failed check waits a full 45 s before any retry.
    if (healthy) {
      healthy = false;
      deadline = now + WAIT_MS;
    }
    if (now < deadline || attempts >= MAX_RETRIES) return false;
    attempts += 1;
    deadline = now + WAIT_MS;
    return true;
  }

  synchronized int attempts() { return attempts; }

  synchronized boolean exhausted(long now) {
    // True only after the third retry's own wait has also run out without a handshake.
    return enabled && attempts >= MAX_RETRIES && now >= deadline;
  }
}

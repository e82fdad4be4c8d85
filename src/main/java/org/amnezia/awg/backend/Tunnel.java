package org.amnezia.awg.backend;

/**
 * A tunnel that a backend brings up and down, and tells of each change of its state.
 */
public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}

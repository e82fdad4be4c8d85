/*
 * Holds an X25519 private key and computes its public key at construction with Bouncy Castle's
 * base-point multiplication; the no-argument constructor first draws a fresh private key from
 * SecureRandom.
 */
package org.amnezia.awg.crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;

/** An X25519 private key and the public key derived from it. */
public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(generatePrivateKey());
    }

    public KeyPair(final Key privateKey) {
        this.privateKey = privateKey;
        final byte[] publicKey = new byte[X25519.POINT_SIZE];
        // getBytes hands over a copy, so the multiplication cannot alter the stored private key.
        X25519.scalarMultBase(privateKey.getBytes(), 0, publicKey, 0);
        this.publicKey = Key.fromBytes(publicKey);
    }

    private static Key generatePrivateKey() {
        final byte[] privateKey = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(new SecureRandom(), privateKey);
        return Key.fromBytes(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}

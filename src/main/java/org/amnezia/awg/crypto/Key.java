/*
 * Wraps a 32-byte array, copying it on construction and in getBytes, so no caller shares the
 * stored bytes. It converts to and from base64 and hex, and compares by content, so equal keys
 * work as map keys, as in Statistics.
 */
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

/** A 32-byte Curve25519 key or preshared key. */
public final class Key {
    public static final int LENGTH = 32;
    private final byte[] key;

    private Key(final byte[] key) {
        this.key = key.clone();
    }

    public static Key fromBytes(final byte[] bytes) {
        if (bytes.length != LENGTH) throw new IllegalArgumentException("Ключ должен быть длиной 32 байта");
        return new Key(bytes);
    }

    /** Standard base64 with padding; anything that does not decode to 32 bytes throws. */
    public static Key fromBase64(final String value) {
        // 32 bytes encode to 43 base64 characters plus one '=', so 44 characters ending in '=' is
        // required. decode throws on characters outside the base64 alphabet, and fromBytes checks
        // the length.
        if (value.length() != 44 || !value.endsWith("=")) throw new IllegalArgumentException("Некорректный ключ");
        return fromBytes(Base64.getDecoder().decode(value));
    }

    /** Lower- or upper-case hex, 64 digits. */
    public static Key fromHex(final String value) {
        if (value.length() != LENGTH * 2) throw new IllegalArgumentException("Некорректный ключ");
        final byte[] bytes = new byte[LENGTH];
        for (int index = 0; index < LENGTH; index++) {
            // Character.digit gives -1 for a non-hex character; "a0" yields the byte 0xa0.
            final int high = Character.digit(value.charAt(index * 2), 16), low = Character.digit(value.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Некорректный ключ");
            bytes[index] = (byte) (high << 4 | low);
        }
        return new Key(bytes);
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    public String toHex() {
        final StringBuilder hex = new StringBuilder(LENGTH * 2);
        // Masking with 0xff makes negative bytes print as two digits: byte -1 becomes "ff".
        for (final byte value : key) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    @Override public boolean equals(final Object other) {
        return other instanceof Key && Arrays.equals(key, ((Key) other).key);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(key);
    }
}

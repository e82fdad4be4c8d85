/*
 * Holds an IP address and prefix length parsed from CIDR text. Host names are rejected before the
 * library parse, so parsing never depends on DNS; Config uses this for addresses, DNS servers,
 * routes and allowed IPs.
 */
package org.amnezia.awg.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** An IP address with a prefix length, such as 10.0.0.2/32 or ::/0. */
public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(final InetAddress address, final int mask) {
        this.address = address;
        this.mask = mask;
    }

    /** A missing prefix means the whole address: /32 for IPv4, /128 for IPv6. */
    public static InetNetwork parse(final String value) {
        final int slash = value.indexOf('/');
        final InetAddress address = parseAddress(slash < 0 ? value : value.substring(0, slash));
        final int max = address instanceof Inet4Address ? 32 : 128;
        final int mask;
        try {
            mask = slash < 0 ? max : Integer.parseInt(value.substring(slash + 1));
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException("Некорректная маска: " + value);
        }
        if (mask < 0 || mask > max) throw new IllegalArgumentException("Некорректная маска: " + value);
        return new InetNetwork(address, mask);
    }

    /** Takes IP literals only, so no name is ever looked up. */
    static InetAddress parseAddress(final String value) {
        // Accepts dotted quads, leaving octets above 255 to getByName, and colon-containing text
        // of hex digits, dots and colons; any name fails here.
        if (!value.matches("\\d{1,3}(?:\\.\\d{1,3}){3}|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*"))
            throw new IllegalArgumentException("Некорректный адрес: " + value);
        try {
            return InetAddress.getByName(value);
        } catch (final UnknownHostException error) {
            throw new IllegalArgumentException("Некорректный адрес: " + value);
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @Override public String toString() {
        return address.getHostAddress() + "/" + mask;
    }
}

/*
 * Stand-in for the WireGuard tunnel library's config package, which no registry serves: a small
 * working parser of wg-quick text, written from what the app calls.
 */
package com.wireguard.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** An address with its prefix length, such as 10.8.0.2/32. */
public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(final InetAddress address, final int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static InetNetwork parse(final String text) throws BadConfigException {
        final int slash = text.indexOf('/');
        final String host = slash < 0 ? text : text.substring(0, slash);
        // Only numeric addresses are taken, so nothing is looked up by name.
        if (!host.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*"))
            throw new BadConfigException("Not an IP address: " + text);
        final InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (final UnknownHostException e) {
            throw new BadConfigException("Not an IP address: " + text);
        }
        final int max = address.getAddress().length * 8;
        int mask = max;
        if (slash >= 0) {
            try {
                mask = Integer.parseInt(text.substring(slash + 1));
            } catch (final NumberFormatException e) {
                throw new BadConfigException("Prefix length is not a number: " + text);
            }
        }
        if (mask < 0 || mask > max)
            throw new BadConfigException("Prefix length out of range: " + text);
        return new InetNetwork(address, mask);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof InetNetwork && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return address.getHostAddress() + '/' + mask;
    }
}

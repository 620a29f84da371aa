/*
 * Stand-in for the WireGuard tunnel library's config package, which no registry serves: a small
 * working parser of wg-quick text, written from what the app calls.
 */
package com.wireguard.config;

/** A peer's endpoint, host:port (an IPv6 host in brackets). */
public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public static InetEndpoint parse(final String text) throws BadConfigException {
        final int colon = text.lastIndexOf(':');
        if (colon <= 0 || text.endsWith("]"))
            throw new BadConfigException("Endpoint needs host:port: " + text);
        final int port;
        try {
            port = Integer.parseInt(text.substring(colon + 1));
        } catch (final NumberFormatException e) {
            throw new BadConfigException("Endpoint port is not a number: " + text);
        }
        if (port < 1 || port > 65535)
            throw new BadConfigException("Endpoint port out of range: " + text);
        return new InetEndpoint(text.substring(0, colon), port);
    }

    @Override
    public String toString() {
        return host + ':' + port;
    }
}

/*
 * Stand-in for the WireGuard tunnel library's config package, which no registry serves: a small
 * working parser of wg-quick text, written from what the app calls.
 */
package com.wireguard.config;

import java.util.Arrays;
import java.util.Base64;

/** A 32-byte Curve25519 key, written in base64. */
public final class Key {
    private final byte[] bytes;

    private Key(final byte[] bytes) {
        this.bytes = bytes;
    }

    public static Key fromBase64(final String text) throws BadConfigException {
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text.trim());
        } catch (final IllegalArgumentException e) {
            throw new BadConfigException("Key is not base64: " + text);
        }
        if (bytes.length != 32)
            throw new BadConfigException("Key must be 32 bytes: " + text);
        return new Key(bytes);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

/*
 * Stand-in for the WireGuard tunnel library's config package, which no registry serves: a small
 * working parser of wg-quick text, written from what the app calls.
 */
package com.wireguard.config;

/** A wg-quick text that does not parse; the message says which line and why. */
public class BadConfigException extends Exception {
    public BadConfigException(final String message) {
        super(message);
    }
}

/*
 * Stand-in for a Google Analytics measurement type that zza names (a measurement service, not
 * rebuilt here): plain members, only those that zza calls.
 */
package com.google.android.gms.measurement.internal;

import java.util.List;
import java.util.Map;

/** Receives the result of an upload. */
public interface zzen {
    void zza(String target, int statusCode, Throwable error, byte[] body, Map<String, List<String>> headers);
}

/*
 * Stand-in for a Google Analytics measurement type that zza names (a measurement service, not
 * rebuilt here): plain members, only those that zza calls.
 */
package com.google.android.gms.measurement.internal;

/** The network state: whether a connection is up. */
public class zzer {
    public boolean zza() {
        return false;
    }
}

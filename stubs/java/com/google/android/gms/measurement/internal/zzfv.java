/*
 * Stand-in for a Google Analytics measurement type that zza names (a measurement service, not
 * rebuilt here): plain members, only those that zza calls.
 */
package com.google.android.gms.measurement.internal;

/** The measurement host: its log. */
public class zzfv {
    private final zzks.Logger logger = new zzks.Logger();

    public zzks.Logger zzay() {
        return logger;
    }
}

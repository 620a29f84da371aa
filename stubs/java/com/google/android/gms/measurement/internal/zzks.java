/*
 * Stand-in for a Google Analytics measurement type that zza names (a measurement service, not
 * rebuilt here): plain members, only those that zza calls.
 */
package com.google.android.gms.measurement.internal;

import android.os.SystemClock;
import java.util.List;

/** The measurement service's uploader state, with the helper types its members return. */
public class zzks {
    public List<Long> zzy;
    public List<Long> zzz;
    public final Prefs zzk = new Prefs();
    public final zzaj zze;
    public final zzer zzd;
    public long zzA;
    public long zza;
    public boolean zzu;
    private final zzfv host;

    public zzks(final zzfv host, final zzaj store, final zzer connection) {
        this.host = host;
        this.zze = store;
        this.zzd = connection;
    }

    /** Fails when a part was not set up. */
    public static void zzak(final Object part) {
        if (part == null)
            throw new IllegalStateException("Component not created");
    }

    public Scheduler zzaz() {
        return new Scheduler();
    }

    public Clock zzav() {
        return new Clock();
    }

    public Logger zzay() {
        return host.zzay();
    }

    public void zzB() {
    }

    public void zzaf() {
    }

    public boolean zzai() {
        return false;
    }

    public void zzV() {
    }

    public void zzac() {
    }

    /** Checks that the caller runs on the service's worker. */
    public static class Scheduler {
        public void zzg() {
        }
    }

    public static class Clock {
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }
    }

    /** A stored time. */
    public static class Pref {
        public long value;

        public void zzb(final long value) {
            this.value = value;
        }
    }

    /** The upload times: zzb the last backoff, zzc the last success, zzd the last failure. */
    public static class Prefs {
        public final Pref zzb = new Pref();
        public final Pref zzc = new Pref();
        public final Pref zzd = new Pref();
    }

    /** A log at one level. */
    public static class Log {
        public String last;

        public void zzb(final String message, final Object value) {
            last = message + ": " + value;
        }

        public void zzc(final String message, final Object first, final Object second) {
            last = message + ": " + first + ", " + second;
        }
    }

    /** The log: zzd errors, zzl verbose. */
    public static class Logger {
        public final Log zzd = new Log();
        public final Log zzl = new Log();
    }
}

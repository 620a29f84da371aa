/*
 * Stand-in for a Google Analytics measurement type that zza names (a measurement service, not
 * rebuilt here): plain members, only those that zza calls.
 */
package com.google.android.gms.measurement.internal;

import android.database.sqlite.SQLiteDatabase;
import java.util.List;

/**
 * The measurement store: an in-memory SQLite database with the upload queue. zzw, zzD and zzy begin,
 * mark successful and end a transaction; zzz keeps rows for a retry by counting the retry.
 */
public class zzaj {
    public final Object zzs;
    private final SQLiteDatabase database;

    public zzaj(final zzfv host) {
        this.zzs = host;
        this.database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE queue (app_id TEXT NOT NULL, data BLOB, retry_count INTEGER NOT NULL DEFAULT 0)");
    }

    public SQLiteDatabase zzh() {
        return database;
    }

    public void zzg() {
    }

    public void zzY() {
    }

    public void zzw() {
        database.beginTransaction();
    }

    public void zzD() {
        database.setTransactionSuccessful();
    }

    public void zzy() {
        database.endTransaction();
    }

    public void zzz(final List<Long> rowIds) {
        for (final Long rowId : rowIds)
            database.execSQL("UPDATE queue SET retry_count = retry_count + 1 WHERE rowid = ?", new Object[]{rowId});
    }
}

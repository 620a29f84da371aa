/*
 * Serves five unrelated roles, each chosen by the kind tag its constructor sets. Role data sits in
 * two untyped slots that every method casts to what it expects, so calling a method meant for
 * another kind fails at a cast or on null. Kind 4 is a polynomial over a ModulusGF field, stored
 * highest degree first, whose arithmetic is built on the field's own add, subtract and multiply.
 * Kind 1 resolves a text classifier for a TextView. Kind 3 handles an upload response for a
 * service, deleting sent queue rows on success and handing them back on failure.
 */
package com.google.ads.mediation.customevent;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import com.google.ads.mediation.MediationBannerListener;
import com.google.android.gms.measurement.internal.zzaj;
import com.google.android.gms.measurement.internal.zzen;
import com.google.android.gms.measurement.internal.zzer;
import com.google.android.gms.measurement.internal.zzfv;
import com.google.android.gms.measurement.internal.zzks;
import com.google.zxing.pdf417.decoder.ec.ModulusGF;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class zza implements CustomEventBannerListener, zzen {
    /**
     * Fixed at construction (0 to 4). Only toString reads it, to choose polynomial formatting for
     * kind 4.
     */
    public final int $r8$classId;
    /**
     * First slot: adapter (0), TextView (1), concurrent map (2), target string (3) or ModulusGF
     * field (4).
     */
    public Object zza;
    /**
     * Second slot: banner listener (0), optional preset TextClassifier (1), counter (2), service
     * (3) or coefficient array (4).
     */
    public Object zzb;

    public zza(CustomEventAdapter customEventAdapter, MediationBannerListener mediationBannerListener) {
        this.$r8$classId = 0;
        this.zza = customEventAdapter;
        this.zzb = mediationBannerListener;
    }

    /**
     * Leading zeros are dropped so the first entry is nonzero unless the polynomial is zero, e.g.
     * {0,0,3,5} becomes {3,5}, meaning 3x+5, and {0,0} becomes {0}. An empty array is rejected.
     */
    public zza(ModulusGF modulusGF, int[] coefficients) {
        this.$r8$classId = 4;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.zza = modulusGF;
        int length = coefficients.length;
        if (length > 1 && coefficients[0] == 0) {
            // Strip leading zero coefficients
            int firstNonZero;
            // The empty body only advances to the first nonzero entry; reaching length means every
            // entry was zero.
            for (firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; firstNonZero++) {
            }
            if (firstNonZero == length) {
                this.zzb = new int[]{0};
            } else {
                int[] trimmed = new int[length - firstNonZero];
                this.zzb = trimmed;
                System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            }
        } else {
            // Input that is already normalized keeps the caller's array itself rather than a copy,
            // so later writes to that array change this polynomial.
            this.zzb = coefficients;
        }
    }

    /**
     * Returns an operand itself when the other is zero. Otherwise the arrays are aligned at their
     * low-degree ends and added entry by entry in the field.
     */
    public zza add(zza other) {
        if (!((ModulusGF) this.zza).equals((ModulusGF) other.zza)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = (int[]) this.zzb;
        int[] smaller = (int[]) other.zzb;
        if (larger.length <= smaller.length) {
            int[] temp = larger;
            larger = smaller;
            smaller = temp;
        }
        int[] sum = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        // The longer array's extra high-degree entries have no partner and are copied unchanged,
        // e.g. lengths 5 and 2 give lengthDiff 3, copying entries 0 to 2.
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int index = lengthDiff; index < larger.length; index++) {
            sum[index] = ((ModulusGF) this.zza).add(smaller[index - lengthDiff], larger[index]);
        }
        // Cancellation can zero the leading terms, and the constructor trims them away.
        return new zza((ModulusGF) this.zza, sum);
    }

    /**
     * Value 0 returns the constant term and value 1 the field sum of all coefficients. Any other
     * value uses Horner's rule, e.g. {2,3,4} at x evaluates (2·x+3)·x+4 with field operations.
     */
    public int evaluateAt(int i) {
        if (i == 0) {
            return getCoefficient(0);
        }
        if (i == 1) {
            int[] coefficients = (int[]) this.zzb;
            int result = 0;
            for (int coefficient : coefficients) {
                result = ((ModulusGF) this.zza).add(result, coefficient);
            }
            return result;
        }
        int[] coefficients = (int[]) this.zzb;
        int result = coefficients[0];
        int length = coefficients.length;
        for (int index = 1; index < length; index++) {
            result = ((ModulusGF) this.zza).add(((ModulusGF) this.zza).multiply(i, result), ((int[]) this.zzb)[index]);
        }
        return result;
    }

    /**
     * Storage is highest degree first, so x^i sits at index length-1-i; for {3,5}, i=0 gives 5 and
     * i=1 gives 3. A negative i or one above the degree throws ArrayIndexOutOfBoundsException.
     */
    public int getCoefficient(int i) {
        int[] coefficients = (int[]) this.zzb;
        return coefficients[(coefficients.length - 1) - i];
    }

    /**
     * The zero polynomial {0} reports degree 0.
     */
    public int getDegree() {
        return ((int[]) this.zzb).length - 1;
    }

    /**
     * Uses the preset classifier when non-null. Otherwise it takes the TextView's context
     * TextClassificationManager, falling back to NO_OP when that service is unavailable.
     */
    public TextClassifier getTextClassifier() {
        TextClassifier textClassifier = (TextClassifier) this.zzb;
        if (textClassifier != null) {
            return textClassifier;
        }
        TextView textView = (TextView) this.zza;
        TextClassificationManager textClassificationManager = textView.getContext().getSystemService(TextClassificationManager.class);
        if (textClassificationManager != null) {
            return textClassificationManager.getTextClassifier();
        }
        return TextClassifier.NO_OP;
    }

    /**
     * Checking only the first entry relies on the constructor's trimming of leading zeros.
     */
    public boolean isZero() {
        return ((int[]) this.zzb)[0] == 0;
    }

    /**
     * Each coefficient pair is field-multiplied and accumulated at index i+j, e.g. {1,1}·{1,2}
     * yields {1,3,2}. A zero operand returns the field's shared zero polynomial.
     */
    public zza multiply(zza other) {
        if (((ModulusGF) this.zza).equals((ModulusGF) other.zza)) {
            if (isZero() || other.isZero()) {
                return ((ModulusGF) this.zza).zero;
            }
            int[] coefficients = (int[]) this.zzb;
            int length = coefficients.length;
            int[] otherCoefficients = (int[]) other.zzb;
            int otherLength = otherCoefficients.length;
            // Degrees add, so the product has length plus otherLength minus one entries.
            int[] product = new int[((length + otherLength) - 1)];
            for (int i = 0; i < length; i++) {
                int coefficient = coefficients[i];
                for (int j = 0; j < otherLength; j++) {
                    product[i + j] = ((ModulusGF) this.zza).add(product[i + j], ((ModulusGF) this.zza).multiply(coefficient, otherCoefficients[j]));
                }
            }
            return new zza((ModulusGF) this.zza, product);
        }
        throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
    }

    /**
     * 0 and 1 are short-cut to the field's zero and this itself; any other scalar multiplies every
     * coefficient in the field.
     */
    public zza multiply(int scalar) {
        if (scalar == 0) {
            return ((ModulusGF) this.zza).zero;
        }
        if (scalar == 1) {
            return this;
        }
        int length = ((int[]) this.zzb).length;
        int[] product = new int[length];
        for (int i = 0; i < length; i++) {
            product[i] = ((ModulusGF) this.zza).multiply(((int[]) this.zzb)[i], scalar);
        }
        return new zza((ModulusGF) this.zza, product);
    }

    /**
     * Each coefficient becomes 0 minus it, using field subtraction.
     */
    public zza negative() {
        int length = ((int[]) this.zzb).length;
        int[] negated = new int[length];
        for (int i = 0; i < length; i++) {
            negated[i] = ((ModulusGF) this.zza).subtract(0, ((int[]) this.zzb)[i]);
        }
        return new zza((ModulusGF) this.zza, negated);
    }

    /**
     * Subtracting zero returns this; otherwise the result is this plus the negation of other.
     */
    public zza subtract(zza other) {
        if (((ModulusGF) this.zza).equals((ModulusGF) other.zza)) {
            return other.isZero() ? this : add(other.negative());
        } else {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
    }

    @Override
    public String toString() {
        switch (this.$r8$classId) {
            case 4:
                // The capacity of eight characters per degree is only an initial estimate and is
                // zero for a constant.
                StringBuilder stringBuilder = new StringBuilder(getDegree() * 8);
                for (int degree = getDegree(); degree >= 0; degree--) {
                    int coefficient = getCoefficient(degree);
                    if (coefficient != 0) {
                        // A negative coefficient prints as " - " plus its magnitude, while a
                        // positive one gets " + " only when it is not the first term.
                        if (coefficient < 0) {
                            stringBuilder.append(" - ");
                            coefficient = -coefficient;
                        } else if (stringBuilder.length() > 0) {
                            stringBuilder.append(" + ");
                        }
                        // A coefficient of 1 is omitted except on the constant term, so {3,0,1}
                        // prints "3x^2 + 1".
                        if (degree == 0 || coefficient != 1) {
                            stringBuilder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                stringBuilder.append('x');
                            } else {
                                stringBuilder.append("x^");
                                stringBuilder.append(degree);
                            }
                        }
                    }
                }
                return stringBuilder.toString();
            default:
                return super.toString();
        }
    }

    // Handles the result of an upload: on success the uploaded rows are removed from the queue,
    // otherwise they are kept for a later retry.
    @Override
    public void zza(String s, int statusCode, Throwable error, byte[] body, Map<String, List<String>> map) {
        zzks service = (zzks) this.zzb;
        String target = (String) this.zza;
        service.zzaz().zzg();
        service.zzB();
        try {
            // A null body becomes empty so the logged response size is 0.
            if (body == null) {
                body = new byte[0];
            }
            // The in-flight row ids are taken and the field cleared before anything else. A null
            // list throws NullPointerException with the message "null reference".
            List<Long> rowIds = service.zzy;
            Objects.requireNonNull(rowIds, "null reference");
            service.zzy = null;
            // Only 200 or 204 with no error counts as success; any other code or any error goes to
            // the retry path.
            if ((statusCode == 200 || statusCode == 204) && error == null) {
                try {
                    // Success stores the current time in one value and resets to 0 the value that
                    // the failure path stamps.
                    service.zzk.zzc.zzb(service.zzav().currentTimeMillis());
                    service.zzk.zzd.zzb(0L);
                    service.zzaf();
                    service.zzay().zzl.zzc("Successful upload. Got network response. code, size", Integer.valueOf(statusCode), Integer.valueOf(body.length));
                    zzaj store = service.zze;
                    zzks.zzak(store);
                    // Deletions run between zzw and zzy, which sits in the finally block, and zzD
                    // is reached only if every row was handled.
                    store.zzw();
                    try {
                        for (Long rowId : rowIds) {
                            try {
                                zzaj queueStore = service.zze;
                                zzks.zzak(queueStore);
                                long longValue = rowId;
                                queueStore.zzg();
                                queueStore.zzY();
                                SQLiteDatabase database = queueStore.zzh();
                                String[] whereArgs = {String.valueOf(longValue)};
                                try {
                                    // Each row id must delete exactly one queue row. Any other
                                    // count becomes an SQLiteException, which is logged and
                                    // rethrown.
                                    if (database.delete("queue", "rowid=?", whereArgs) != 1) {
                                        throw new SQLiteException("Deleted fewer rows from queue than expected");
                                    }
                                } catch (SQLiteException deleteError) {
                                    ((zzfv) queueStore.zzs).zzay().zzd.zzb("Failed to delete a bundle in a queue table", deleteError);
                                    throw deleteError;
                                }
                            } catch (SQLiteException rowError) {
                                // A failed deletion is tolerated only for ids listed in zzz. Any
                                // other failure leaves the loop, skips zzD and lands in the
                                // database-error handler.
                                List<Long> retainedIds = service.zzz;
                                if (retainedIds == null || !retainedIds.contains(rowId)) {
                                    throw rowError;
                                }
                            }
                        }
                        zzaj committingStore = service.zze;
                        zzks.zzak(committingStore);
                        committingStore.zzD();
                    } finally {
                        zzaj closingStore = service.zze;
                        zzks.zzak(closingStore);
                        closingStore.zzy();
                    }
                    service.zzz = null;
                    zzer connection = service.zzd;
                    zzks.zzak(connection);
                    if (connection.zza() && service.zzai()) {
                        service.zzV();
                    } else {
                        service.zzA = -1L;
                        service.zzaf();
                    }
                    // Zero here contrasts with the database-error path, which stores an
                    // elapsed-realtime value in zza and logs it as the upload-disable time.
                    service.zza = 0L;
                    return;
                } catch (SQLiteException databaseError) {
                    service.zzay().zzd.zzb("Database error while trying to delete uploaded bundles", databaseError);
                    service.zza = service.zzav().elapsedRealtime();
                    service.zzay().zzl.zzb("Disable upload, time", Long.valueOf(service.zza));
                    return;
                }
            }
            // On failure the rows are not deleted but passed back to the store through zzz, and
            // the failure time is stamped.
            service.zzay().zzl.zzc("Network upload failed. Will retry later. code, error", Integer.valueOf(statusCode), error);
            service.zzk.zzd.zzb(service.zzav().currentTimeMillis());
            // 503 and 429 also stamp a separate value, setting throttling responses apart from
            // other failures.
            if (statusCode == 503 || statusCode == 429) {
                service.zzk.zzb.zzb(service.zzav().currentTimeMillis());
            }
            zzaj store = service.zze;
            zzks.zzak(store);
            store.zzz(rowIds);
            service.zzaf();
        } finally {
            // This runs on every path, including the early returns after success and after a
            // database error.
            service.zzu = false;
            service.zzac();
        }
    }

    /**
     * The service goes to zzb and the string to zza, the reverse of the parameter order.
     */
    public zza(zzks service, String value) {
        this.$r8$classId = 3;
        this.zzb = service;
        this.zza = value;
    }

    public zza() {
        this.$r8$classId = 2;
        this.zza = new ConcurrentHashMap<>();
        this.zzb = new AtomicInteger(0);
    }

    /**
     * zzb stays null, so getTextClassifier uses the system service until zzb is assigned.
     */
    public zza(TextView textView) {
        this.$r8$classId = 1;
        this.zza = textView;
    }
}

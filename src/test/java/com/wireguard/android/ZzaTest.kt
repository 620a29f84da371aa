/*
 * Checks three unrelated behaviours that share the name zza, each through what it outputs.
 * Polynomials over ModulusGF fields are built from coefficient arrays and compared by their
 * printed form. A TextView wrapper is checked for which TextClassifier it returns. An upload
 * handler is run against the in-memory zzaj queue through a Service subclass that counts zzac
 * calls. JUnit builds a new instance for each test, so the store, service and queued rows start
 * fresh every time.
 */
package com.wireguard.android

import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.widget.TextView
import com.google.ads.mediation.customevent.zza
import com.google.android.gms.measurement.internal.zzaj
import com.google.android.gms.measurement.internal.zzer
import com.google.android.gms.measurement.internal.zzfv
import com.google.android.gms.measurement.internal.zzks
import com.google.zxing.pdf417.decoder.ec.ModulusGF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** zza's roles: prime-field polynomials, the text classifier and the upload result (jobs 15 to 17). */
@RunWith(RobolectricTestRunner::class)
class ZzaTest {
    private val gf7 = ModulusGF(7)
    /**
     * Coefficients run from highest degree down, so p is 3x^2 + 1 and q is 2x + 5.
     */
    private val p = zza(gf7, intArrayOf(3, 0, 1))
    private val q = zza(gf7, intArrayOf(2, 5))

    @Test
    fun polynomialArithmeticModuloSeven() {
        assertEquals("3x^2 + 1", p.toString())
        // getCoefficient takes a degree, not an array index: degree 0 gives 1 and degree 2 gives
        // 3.
        assertEquals(listOf(2, 1, 0, 3), listOf(p.degree, p.getCoefficient(0), p.getCoefficient(1), p.getCoefficient(2)))
        assertEquals("3x^2 + 2x + 6", p.add(q).toString())
        assertEquals("3x^2 + 5x + 3", p.subtract(q).toString())
        // (3x^2 + 1)(2x + 5) = 6x^3 + 15x^2 + 2x + 5, and 15 mod 7 is 1.
        assertEquals("6x^3 + x^2 + 2x + 5", p.multiply(q).toString())
        assertEquals("2x^2 + 3", p.multiply(3).toString())
        assertEquals("5x + 2", q.negative().toString())
        // At x = 2 the value is 3·4 + 1 = 13, which is 6 mod 7.
        assertEquals(listOf(1, 4, 6), listOf(0, 1, 2).map { p.evaluateAt(it) })
        // Multiplying by zero or one, or adding or subtracting zero, returns an existing instance.
        assertSame(gf7.zero, p.multiply(0))
        assertSame(gf7.zero, p.multiply(gf7.zero))
        assertSame(p, p.multiply(1))
        assertSame(q, gf7.zero.add(q))
        assertSame(p, p.subtract(gf7.zero))
        // (x + 2) + (6x + 3) = 7x + 5, and the x term is 0 mod 7, so the leading zero is dropped
        // and the result is the constant 5.
        val cancelled = zza(gf7, intArrayOf(1, 2)).add(zza(gf7, intArrayOf(6, 3)))
        assertEquals(listOf(0, 5), listOf(cancelled.degree, cancelled.getCoefficient(0)))
        assertTrue(zza(gf7, intArrayOf(0, 0)).isZero)
        assertEquals("3x + 1", zza(gf7, intArrayOf(0, 0, 3, 1)).toString())
    }

    @Test
    fun polynomialsModulo929() {
        val gf929 = ModulusGF(929)
        // 928 is -1 mod 929, so the product is 1 - x^2, printed as 928x^2 + 1; at x = 2 that is
        // 3713, and 3713 - 3·929 = 926.
        val product = zza(gf929, intArrayOf(928, 1)).multiply(zza(gf929, intArrayOf(1, 1)))
        assertEquals("928x^2 + 1", product.toString())
        assertEquals(926, product.evaluateAt(2))
    }

    @Test
    fun fieldMismatchAndEmptyArrayThrow() {
        // This is a second ModulusGF(7) instance, and the test expects it to count as a different
        // field even though the modulus is the same.
        val other = zza(ModulusGF(7), intArrayOf(1))
        for (mixed in listOf({ p.add(other) }, { p.subtract(other) }, { p.multiply(other) })) {
            assertEquals("ModulusPolys do not have same ModulusGF field", assertThrows(IllegalArgumentException::class.java) { mixed() }.message)
        }
        assertThrows(IllegalArgumentException::class.java) { zza(gf7, IntArray(0)) }
    }

    @Test
    fun textClassifierPrefersSetThenServiceThenNoOp() {
        val context = RuntimeEnvironment.getApplication()
        val fromService = object : TextClassifier {}
        // The system service's classifier is used when none is set on the wrapper; one set through
        // zzb replaces it.
        context.getSystemService(TextClassificationManager::class.java).setTextClassifier(fromService)
        assertSame(fromService, zza(TextView(context)).textClassifier)
        val set = zza(TextView(context)).apply { zzb = object : TextClassifier {} }
        assertSame(set.zzb, set.textClassifier)
        // Only the text classification service is hidden, so the wrapper falls back to
        // TextClassifier.NO_OP.
        val noService = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.TEXT_CLASSIFICATION_SERVICE) null else super.getSystemService(name)
        }
        assertSame(TextClassifier.NO_OP, zza(TextView(noService)).textClassifier)
    }

    private class Service(store: zzaj) : zzks(zzfv(), store, zzer()) {
        var finished = 0
        override fun zzac() {
            finished++
        }
    }

    private val store = zzaj(zzfv())
    private val service = Service(store).apply { zzu = true }
    /**
     * insert returns each new rowid, and these ids are the ones the upload reports on.
     */
    private val rows = (1..3).map { store.zzh().insert("queue", null, ContentValues().apply { put("app_id", "app") }) }

    private fun upload(code: Int, error: Throwable? = null) =
        zza(service, "app").zza("app", code, error, null, emptyMap())

    private fun queue(): List<Pair<Long, Int>> = store.zzh().rawQuery("SELECT rowid, retry_count FROM queue ORDER BY rowid", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getInt(1) else null }.toList() }

    /**
     * Every outcome, even one that throws, must clear zzu, run zzac once and null zzy.
     */
    private fun assertFinished() {
        assertFalse(service.zzu)
        assertEquals(1, service.finished)
        assertEquals(null, service.zzy)
    }

    @Test
    fun successDeletesUploadedRowsAndResetsCounters() {
        service.zzy = listOf(rows[0], rows[2])
        service.zza = 5
        upload(200)
        // Only rows listed in zzy are deleted; the middle row stays with no retry counted.
        assertEquals(listOf(rows[1] to 0), queue())
        assertEquals(listOf(0L, -1L, 0L), listOf(service.zza, service.zzA, service.zzk.zzd.value))
        assertNotEquals(0L, service.zzk.zzc.value)
        assertFinished()
    }

    @Test
    fun failureKeepsRowsForRetryAndBackoffOn503() {
        service.zzy = listOf(rows[0])
        upload(200, RuntimeException("reset"))
        // After an error the listed row stays, and zzaj.zzz raises its retry_count to 1.
        assertEquals(listOf(rows[0] to 1, rows[1] to 0, rows[2] to 0), queue())
        assertNotEquals(0L, service.zzk.zzd.value)
        assertEquals(0L, service.zzk.zzb.value)
        assertFinished()
        service.zzy = listOf(rows[1])
        upload(503)
        assertNotEquals(0L, service.zzk.zzb.value)
        assertEquals(1, queue()[1].second)
    }

    @Test
    fun failedDeleteRollsBackUnlessKeptForRetry() {
        service.zzy = listOf(rows[0], 99L)
        // Row 99 does not exist, so fewer rows are deleted than listed; the transaction is not
        // marked successful, so all three rows remain.
        upload(204)
        assertEquals(3, queue().size)
        assertEquals("Database error while trying to delete uploaded bundles: android.database.sqlite.SQLiteException: Deleted fewer rows from queue than expected", service.zzay().zzd.last)
        assertFinished()
        service.zzy = listOf(rows[0], 99L)
        // Once 99 is also listed in zzz, row 0's deletion is kept.
        service.zzz = listOf(99L)
        upload(204)
        assertEquals(2, queue().size)
    }

    @Test
    fun missingRowIdsStillFinish() {
        // zzy is null, so the handler throws a NullPointerException.
        assertThrows(NullPointerException::class.java) { upload(200) }
        assertFinished()
    }
}

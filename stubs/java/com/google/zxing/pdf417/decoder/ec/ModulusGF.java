/*
 * Stand-in for the prime field that zza's polynomials use (zxing's own is package-private and its
 * zero is another type): arithmetic modulo the prime it is built with.
 */
package com.google.zxing.pdf417.decoder.ec;

import com.google.ads.mediation.customevent.zza;

public final class ModulusGF {
    /** The zero polynomial of this field. */
    public final zza zero;
    private final int modulus;

    public ModulusGF(final int modulus) {
        this.modulus = modulus;
        this.zero = new zza(this, new int[]{0});
    }

    public int add(final int a, final int b) {
        return Math.floorMod(a + b, modulus);
    }

    public int subtract(final int a, final int b) {
        return Math.floorMod(a - b, modulus);
    }

    public int multiply(final int a, final int b) {
        return (int) Math.floorMod((long) a * b, (long) modulus);
    }
}

/*
 * Stand-in for the Google Mobile Ads mediation type that zza names; the ads SDK is an ad service and
 * is not rebuilt here: a plain type with no members, as zza calls none.
 */
package com.google.ads.mediation.customevent;

public interface CustomEventBannerListener {
}

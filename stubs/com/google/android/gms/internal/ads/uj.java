package com.google.android.gms.internal.ads;

/**
 * Stand-in for an ad SDK listener type (the ad SDK can't be had here).
 */
public interface uj {
}

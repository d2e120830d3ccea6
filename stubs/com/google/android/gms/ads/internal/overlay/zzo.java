package com.google.android.gms.ads.internal.overlay;

/**
 * Stand-in for the ad SDK's overlay listener type (the ad SDK can't be had here).
 */
public interface zzo {
}

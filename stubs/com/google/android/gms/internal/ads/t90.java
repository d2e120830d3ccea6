package com.google.android.gms.internal.ads;

/**
 * Stand-in for an ad SDK value type that MessageBuilder stores (the ad SDK can't be had here).
 */
public class t90 {
}

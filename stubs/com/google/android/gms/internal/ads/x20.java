package com.google.android.gms.internal.ads;

/**
 * Stand-in for the ad SDK's message builder base (the ad SDK can't be had here): the message is
 * in b; while c is set, i() copies it so that a write does not change a message handed out.
 */
public abstract class x20<M extends v90, B extends x20<M, B>> {
    public M b;
    public boolean c;

    public x20(M message) {
        this.b = message;
    }

    @SuppressWarnings("unchecked")
    public void i() {
        b = (M) b.copy();
    }
}

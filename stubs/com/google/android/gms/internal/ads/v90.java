/*
 * Holds one mutable message in public fields, each written by a static method that takes the
 * message first, and B0 makes an empty message with default field values. copy uses Object.clone,
 * so it is shallow: the t90 and u90 objects in component, context and source are shared by both
 * copies. Because the class implements Cloneable, the CloneNotSupportedException branch is never
 * reached.
 */
package com.google.android.gms.internal.ads;

/**
 * Stand-in for the ad SDK's message type (the ad SDK can't be had here): one field per static
 * writer that MessageBuilder calls. a0 clears the payload, which is the component and the context.
 */
public final class v90 implements Cloneable {
    public t90 component;
    public t90 context;
    public u90 source;
    public long createdTime;
    public long elapsedTime;
    public long startTime;
    public long endTime;
    public long durationMillis;
    public String name;
    public String label;
    public boolean enabled;
    public long count;
    public int width;
    public int height;
    public int depth;
    public int level;
    public int priority;
    public String host;
    public int defaultMode;
    public String path;
    public long offset;
    public long limit;
    public long size;
    public long capacity;
    public long retryCount;
    public long timeout;
    public long delay;
    public long interval;
    public long budget;
    public long quota;
    public long score;
    public long weight;
    public String tag;
    public String key;
    public long version;
    public long revision;
    public long sequence;
    public String token;
    public long nonce;
    public long batch;
    public long bucket;
    public long shard;
    public long slot;
    public long group;
    public long frame;
    public long chunk;
    public long step;
    public String title;
    public String description;
    public long page;
    public long index;
    public long ordinal;

    public static v90 B0() {
        return new v90();
    }

    public v90 copy() {
        try {
            return (v90) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static void Y(v90 message, t90 value) {
        message.component = value;
    }

    public static void Z(v90 message, t90 value) {
        message.context = value;
    }

    public static void a0(v90 message) {
        message.component = null;
        message.context = null;
    }

    public static void b0(v90 message, u90 value) {
        message.source = value;
    }

    public static void c0(v90 message, long value) {
        message.createdTime = value;
    }

    public static void d0(v90 message, long value) {
        message.elapsedTime = value;
    }

    public static void e0(v90 message, long value) {
        message.startTime = value;
    }

    public static void g0(v90 message, long value) {
        message.endTime = value;
    }

    public static void h0(v90 message, long value) {
        message.durationMillis = value;
    }

    public static void i0(v90 message, String value) {
        message.name = value;
    }

    public static void j0(v90 message, String value) {
        message.label = value;
    }

    public static void k0(v90 message, boolean value) {
        message.enabled = value;
    }

    public static void l0(v90 message, long value) {
        message.count = value;
    }

    public static void n0(v90 message, int value) {
        message.width = value;
    }

    public static void o0(v90 message, int value) {
        message.height = value;
    }

    public static void p0(v90 message, int value) {
        message.depth = value;
    }

    public static void q0(v90 message, int value) {
        message.level = value;
    }

    public static void r0(v90 message, int value) {
        message.priority = value;
    }

    public static void C0(v90 message, String value) {
        message.host = value;
    }

    public static void s0(v90 message, int value) {
        message.defaultMode = value;
    }

    public static void D0(v90 message, String value) {
        message.path = value;
    }

    public static void E0(v90 message, long value) {
        message.offset = value;
    }

    public static void F0(v90 message, long value) {
        message.limit = value;
    }

    public static void G0(v90 message, long value) {
        message.size = value;
    }

    public static void H0(v90 message, long value) {
        message.capacity = value;
    }

    public static void I0(v90 message, long value) {
        message.retryCount = value;
    }

    public static void J0(v90 message, long value) {
        message.timeout = value;
    }

    public static void K0(v90 message, long value) {
        message.delay = value;
    }

    public static void L0(v90 message, long value) {
        message.interval = value;
    }

    public static void M0(v90 message, long value) {
        message.budget = value;
    }

    public static void N0(v90 message, long value) {
        message.quota = value;
    }

    public static void O0(v90 message, long value) {
        message.score = value;
    }

    public static void P0(v90 message, long value) {
        message.weight = value;
    }

    public static void Q0(v90 message, String value) {
        message.tag = value;
    }

    public static void E(v90 message, String value) {
        message.key = value;
    }

    public static void F(v90 message, long value) {
        message.version = value;
    }

    public static void G(v90 message, long value) {
        message.revision = value;
    }

    public static void H(v90 message, long value) {
        message.sequence = value;
    }

    public static void I(v90 message, String value) {
        message.token = value;
    }

    public static void J(v90 message, long value) {
        message.nonce = value;
    }

    public static void K(v90 message, long value) {
        message.batch = value;
    }

    public static void L(v90 message, long value) {
        message.bucket = value;
    }

    public static void M(v90 message, long value) {
        message.shard = value;
    }

    public static void P(v90 message, long value) {
        message.slot = value;
    }

    public static void N(v90 message, long value) {
        message.group = value;
    }

    public static void R(v90 message, long value) {
        message.frame = value;
    }

    public static void O(v90 message, long value) {
        message.chunk = value;
    }

    public static void S(v90 message, long value) {
        message.step = value;
    }

    public static void T(v90 message, String value) {
        message.title = value;
    }

    public static void U(v90 message, String value) {
        message.description = value;
    }

    public static void V(v90 message, long value) {
        message.page = value;
    }

    public static void W(v90 message, long value) {
        message.index = value;
    }

    public static void X(v90 message, long value) {
        message.ordinal = value;
    }
}

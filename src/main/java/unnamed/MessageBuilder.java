/*
 * Gives a chainable way to fill in the fields of the v90 value held by the x20 base class. Each
 * setter first checks the inherited flag c. When c is true, the setter calls the inherited i() and
 * clears c before doing anything else. It then passes the inherited field b, cast to v90, and its
 * argument to one static v90 method, and returns this so that calls can be chained in any order.
 * No setter here validates, converts or range-checks its argument. Both constructors start the
 * builder from the value returned by v90.B0().
 */
package unnamed;

/**
 * The second type argument is this class itself, and the class is final, so none of the setters
 * below can be overridden and the guard-then-write pattern cannot be bypassed by a subclass.
 */
public final class MessageBuilder extends com.google.android.gms.internal.ads.x20<com.google.android.gms.internal.ads.v90, MessageBuilder> implements AdsMessageOrBuilder { 

    /**
     * Declares no fields of its own; all state lives in the base class, which receives the result
     * of v90.B0().
     */
    public MessageBuilder() {
        super(com.google.android.gms.internal.ads.v90.B0());
    }

    /**
     * Takes the same t90 type as setContext, but the two forward to different v90 methods (Y and
     * Z), so passing a value to the wrong setter compiles cleanly yet reaches a different method.
     */
    public final MessageBuilder setComponent(com.google.android.gms.internal.ads.t90 component) {
        // The flag check must come before the v90 call. Because c is set to false right after i(),
        // i() runs at most once per true flag, and later calls in the same chain go straight to
        // the v90 method until c becomes true again.
        if (this.c) {
            i();
            this.c = false;
        }
        // If b does not hold a v90 at run time, the downcast throws ClassCastException here,
        // before the v90 method is reached.
        com.google.android.gms.internal.ads.v90.Y((com.google.android.gms.internal.ads.v90) this.b, component);
        return this;
    }

    public final MessageBuilder setContext(com.google.android.gms.internal.ads.t90 context) {
        if (this.c) {
            i();
            this.c = false;
        }
        // Identical in shape to setComponent except for the target method Z; keep the two paired
        // when editing either.
        com.google.android.gms.internal.ads.v90.Z((com.google.android.gms.internal.ads.v90) this.b, context);
        return this;
    }

    /**
     * This setter takes no argument, but it still runs the c/i() guard first, so clearing
     * interacts with the flag exactly as a write does.
     */
    public final MessageBuilder clearPayload() {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.a0((com.google.android.gms.internal.ads.v90) this.b);
        return this;
    }

    /**
     * Takes a u90 rather than the t90 used by setComponent and setContext.
     */
    public final MessageBuilder setSource(com.google.android.gms.internal.ads.u90 source) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.b0((com.google.android.gms.internal.ads.v90) this.b, source);
        return this;
    }

    /**
     * From here through setDurationMillis each long is forwarded unchanged, with no unit
     * conversion, sign check or ordering check. For example, setStartTime(10) followed by
     * setEndTime(5) is accepted by this class.
     */
    public final MessageBuilder setCreatedTime(long createdTime) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.c0((com.google.android.gms.internal.ads.v90) this.b, createdTime);
        return this;
    }

    public final MessageBuilder setElapsedTime(long elapsedTime) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.d0((com.google.android.gms.internal.ads.v90) this.b, elapsedTime);
        return this;
    }

    public final MessageBuilder setStartTime(long startTime) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.e0((com.google.android.gms.internal.ads.v90) this.b, startTime);
        return this;
    }

    public final MessageBuilder setEndTime(long endTime) {
        if (this.c) {
            i();
            this.c = false;
        }
        // The target here is g0, not f0. The v90 method names do not follow setter order, so match
        // each setter to its method by reading the call, not by position.
        com.google.android.gms.internal.ads.v90.g0((com.google.android.gms.internal.ads.v90) this.b, endTime);
        return this;
    }

    public final MessageBuilder setDurationMillis(long durationMillis) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.h0((com.google.android.gms.internal.ads.v90) this.b, durationMillis);
        return this;
    }

    /**
     * Strings are forwarded as given. A null or empty name is not rejected here, so what happens
     * to it depends entirely on the v90 method i0.
     */
    public final MessageBuilder setName(String name) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.i0((com.google.android.gms.internal.ads.v90) this.b, name);
        return this;
    }

    public final MessageBuilder setLabel(String label) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.j0((com.google.android.gms.internal.ads.v90) this.b, label);
        return this;
    }

    /**
     * The only boolean setter; the value goes straight to k0 with the same guard as the others.
     */
    public final MessageBuilder setEnabled(boolean enabled) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.k0((com.google.android.gms.internal.ads.v90) this.b, enabled);
        return this;
    }

    public final MessageBuilder setCount(long count) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.l0((com.google.android.gms.internal.ads.v90) this.b, count);
        return this;
    }

    /**
     * Width, height, depth, level, priority and defaultMode take int, while most neighbours take
     * long. A caller holding a long needs an explicit cast, which keeps only the low 32 bits, e.g.
     * (int) 4294967297L is 1.
     */
    public final MessageBuilder setWidth(int width) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.n0((com.google.android.gms.internal.ads.v90) this.b, width);
        return this;
    }

    public final MessageBuilder setHeight(int height) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.o0((com.google.android.gms.internal.ads.v90) this.b, height);
        return this;
    }

    public final MessageBuilder setDepth(int depth) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.p0((com.google.android.gms.internal.ads.v90) this.b, depth);
        return this;
    }

    public final MessageBuilder setLevel(int level) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.q0((com.google.android.gms.internal.ads.v90) this.b, level);
        return this;
    }

    public final MessageBuilder setPriority(int priority) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.r0((com.google.android.gms.internal.ads.v90) this.b, priority);
        return this;
    }

    /**
     * Forwards to C0 even though the int setters around it use q0, r0 and s0; setPath likewise
     * uses D0.
     */
    public final MessageBuilder setHost(String host) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.C0((com.google.android.gms.internal.ads.v90) this.b, host);
        return this;
    }

    public final MessageBuilder setDefaultMode(int defaultMode) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.s0((com.google.android.gms.internal.ads.v90) this.b, defaultMode);
        return this;
    }

    public final MessageBuilder setPath(String path) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.D0((com.google.android.gms.internal.ads.v90) this.b, path);
        return this;
    }

    /**
     * From setOffset through setWeight each long goes to v90 methods E0 to P0 in order. Values are
     * not clamped, so a negative limit or Long.MIN_VALUE passes through unchanged.
     */
    public final MessageBuilder setOffset(long offset) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.E0((com.google.android.gms.internal.ads.v90) this.b, offset);
        return this;
    }

    public final MessageBuilder setLimit(long limit) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.F0((com.google.android.gms.internal.ads.v90) this.b, limit);
        return this;
    }

    public final MessageBuilder setSize(long size) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.G0((com.google.android.gms.internal.ads.v90) this.b, size);
        return this;
    }

    public final MessageBuilder setCapacity(long capacity) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.H0((com.google.android.gms.internal.ads.v90) this.b, capacity);
        return this;
    }

    public final MessageBuilder setRetryCount(long retryCount) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.I0((com.google.android.gms.internal.ads.v90) this.b, retryCount);
        return this;
    }

    public final MessageBuilder setTimeout(long timeout) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.J0((com.google.android.gms.internal.ads.v90) this.b, timeout);
        return this;
    }

    public final MessageBuilder setDelay(long delay) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.K0((com.google.android.gms.internal.ads.v90) this.b, delay);
        return this;
    }

    public final MessageBuilder setInterval(long interval) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.L0((com.google.android.gms.internal.ads.v90) this.b, interval);
        return this;
    }

    public final MessageBuilder setBudget(long budget) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.M0((com.google.android.gms.internal.ads.v90) this.b, budget);
        return this;
    }

    public final MessageBuilder setQuota(long quota) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.N0((com.google.android.gms.internal.ads.v90) this.b, quota);
        return this;
    }

    public final MessageBuilder setScore(long score) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.O0((com.google.android.gms.internal.ads.v90) this.b, score);
        return this;
    }

    public final MessageBuilder setWeight(long weight) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.P0((com.google.android.gms.internal.ads.v90) this.b, weight);
        return this;
    }

    /**
     * Forwarded without trimming or null checks, like every other String setter here.
     */
    public final MessageBuilder setTag(String tag) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.Q0((com.google.android.gms.internal.ads.v90) this.b, tag);
        return this;
    }

    /**
     * From here on, the v90 targets have one-letter names starting at E, unlike the two-character
     * names above.
     */
    public final MessageBuilder setKey(String key) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.E((com.google.android.gms.internal.ads.v90) this.b, key);
        return this;
    }

    public final MessageBuilder setVersion(long version) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.F((com.google.android.gms.internal.ads.v90) this.b, version);
        return this;
    }

    public final MessageBuilder setRevision(long revision) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.G((com.google.android.gms.internal.ads.v90) this.b, revision);
        return this;
    }

    public final MessageBuilder setSequence(long sequence) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.H((com.google.android.gms.internal.ads.v90) this.b, sequence);
        return this;
    }

    public final MessageBuilder setToken(String token) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.I((com.google.android.gms.internal.ads.v90) this.b, token);
        return this;
    }

    public final MessageBuilder setNonce(long nonce) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.J((com.google.android.gms.internal.ads.v90) this.b, nonce);
        return this;
    }

    @Deprecated 
    public final MessageBuilder setBatch(long batch) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.K((com.google.android.gms.internal.ads.v90) this.b, batch);
        return this;
    }

    public final MessageBuilder setBucket(long bucket) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.L((com.google.android.gms.internal.ads.v90) this.b, bucket);
        return this;
    }

    public final MessageBuilder setShard(long shard) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.M((com.google.android.gms.internal.ads.v90) this.b, shard);
        return this;
    }

    /**
     * setSlot calls P, while setGroup calls N and setChunk calls O. The letters are not in setter
     * order, so when adding a setter, confirm the exact v90 method it needs rather than copying a
     * neighbour's pattern.
     */
    public final MessageBuilder setSlot(long slot) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.P((com.google.android.gms.internal.ads.v90) this.b, slot);
        return this;
    }

    public final MessageBuilder setGroup(long group) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.N((com.google.android.gms.internal.ads.v90) this.b, group);
        return this;
    }

    public final MessageBuilder setFrame(long frame) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.R((com.google.android.gms.internal.ads.v90) this.b, frame);
        return this;
    }

    public final MessageBuilder setChunk(long chunk) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.O((com.google.android.gms.internal.ads.v90) this.b, chunk);
        return this;
    }

    public final MessageBuilder setStep(long step) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.S((com.google.android.gms.internal.ads.v90) this.b, step);
        return this;
    }

    /**
     * Title and description follow the String pattern, forwarding to T and U with no length or
     * null check.
     */
    public final MessageBuilder setTitle(String title) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.T((com.google.android.gms.internal.ads.v90) this.b, title);
        return this;
    }

    public final MessageBuilder setDescription(String description) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.U((com.google.android.gms.internal.ads.v90) this.b, description);
        return this;
    }

    /**
     * Page, index and ordinal are plain longs forwarded to V, W and X; zero and negative values
     * are accepted here.
     */
    public final MessageBuilder setPage(long page) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.V((com.google.android.gms.internal.ads.v90) this.b, page);
        return this;
    }

    public final MessageBuilder setIndex(long index) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.W((com.google.android.gms.internal.ads.v90) this.b, index);
        return this;
    }

    /**
     * Last of the setters. As with every setter, returning this lets a chain end with any
     * base-class method the caller needs.
     */
    public final MessageBuilder setOrdinal(long ordinal) {
        if (this.c) {
            i();
            this.c = false;
        }
        com.google.android.gms.internal.ads.v90.X((com.google.android.gms.internal.ads.v90) this.b, ordinal);
        return this;
    }

    /**
     * The access argument is never read, so this overload behaves exactly like the no-argument
     * constructor. Passing null is accepted because nothing dereferences it.
     */
    public MessageBuilder(MessageBuilderAccess access) {
        super(com.google.android.gms.internal.ads.v90.B0());
    }
}

/*
 * Collects ad event listeners, each paired with the Executor it should be called on, into one
 * HashSet per event kind, plus one optional overlay handler. Callers chain the add methods, since
 * each returns the same builder, and then call build, which hands the builder itself to a new
 * ListenerDispatcher. The static accessors return the live sets and handler of a given builder
 * rather than copies, so anything added to the builder later is visible through them.
 */
package unnamed;

import com.google.android.gms.ads.internal.overlay.zzo;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Helper class that allows building sets of ad listeners.
 */
public final class ListenerSetBuilder {
    /**
     * Each set holds ListenerWrapper objects. Because these are HashSets, adding the same listener
     * twice yields one entry only if ListenerWrapper defines equality over its contents; otherwise
     * each add keeps a separate entry. The sets are not synchronized, so concurrent adds need
     * outside locking.
     */
    public final Set<ListenerWrapper<AdImpressionListener>> impressionListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdClickListener>> clickListeners = new HashSet<>();
    public final Set<ListenerWrapper<AppEventListener>> appEventListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdLoadedListener>> loadedListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdOpenedListener>> openedListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdClosedListener>> closedListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdLeftApplicationListener>> leftApplicationListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdStartedListener>> startedListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdFailedListener>> failedListeners = new HashSet<>();
    public final Set<ListenerWrapper<VideoEventListener>> videoEventListeners = new HashSet<>();
    public final Set<ListenerWrapper<AdMetadataListener>> metadataListeners = new HashSet<>();
    public final Set<ListenerWrapper<RewardListener>> rewardListeners = new HashSet<>();
    public final Set<ListenerWrapper<com.google.android.gms.internal.ads.uj>> internalAdsListeners = new HashSet<>();
    public final Set<ListenerWrapper<zzo>> overlayListeners = new HashSet<>();

    /**
     * Stays null until setHandler is called, and build does not require it, so readers obtained
     * through getHandler must allow for null.
     */
    public AdOverlayHandler handler;

    /**
     * Wraps the listener and its executor in a new ListenerWrapper, adds it to the internal ads
     * set, and returns this so calls can be chained, for example builder.addClickListener(l,
     * ex).addLoadedListener(m, ex). Each of the other add methods follows the same pattern for its
     * own set.
     */
    public final ListenerSetBuilder addInternalAdsListener(com.google.android.gms.internal.ads.uj listener, Executor executor) {
        this.internalAdsListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addClickListener(AdClickListener listener, Executor executor) {
        this.clickListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addStartedListener(AdStartedListener listener, Executor executor) {
        this.startedListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addFailedListener(AdFailedListener listener, Executor executor) {
        this.failedListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addRewardListener(RewardListener listener, Executor executor) {
        this.rewardListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addMetadataListener(AdMetadataListener listener, Executor executor) {
        this.metadataListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addAppEventListener(AppEventListener listener, Executor executor) {
        this.appEventListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addLoadedListener(AdLoadedListener listener, Executor executor) {
        this.loadedListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    /**
     * Overlay listeners are kept apart from the handler given to setHandler, and the two are read
     * separately through getOverlayListeners and getHandler.
     */
    public final ListenerSetBuilder addOverlayListener(zzo listener, Executor executor) {
        this.overlayListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addLeftApplicationListener(AdLeftApplicationListener listener, Executor executor) {
        this.leftApplicationListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addClosedListener(AdClosedListener listener, Executor executor) {
        this.closedListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    public final ListenerSetBuilder addOpenedListener(AdOpenedListener listener, Executor executor) {
        this.openedListeners.add(new ListenerWrapper<>(listener, executor));
        return this;
    }

    /**
     * Replaces any earlier handler, so only the last one set is kept, and passing null clears it.
     */
    public final ListenerSetBuilder setHandler(AdOverlayHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Passes this builder, not a snapshot of it, to the dispatcher along with a null second
     * argument; the builder can still be changed after build returns.
     */
    public final ListenerDispatcher build() {
        return new ListenerDispatcher(this, null);
    }

    // Static accessors for the collected listener sets and the handler.

    public static Set getImpressionListeners(ListenerSetBuilder builder) {
        // Returns a raw Set, so callers get elements typed as Object and must cast them to
        // ListenerWrapper themselves; changes made to the returned set change the builder.
        return builder.impressionListeners;
    }

    public static Set getClickListeners(ListenerSetBuilder builder) {
        return builder.clickListeners;
    }

    public static Set getAppEventListeners(ListenerSetBuilder builder) {
        return builder.appEventListeners;
    }

    public static Set getLoadedListeners(ListenerSetBuilder builder) {
        return builder.loadedListeners;
    }

    public static Set getOpenedListeners(ListenerSetBuilder builder) {
        return builder.openedListeners;
    }

    public static Set getClosedListeners(ListenerSetBuilder builder) {
        return builder.closedListeners;
    }

    public static Set getLeftApplicationListeners(ListenerSetBuilder builder) {
        return builder.leftApplicationListeners;
    }

    public static Set getStartedListeners(ListenerSetBuilder builder) {
        return builder.startedListeners;
    }

    public static Set getFailedListeners(ListenerSetBuilder builder) {
        return builder.failedListeners;
    }

    public static Set getVideoEventListeners(ListenerSetBuilder builder) {
        return builder.videoEventListeners;
    }

    public static Set getMetadataListeners(ListenerSetBuilder builder) {
        return builder.metadataListeners;
    }

    public static Set getRewardListeners(ListenerSetBuilder builder) {
        return builder.rewardListeners;
    }

    public static Set getInternalAdsListeners(ListenerSetBuilder builder) {
        return builder.internalAdsListeners;
    }

    public static Set getOverlayListeners(ListenerSetBuilder builder) {
        return builder.overlayListeners;
    }

    /**
     * Returns null if setHandler was never called or was last called with null.
     */
    public static AdOverlayHandler getHandler(ListenerSetBuilder builder) {
        return builder.handler;
    }
}

/*
 * Checks the ad classes on their own: MessageBuilder's chained setters writing into its message, a
 * ListenerSetBuilder feeding a dispatcher, the shared JSON source and the status kept by
 * LoadException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.internal.ads.v90;

import org.junit.Test;

import java.util.Set;
import java.util.concurrent.Executor;

public class AdSdkClassesTest {

    @Test
    public void chainedSettersEndUpInTheMessageAndABuiltMessageIsCopiedBeforeAWrite() {
        MessageBuilder builder = new MessageBuilder().setName("banner").setDefaultMode(3).setWidth(320)
                .setSlot(7).setGroup(8).setEnabled(true);
        // message is the builder's current message, read directly from field b.
        v90 message = builder.b;
        assertEquals("banner", message.name);
        assertEquals(3, message.defaultMode);
        assertEquals(320, message.width);
        assertEquals(7, message.slot);
        assertEquals(8, message.group);

        // Setting c marks the message as handed out, so the next setter copies it first: the old
        // reference keeps "banner", while b becomes a copy named "other" that still has
        // defaultMode 3.
        builder.c = true;
        builder.setName("other");
        assertEquals("banner", message.name);
        assertEquals("other", builder.b.name);
        assertEquals(3, builder.b.defaultMode);
    }

    @Test
    public void theDispatcherSeesTheBuildersListenersAndHandler() {
        Executor direct = Runnable::run;
        AdClickListener click = new AdClickListener() {
        };
        AdOverlayHandler handler = new AdOverlayHandler() {
        };
        ListenerSetBuilder builder = new ListenerSetBuilder().addClickListener(click, direct);
        // The handler is set after build and the dispatcher still sees it, because the dispatcher
        // keeps the builder itself rather than a snapshot of its sets.
        ListenerDispatcher dispatcher = builder.build();
        builder.setHandler(handler);
        Set<?> clicks = ListenerSetBuilder.getClickListeners(dispatcher.builder);
        assertEquals(1, clicks.size());
        // Each click listener is stored wrapped together with its executor; no closed listener was
        // added, so that set is empty.
        assertSame(click, ((ListenerWrapper<?>) clicks.iterator().next()).listener);
        assertSame(handler, ListenerSetBuilder.getHandler(dispatcher.builder));
        assertEquals(0, ListenerSetBuilder.getClosedListeners(dispatcher.builder).size());
    }

    @Test
    public void jsonSourceIsSharedAndLoadExceptionKeepsItsStatus() {
        // Two calls must give back the same object.
        assertSame(JsonSourceProvider.getJsonSource(), JsonSourceProvider.getJsonSource());
        IllegalStateException cause = new IllegalStateException("timeout");
        LoadException error = new LoadException("no fill", cause, 503);
        assertEquals(503, error.serverStatusCode);
        assertEquals("no fill", error.getMessage());
        assertSame(cause, error.getCause());
        assertNull(new ListenerSetBuilder().handler);
    }
}

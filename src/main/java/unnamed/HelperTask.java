/*
 * Registers a receiver for the close-system-dialogs broadcast and maps its reason extra to the
 * callback. startWatch and stopWatch must be paired on the same context.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches for the Home key: the system closes its dialogs with the reason "homekey" on a press and
 * "recentapps" on a long press.
 */
public class HelperTask {
    public final Context context;
    public HelperCallback callback;
    public BroadcastReceiver receiver;

    public HelperTask(Context context) {
        this.context = context;
    }

    public void setCallback(HelperCallback callback) {
        this.callback = callback;
    }

    /**
     * Call stopWatch before calling this again: the field holds only the newest receiver, and only
     * that one gets unregistered.
     */
    public void startWatch() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // The callback is read on each broadcast, so setCallback may come before or after
                // startWatch. Broadcasts with any other reason, or none, are ignored.
                if (callback == null || reason == null) {
                    return;
                }
                if (reason.equals("homekey")) {
                    callback.onHomePressed();
                } else if (reason.equals("recentapps")) {
                    callback.onHomeLongPressed();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}

// Stand-in for the Android support library: broadcasts within the process, matched with the
// framework IntentFilter and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** The process's one instance (renewed only if the application object is another one). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Unlike the library, which keeps its first instance for the whole process, a new
        // application context gets a fresh instance with no receivers.
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        this.receivers.remove(receiver);
    }

    /**
     * Posts the intent to the receivers whose filters match it now; one unregistered before
     * delivery misses it. Returns whether any matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : this.receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(this.context.getContentResolver(), intent, false,
                            "LocalBroadcastManager") >= 0) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        this.handler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean registered;
                synchronized (this) {
                    registered = this.receivers.containsKey(receiver);
                }
                if (registered) {
                    receiver.onReceive(this.context, intent);
                }
            }
        });
        return true;
    }
}

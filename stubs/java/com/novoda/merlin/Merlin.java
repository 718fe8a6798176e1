// Stand-in for Novoda's Merlin (com.novoda.merlin), written from the app's callers: while bound it
// hears android.net.conn.CONNECTIVITY_CHANGE and tells the registered callbacks whose kind the
// builder enabled: connect callbacks when connected, disconnect callbacks when not.
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Merlin {
    private final Context context;
    private final boolean connectCallbacks;
    private final boolean disconnectCallbacks;
    private final MerlinsBeard beard;
    private final List<Connectable> connectables = new ArrayList<>();
    private final List<Disconnectable> disconnectables = new ArrayList<>();
    private BroadcastReceiver receiver;

    Merlin(Context context, boolean connectCallbacks, boolean disconnectCallbacks) {
        this.context = context.getApplicationContext();
        this.connectCallbacks = connectCallbacks;
        this.disconnectCallbacks = disconnectCallbacks;
        beard = new MerlinsBeard(context);
    }

    /** Binds: starts listening for connectivity changes. */
    public void bind() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyCallbacks();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Registers a connect callback; one registered twice is told once. */
    public void registerConnectable(Connectable callback) {
        // Kept even when the builder did not enable connect callbacks, and then never told; Merlin
        // throws a MerlinException in that case.
        if (!connectables.contains(callback)) {
            connectables.add(callback);
        }
    }

    /** Registers a disconnect callback; one registered twice is told once. */
    public void registerDisconnectable(Disconnectable callback) {
        // Kept even when the builder did not enable disconnect callbacks, and then never told;
        // Merlin throws a MerlinException in that case.
        if (!disconnectables.contains(callback)) {
            disconnectables.add(callback);
        }
    }

    /** Unbinds: stops listening. */
    public void unbind() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void notifyCallbacks() {
        if (beard.isConnected()) {
            if (connectCallbacks) {
                for (Connectable callback : new ArrayList<>(connectables)) {
                    callback.onConnect();
                }
            }
        } else if (disconnectCallbacks) {
            for (Disconnectable callback : new ArrayList<>(disconnectables)) {
                callback.onDisconnect();
            }
        }
    }

    public static class Builder extends MerlinBuilder {
    }
}

// Stand-in for Merlin's builder (com.novoda.merlin), written from the app's callers.
package com.novoda.merlin;

import android.content.Context;

public class MerlinBuilder {
    boolean connectCallbacks;
    boolean disconnectCallbacks;

    /** Enables the connect callbacks. */
    public MerlinBuilder withConnectableCallbacks() {
        connectCallbacks = true;
        return this;
    }

    /** Enables the disconnect callbacks. */
    public MerlinBuilder withDisconnectableCallbacks() {
        disconnectCallbacks = true;
        return this;
    }

    public Merlin build(Context context) {
        return new Merlin(context, connectCallbacks, disconnectCallbacks);
    }
}

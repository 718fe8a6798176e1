// Stand-in for Merlin's disconnect callback (com.novoda.merlin), written from the app's callers.
package com.novoda.merlin;

public interface Disconnectable {
    /** The device lost its connection. */
    void onDisconnect();
}

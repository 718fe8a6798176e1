// Stand-in for Merlin's connect callback (com.novoda.merlin), written from the app's callers.
package com.novoda.merlin;

public interface Connectable {
    /** The device is connected. */
    void onConnect();
}

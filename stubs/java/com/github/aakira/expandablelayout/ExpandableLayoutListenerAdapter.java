// Stand-in for the expandable layout library's listener (com.github.aakira.expandablelayout),
// written from the app's callers.
package com.github.aakira.expandablelayout;

/**
 * The library's adapter also has animation and pre-open and pre-close callbacks; only these two
 * exist here.
 */
public abstract class ExpandableLayoutListenerAdapter {
    /** The layout opened. */
    public void onOpened() {
    }

    /** The layout closed. */
    public void onClosed() {
    }
}

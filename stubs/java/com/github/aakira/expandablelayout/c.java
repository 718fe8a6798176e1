// Stand-in for the expandable layout library's listener (com.github.aakira.expandablelayout),
// written from the app's callers.
package com.github.aakira.expandablelayout;

public interface c {
    /** The layout closed. */
    void c();

    /** The layout opened. */
    void e();
}

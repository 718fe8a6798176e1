// Stand-in for the expandable layout library's layout interface (com.github.aakira.expandablelayout),
// written from the app's callers.
package com.github.aakira.expandablelayout;

/**
 * The library's interface declares more, such as toggle; here only expand and collapse are
 * declared.
 */
public interface ExpandableLayout {
    void expand();

    void collapse();
}

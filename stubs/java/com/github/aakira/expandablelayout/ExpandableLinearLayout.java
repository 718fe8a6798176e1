// Stand-in for the expandable layout library's ExpandableLinearLayout
// (com.github.aakira.expandablelayout), written from the app's callers: expanded it shows its
// content, collapsed it is gone; expand() and collapse() tell the listener, setExpanded does not.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {
    private ExpandableLayoutListenerAdapter listener;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in has no animation to adjust for a recycler view. */
    public void setInRecyclerView(boolean inRecyclerView) {
    }

    public void setExpanded(boolean expanded) {
        // Switches visibility at once between VISIBLE and GONE, whereas the library animates the
        // layout's height.
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }

    @Override
    public void expand() {
        setExpanded(true);
        if (listener != null) {
            listener.onOpened();
        }
    }

    @Override
    public void collapse() {
        setExpanded(false);
        if (listener != null) {
            listener.onClosed();
        }
    }
}

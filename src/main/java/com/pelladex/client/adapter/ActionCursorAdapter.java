package com.pelladex.client.adapter;

/**
 * A cursor adapter whose rows carry an action button (the "more" icon) for their node.
 */
public interface ActionCursorAdapter {

    void setOnActionClickedListener(OnActionClickedListener listener);

    interface OnActionClickedListener {

        void onAction(long nodeId);
    }
}

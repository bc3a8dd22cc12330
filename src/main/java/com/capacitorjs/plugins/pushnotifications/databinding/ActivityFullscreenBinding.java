/*
 * Inflates the call screen layout and holds its root view plus the call_title TextView for callers
 * to fill in.
 */
package com.capacitorjs.plugins.pushnotifications.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.capacitorjs.plugins.pushnotifications.R;

/**
 * View binding for res/layout/activity_fullscreen.xml.
 */
public final class ActivityFullscreenBinding {

    private final View rootView;
    public final TextView callTitle;

    private ActivityFullscreenBinding(View rootView, TextView callTitle) {
        this.rootView = rootView;
        this.callTitle = callTitle;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityFullscreenBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and attachToRoot set to false, so the layout params of the root
        // are left to whoever attaches getRoot().
        View root = inflater.inflate(R.layout.activity_fullscreen, null, false);
        // findViewById returns null if the layout lacks call_title, and callTitle is then null.
        return new ActivityFullscreenBinding(root, root.findViewById(R.id.call_title));
    }
}

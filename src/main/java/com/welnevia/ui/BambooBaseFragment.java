/*
 * Subclasses build their view in onChildCreate inside a fresh FrameLayout and return the view to
 * show; closeFragment removes the fragment again.
 */
package com.welnevia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A screen shown over the game: the subclass inflates its layout into the container made here.
 */
public abstract class BambooBaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame is not attached to the system's container; the subclass decides what to
        // return, and WebViewFragment returns the frame itself.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        return onChildCreate(inflater, frame, savedInstanceState);
    }

    public abstract View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void closeFragment() {
        // A detached fragment has no manager, so a second close does nothing.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

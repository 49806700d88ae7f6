/*
 * Keeps the activity's first content child sized to the visible part of the window. A global
 * layout listener works out the usable height and lays out the root view again only when that
 * height has changed. onResume must run before any layout callback, because it captures the views
 * the listener uses. onPause removes the listener.
 */
package com.elrinix.checkins;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/*
 * Resizes the activity's root view to the visible window area, e.g. while the soft keyboard is shown.
 */
public class SoftInputAssist {
    private View rootView;
    private ViewGroup contentContainer;
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private Rect contentAreaOfWindowBounds = new Rect();
    private ViewGroup.LayoutParams rootViewLayout;
    private FullScreenInfoProvider fullScreenInfoProvider;

    /**
     * Last height applied; starting at 0 makes the first layout pass always apply one.
     */
    private int usableHeightPrevious = 0;

    public SoftInputAssist(final FullScreenInfoProvider fullScreenInfoProvider) {
        this.fullScreenInfoProvider = fullScreenInfoProvider;
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
    }

    public void onPause() {
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        }
    }

    public void onResume(Activity activity) {
        contentContainer = activity.findViewById(android.R.id.content);
        rootView = contentContainer.getChildAt(0);
        rootViewLayout = rootView.getLayoutParams();
        // A ViewTreeObserver that is no longer alive cannot take listeners, so a fresh one is
        // fetched from the root view.
        if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
            viewTreeObserver = rootView.getViewTreeObserver();
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    public void onDestroy() {
        rootView = null;
        contentContainer = null;
        viewTreeObserver = null;
    }

    private void possiblyResizeChildOfContent() {
        if (contentContainer != null) {
            contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);
        }
        int usableHeightNow;
        // In full screen, content reaches under the status bar, so the height runs from the top of
        // the window to the bottom of the frame. For example, a frame with top 60 and bottom 1200
        // gives 1200 here and 1140 otherwise.
        if (fullScreenInfoProvider.isFullScreenMode()) {
            usableHeightNow = contentAreaOfWindowBounds.bottom;
        } else {
            usableHeightNow = contentAreaOfWindowBounds.height();
        }
        if (usableHeightNow != usableHeightPrevious) {
            rootViewLayout.height = usableHeightNow;
            rootView.layout(contentAreaOfWindowBounds.left, 0, contentAreaOfWindowBounds.right, contentAreaOfWindowBounds.bottom);
            rootView.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

}

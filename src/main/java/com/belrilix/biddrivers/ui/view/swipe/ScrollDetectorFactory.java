package com.belrilix.biddrivers.ui.view.swipe;

import android.view.View;

/**
 * Custom scroll detector
 */
public interface ScrollDetectorFactory {
    /**
     * Create new scroll detector
     * @param swipeListView List to detect scroll
     * @return swipe scroll detector
     */
    ScrollDetectors.ScrollDetector newScrollDetector(View swipeListView);
}

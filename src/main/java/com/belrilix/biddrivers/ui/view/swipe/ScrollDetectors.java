package com.belrilix.biddrivers.ui.view.swipe;

/**
 * Holder of the scroll detector type that ScrollDetectorFactory creates.
 */
public class ScrollDetectors {

    /**
     * Tells whether a list can still scroll up (its first item is not fully shown).
     */
    public interface ScrollDetector {
        boolean canScrollUp();
    }
}

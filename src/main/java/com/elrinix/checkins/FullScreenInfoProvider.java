package com.elrinix.checkins;

/**
 * Interface that all activities should implement if it is safe
 * to do so to achieve displaying in full or immersive mode
 *
 */
public interface FullScreenInfoProvider {

    /**
     * true when the activity draws under hidden system bars.
     */
    boolean isFullScreenMode();

}

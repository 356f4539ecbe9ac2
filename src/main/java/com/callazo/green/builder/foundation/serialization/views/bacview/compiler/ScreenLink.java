package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;

/**
 * Class that contains a linked screen and the offset to be written into the compiled screen.
 *
 */
public class ScreenLink {

    /**
     * Pairs a target screen with the position in the compiled output where its reference must
     * later be written.
     */
    private BacviewScreen linkedScreen;
    private int linkOffset;

    public BacviewScreen getLinkedScreen() {
        return linkedScreen;
    }

    public int getLinkOffset() {
        return linkOffset;
    }

    public ScreenLink(BacviewScreen linkedScreen, int linkOffset) {
        this.linkedScreen = linkedScreen;
        this.linkOffset = linkOffset;
    }
}

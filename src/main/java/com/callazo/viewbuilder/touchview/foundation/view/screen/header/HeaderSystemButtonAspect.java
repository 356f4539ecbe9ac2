package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Dimension;

/**
 * The HeaderSystemButtonAspect stands for the predefined system button aspects created by
 * {@link HeaderAspectFactory#createAspect(Aspect.Type, Header)}.
 * {@link #headerSystemButton} is the button of this aspect.
 */
public class HeaderSystemButtonAspect extends Aspect implements LocationSettings {

    /**
     * Set once by the constructor, and getSize reads its size directly.
     */
    private HeaderSystemButton headerSystemButton;

    public HeaderSystemButtonAspect(Type type, HeaderSystemButton headerSystemButton) {
        super(type);
        this.headerSystemButton = headerSystemButton;
    }

    /**
     * Not for user access
     */
    HeaderSystemButton getHeaderSystemButton() {
        return headerSystemButton;
    }

    @JsonIgnore
    @Override
    public Dimension getSize() {
        return headerSystemButton.getSize();
    }
}

/*
 * Declares one callback that receives a ScreenLink, which pairs a screen with an offset.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

public interface ScreenLinkHandler {

    public void addToScreenLinkFixupList(ScreenLink link);
}

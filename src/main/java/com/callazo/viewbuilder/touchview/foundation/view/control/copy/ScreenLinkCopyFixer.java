/*
 * Clears a pasted control's screen link when the link points at the very screen it is pasted into,
 * so the control doesn't link to its own screen.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy;

import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ScreenLinkCopyFixer {

    /**
     * Matching links are set to UNASSIGNED_LINK_ID. Links in any other container, or pointing
     * elsewhere, are left unchanged.
     */
    public void fix(ScreenLink screenLink, ControlContainer intoContainer) {

        if (screenLinkBeingCopiedIntoLinkedToScreen(screenLink, intoContainer)) {
            screenLink.setLinkedScreenId(ScreenLink.UNASSIGNED_LINK_ID);
        }
    }

    private boolean screenLinkBeingCopiedIntoLinkedToScreen(ScreenLink screenLink, ControlContainer intoContainer) {
        // The cast to CustomScreen runs only after the screen-type check. The linked screen id is
        // dereferenced, so it must be non-null when the container is a screen.
        return intoContainer.isType(ControlContainerType.screen) && screenLink.getLinkedScreenId().equals(((CustomScreen) intoContainer).getId());
    }
}

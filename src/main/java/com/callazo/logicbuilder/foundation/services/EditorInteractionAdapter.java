package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

/**
 * Default no-op implementation of the editor interaction interface.  EditorInteractionAdapter ignores
 * all events.
 *
 */
public class EditorInteractionAdapter implements EditorInteraction {
    /**
     * Does nothing; subclasses override only the events they need.
     */
    public void needsRepainting(DirtyRegion repaintRegion) {

    }

    public void editingStopped(DirtyRegion invalidRegion) {

    }
}

package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

/**
 * Objects implementing this interface listen for events from an editor
 *
 */
public interface EditorInteraction {

    /**
     * needsRepainting is called when a section of the logic page should be repainted
     * @param repaintRegion the region to be repainted
     */
    public void needsRepainting(DirtyRegion repaintRegion);

    /**
     * editingStopped is called when the editor finishes a sequence of editing operations
     * @param modifiedRegion a region of the worksheet that has been modified.
     */
    public void editingStopped(DirtyRegion modifiedRegion);
    

}

package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

/**
 * A cell that can be collapsed. Collapsed means the cell takes up no space and is not painted.
 */
public interface CollapsableCell {

    /**
     * Collapsed cells take no space and are not painted.
     */
    void collapse();
    void uncallapse();
}

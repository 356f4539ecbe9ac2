/*
 * A space cell that can collapse: while collapsed it reports a zero size and paints nothing, and
 * uncallapse brings back its measured size and image.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

import com.callazo.green.common.foundation.Style;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class SpaceCell<CellType extends SpaceCell> extends CharacterCell<SpaceCell> implements CollapsableCell {

    public SpaceCell(Style style) {
        super(' ', style);
    }

    private SpaceCell(Character character) {
        super(character);
    }

    @Override
    public SpaceCell shallowCopy() {
        // The collapse flag is not carried over, so a copy of a collapsed cell starts uncollapsed.
        SpaceCell shallowCopy = new SpaceCell(character);
        shallowCopy.size = new Dimension(size);
        shallowCopy.previewImage = previewImage;
        return shallowCopy;
    }

    @Override
    public void paint(Graphics2D graphics2D) {
        if (!isCollapsed()) {
            graphics2D.drawImage(previewImage, 0, 0, null);
        }
    }

    /**
     * @return an empty size while collapsed, otherwise the rendered size of the space
     */
    @Override
    public Dimension getSize() {
        if (isCollapsed()) {
            return new Dimension();
        }

        return new Dimension(size);
    }

    private boolean isCollapsed = false;

    /**
     * Overrides CellAbstract, which returns false for every cell.
     */
    @Override
    public boolean isCollapsed() {
        return isCollapsed;
    }

    @Override
    public void collapse() {
        isCollapsed = true;
    }

    @Override
    public void uncallapse() {
        isCollapsed = false;
    }
}

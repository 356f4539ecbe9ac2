/*
 * Converts a panel control, drawn from a three-by-three grid of image files, to and from a panel
 * XML element. Each of the nine grid positions has its own child element named after the position.
 * For example, top-left is row 0, column 0, and bottom is row 2, column 1. That child holds a
 * panel-image element with the image path. Reading turns each stored path into an absolute file
 * and sets the control's size from the control window. Writing records each cell's column width
 * and row height and converts its file back to a linked path. The position-to-cell mapping must
 * stay identical in both lists, or images land in the wrong cells.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.PanelControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;

import org.jdom.Element;

public class PanelControlSerializer implements ControlSerializer
{

    /**
     * The view must be a GraphicView and the result a PanelControl. Unlike the other serializers
     * in this package, this one uses controlWindow, which must be non-null because its width and
     * height become the control's size. The pageSerializer and tabs parameters are unused.
     */
    public Control serializeIn(Element controlEntity, View view, InSerializer pageSerializer, Control result, Rectangle controlWindow, LanguageInfo tabs)
    {
        GraphicView panelView = (GraphicView) view;
        PanelControl control = (PanelControl) result;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlEntity, panelView);
        control.setAssignedTraits(traits);
        control.setId(CJVSerializer.getAttributeValue(controlEntity, "id"));
        control.setLocked(CJVSerializer.getAttributeValue(controlEntity, "is-locked", false));

        // Rows run top to bottom and columns left to right, each from 0 to 2. All nine position
        // children must be present in the element.
        readImage(controlEntity, control, "top-left", 0, 0, panelView);
        readImage(controlEntity, control, "top", 0, 1, panelView);
        readImage(controlEntity, control, "top-right", 0, 2, panelView);
        readImage(controlEntity, control, "left", 1, 0, panelView);
        readImage(controlEntity, control, "center", 1, 1, panelView);
        readImage(controlEntity, control, "right", 1, 2, panelView);
        readImage(controlEntity, control, "bottom-left", 2, 0, panelView);
        readImage(controlEntity, control, "bottom", 2, 1, panelView);
        readImage(controlEntity, control, "bottom-right", 2, 2, panelView);
        // The size comes from the window passed in, not from the per-cell width and height
        // attributes that serializeOut writes, because those attributes are never read.
        control.setSize(new Dimension(controlWindow.width, controlWindow.height));

        control.renderPreview(panelView);

        return control;
    }

    /**
     * Reads one grid cell. It finds the child named key, then that child's panel-image element,
     * then the element's path attribute. Both elements must exist, since neither lookup result is
     * checked before use. The stored path goes through convertLinkedCJVPathToAbsolutePath before
     * the File is made, while writeOutImageElement stores paths through
     * convertFileToLinkedCJVPath.
     */
    private void readImage(Element panelEntity, PanelControl control, String key, int row, int column, View panelView)
    {
        Element imageCell = panelEntity.getChild(key, CJVSerializer.XMLNS);
        Element imageElement = imageCell.getChild("panel-image", CJVSerializer.XMLNS);
        String path = CJVSerializer.getAttributeValue(imageElement, "path");
        path = CJVSerializer.convertLinkedCJVPathToAbsolutePath(path);
        control.setImageFile(row, column, new File(path));
    }

    /**
     * Cell elements are appended in the order of the calls below, top row first. The parent
     * parameter is unused, and the returned element is not attached to it. No width or height is
     * written for the panel as a whole.
     */
    public Element serializeOut(Element parent, Control control, View view, OutSerializer pageSerializer)
    {
        PanelControl panelControl = (PanelControl) control;
        Element controlElement = new Element("panel", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", panelControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());

        writeImage(controlElement, panelControl, "top-left", 0, 0);
        writeImage(controlElement, panelControl, "top", 0, 1);
        writeImage(controlElement, panelControl, "top-right", 0, 2);
        writeImage(controlElement, panelControl, "left", 1, 0);
        writeImage(controlElement, panelControl, "center", 1, 1);
        writeImage(controlElement, panelControl, "right", 1, 2);
        writeImage(controlElement, panelControl, "bottom-left", 2, 0);
        writeImage(controlElement, panelControl, "bottom", 2, 1);
        writeImage(controlElement, panelControl, "bottom-right", 2, 2);

        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        pageSerializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        pageSerializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        return controlElement;
    }

    /**
     * Looks up the cell's file, the width of its column and the height of its row. As a result,
     * all three cells in a column are written with one width, and all three cells in a row with
     * one height.
     */
    private void writeImage(Element panelEntity, PanelControl panelControl, String key, int row, int column)
    {
        writeImage(panelEntity, key, panelControl.getImageFile(row, column),
                panelControl.getColumnWidth(column),
                panelControl.getRowHeight(row));
    }

    /**
     * The cell element is attached to the parent before its attributes and image child are filled.
     * The same width and height are written both on the cell and on its panel-image child.
     */
    private void writeImage(Element parent, String key, File imageFile, int columnWidth, int rowHeight)
    {
        Element cellElement = new Element(key, CJVSerializer.XMLNS);
        parent.addContent(cellElement);

        CJVSerializer.setAttributeValue(cellElement, "width", columnWidth);
        CJVSerializer.setAttributeValue(cellElement, "height", rowHeight);
        writeOutImageElement(cellElement, imageFile, columnWidth, rowHeight);
    }

    /**
     * This helper is public, unlike the other helpers here, so code outside the class can add a
     * panel-image element to any parent. The bundled attribute is always written as the text
     * false.
     */
    public void writeOutImageElement(Element parent, File imageFile, int columnWidth, int rowHeight)
    {
        Element imageElement = new Element("panel-image", CJVSerializer.XMLNS);
        parent.addContent(imageElement);
        CJVSerializer.setAttributeValue(imageElement, "width", columnWidth);
        CJVSerializer.setAttributeValue(imageElement, "height", rowHeight);
        String path = CJVSerializer.convertFileToLinkedCJVPath(imageFile);
        CJVSerializer.setAttributeValue(imageElement, "path", path);
        CJVSerializer.setAttributeValue(imageElement, "bundled", "false");
    }
}

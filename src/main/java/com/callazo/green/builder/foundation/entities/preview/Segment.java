/*
 * Renders one segment of a preview. SegmentHelper turns the segment's child elements into parts
 * and measures them, and any background is pulled out of the list. The remaining parts are then
 * painted in order onto a buffer enlarged by the segment's x and y offsets. The list is sized,
 * which reorders it and still counts the background, before the background is taken out. The
 * background and any underline are painted before the other parts, so those land on top.
 */
package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Vector;

import org.jdom.Element;

public class Segment
    {

    /**
     * Segment element whose children define the parts; a null branch makes renderPreview return
     * null.
     */
    protected Element segment_branch = null;

    public Segment(Element segment_branch)
        {
        this.segment_branch = segment_branch;
        }

    /**
     * Returns null when the branch is null, the control is not Previewable, or the parts need zero
     * width or height.
     */
    public java.awt.Image renderPreview(Control control, ResourceDirector resourceDirector, Locale locale, boolean oldStyling)
        {
        BufferedImage image = null;
        if (segment_branch != null && control instanceof Previewable)
            {
            Vector partsList = SegmentHelper.getParts(segment_branch, ((Previewable)control).getPreviewValues(locale), resourceDirector, oldStyling);
            Dimension offsets = SegmentHelper.getOffsets(segment_branch);
            Dimension neededBufferSize = SegmentHelper.getNeededBufferSize(partsList);
            if (neededBufferSize.width > 0 && neededBufferSize.height > 0)
                {
                // Offsets are added only after the empty check, so offsets alone never produce an
                // image; parts needing 40x20 with offsets 2 and 3 give a 42x23 buffer.
                neededBufferSize.width += offsets.width;
                neededBufferSize.height += offsets.height;
                Background background = SegmentHelper.getBackgroundPart(partsList);
                if (background != null)
                    {
                    // The background is sized to the whole buffer, offset margin included, and an
                    // opaque RGB image is used; without a background, ARGB keeps unpainted pixels
                    // transparent for Preview to join.
                    image = new BufferedImage(neededBufferSize.width, neededBufferSize.height, BufferedImage.TYPE_INT_RGB);
                    background.setDimension(new Dimension(neededBufferSize.width, neededBufferSize.height));
                    }
                else
                    {
                    image = new BufferedImage(neededBufferSize.width, neededBufferSize.height, BufferedImage.TYPE_INT_ARGB);
                    }
                Graphics2D g2d = (Graphics2D)image.getGraphics();
                // Everything drawn afterwards, background and underline included, is shifted by
                // the offsets.
                g2d.translate(offsets.width, offsets.height);
                // The underline is drawn after the background, so the opaque background painted
                // over the same area cannot hide it.
                if (background != null)
                    {
                    background.renderPreview(g2d);
                    }
                if (underlineNeeded(control))
                    {
                    underline(g2d, neededBufferSize, control);
                    }
                for (int i = 0; i < partsList.size(); i++)
                    {
                    SegmentPart part = (SegmentPart)partsList.get(i);
                    part.renderPreview(g2d);
                    }
                g2d.dispose();
                }
            }
        return image;
        }

    protected boolean underlineNeeded(Control control)
        {
        return Style.shouldBeUnderlined(control);
        }

    /**
     * Draws one line across the buffer in the style's font and foreground colour, then restores
     * the context's colour and font so later parts are unaffected.
     */
    protected void underline(Graphics2D g2d, Dimension neededBufferSize, Control control)
        {
        Color originalColor = g2d.getColor();
        // Keeps whatever colour the context already holds when the control has no Style trait.
        Color foregroundColor = originalColor;
        Style style = (Style) control.getTrait(Style.class);
        if (style != null)
            {
            foregroundColor = style.getForegroundColor();
            }
        Font originalfont = g2d.getFont();
        Font font = ((Style) control.getTrait(Style.class)).getFont();
        g2d.setFont(font);
        g2d.setColor(foregroundColor);
        FontMetrics metrics = g2d.getFontMetrics();
        // Text is taken as vertically centred in the buffer, whose height includes the y offset:
        // with a height of 24, ascent 12 and descent 4, the font is 16 high and topBuffer 4. The
        // line then sits at 16 + 4 - 1 = 19, a tenth of the font height above the text bottom.
        int physicalFontHeight = metrics.getAscent() + metrics.getDescent();
        int topBuffer = (neededBufferSize.height - physicalFontHeight) / 2;
        int bottom = physicalFontHeight + topBuffer - physicalFontHeight / 10;
        int underlineYLocation = bottom;
        g2d.drawLine(1, underlineYLocation, neededBufferSize.width - 1, underlineYLocation);
        g2d.setColor(originalColor);
        g2d.setFont(originalfont);
        }
    }

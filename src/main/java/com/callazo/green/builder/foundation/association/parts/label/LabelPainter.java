/*
 * Paints a label's text inside its label rectangle. The text is rebuilt with LabelSizeCalculator,
 * broken into lines for the rectangle's width by the breaker for the style's font, and each
 * segment is drawn at an x offset set by the label's alignment.
 */
package com.callazo.green.builder.foundation.association.parts.label;

import com.callazo.green.builder.userinterface.graphical.association.Painter;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.LineInfo;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.SegmentInfo;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.TextBreaker;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LabelPainter {

    private LabelSizeCalculator labelSizeCalculator = new LabelSizeCalculator();


    public void paintLabel(Graphics2D graphics, LabelAssociationPart labelAssociationPart, Locale locale) {
        Rectangle labelRectangle = labelAssociationPart.getLabelRectangle();
        // With no rectangle nothing is painted, and the font and color of the graphics are left
        // unchanged.
        if (labelRectangle == null) return;

        graphics.setFont(labelAssociationPart.getStyle().getFont());
        graphics.setColor((labelAssociationPart.getLabelColor()));
        // Translating to the rectangle's corner lets segment positions be used relative to the
        // label; the matching translate afterwards restores the caller's coordinate space.
        graphics.translate(labelRectangle.x, labelRectangle.y);

        int width = labelRectangle.width;

        paintLines(graphics, labelAssociationPart, locale, width);

        graphics.translate(-labelRectangle.x, -labelRectangle.y);

    }

    private void paintLines(Graphics2D g2, LabelAssociationPart labelAssociationPart, Locale locale, int width) {

        Iterator<LineInfo> lineIterator = getLineInfo(labelAssociationPart, locale, width);
        while (lineIterator.hasNext()) {

            LineInfo lineInfo = lineIterator.next();
            Iterator lineInfoIterator = lineInfo.iterator();
            while (lineInfoIterator.hasNext()) {
                SegmentInfo segmentInfo = (SegmentInfo) lineInfoIterator.next();

                // The offset comes from the rectangle width and the layout's advance, not from the
                // text's measured size.
                float xOffset = getAlignmentOffset(segmentInfo.getxPosition(), labelAssociationPart.getLabelAlignment(), width, segmentInfo.getLayout());
                segmentInfo.getLayout().draw(g2, xOffset, segmentInfo.getyPosition());
            }
        }
    }

    @NotNull
    private Iterator<LineInfo> getLineInfo(LabelAssociationPart labelAssociationPart, Locale locale, int width) {
        TextBreaker textBreaker = Painter.getBreaker(labelAssociationPart.getStyle().getFont());
        AttributedString attributedString = labelSizeCalculator.getAttributedStringLabelText(labelAssociationPart.getLabelTextMultilingualString(), locale, labelAssociationPart.getStyle());

        // Line breaking uses the rectangle width, so a narrower rectangle gives more lines.
        return textBreaker.getLineInfo(attributedString, width, Painter.DEFAULT_FRC).iterator();
    }


    // alignment 0 is left, 2 is right, anything else is centered
    private float getAlignmentOffset( float xPosition, int labelAlignment, int width, TextLayout layout ){
        // With a width of 100 and an advance of 60, right alignment draws at 40 and center
        // alignment draws at 20; left alignment keeps the breaker's own x position.
        if(labelAlignment==0){
            return  xPosition;
        }else{
            float offset = width-layout.getAdvance();
            if(labelAlignment==2){
             return offset;
            }else{
             return offset/2f;
            }
        }

    }

}

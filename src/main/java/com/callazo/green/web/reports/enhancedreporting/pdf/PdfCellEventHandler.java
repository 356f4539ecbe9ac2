/*
 * Draws a cell's four borders as separate strokes, each with its own width and color read from a
 * property set, so every side can differ. The table calls cellLayout with the cell's rectangle and
 * its canvases. The two helpers set stroke state on the canvas field that cellLayout assigns
 * first, so they only work during that call.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.markup.MarkupParser;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;

import java.util.Properties;

public class PdfCellEventHandler implements PdfPCellEvent
{
        Properties expandedProperties;
        PdfContentByte canvas;

        public PdfCellEventHandler(Properties expandedProperties){
                this.expandedProperties = expandedProperties;
        }

        /**
         * Goes around the rectangle from the bottom-left corner: bottom, right, top, then left.
         * Each side is stroked on its own because the line width and color apply to the whole
         * stroke.
         */
        public void cellLayout(PdfPCell pdfPCell, Rectangle rectangle, PdfContentByte[] pdfContentBytes){
                // draw on the text canvas
                canvas = pdfContentBytes[3];
               
                setLineWidth("border-bottom-width");
                setColorStroke("border-bottom-color");
                canvas.moveTo(rectangle.left(),rectangle.bottom());
                canvas.lineTo(rectangle.right(),rectangle.bottom());
                canvas.stroke();

                setLineWidth("border-right-width");
                setColorStroke("border-right-color");
                canvas.moveTo(rectangle.right(), rectangle.bottom());
                canvas.lineTo(rectangle.right(), rectangle.top());
                canvas.stroke();

                setLineWidth("border-top-width");
                setColorStroke("border-top-color");
                canvas.moveTo(rectangle.right(),rectangle.top());
                canvas.lineTo(rectangle.left(), rectangle.top());
                canvas.stroke();

                setLineWidth("border-left-width");
                setColorStroke("border-left-color");
                canvas.moveTo(rectangle.left(), rectangle.top());
                canvas.lineTo(rectangle.left(), rectangle.bottom());
                canvas.stroke();
        }
       
        private void setLineWidth(String borderWidthAttr){
                // The width property must be present and numeric: "0.5" gives a half-point line,
                // while a missing value makes the Float constructor throw.
                canvas.setLineWidth( new Float(expandedProperties.getProperty(borderWidthAttr)).floatValue() );
        }
       
        private void setColorStroke(String borderColorAttr){
                canvas.setColorStroke( MarkupParser.decodeColor(expandedProperties.getProperty(borderColorAttr)));
        }

}

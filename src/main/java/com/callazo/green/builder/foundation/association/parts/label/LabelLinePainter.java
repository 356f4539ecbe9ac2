package com.callazo.green.builder.foundation.association.parts.label;

import com.callazo.green.builder.common.line.LabelLineGenerator;
import com.callazo.green.builder.userinterface.graphical.association.Painter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Draws label lines dot by dot, choosing a light or dark dot for each pixel so the line shows
 * against the image below it.
 */
public class LabelLinePainter {


    /**
     * Draws the dotted label line through the given joints.<br>
     * There must be at least two joint points to draw a line connecting two points
     *
     */
    public void drawLabelLine(Graphics2D graphics, BufferedImage sourceImage, List getLabelLineJoints, Point origin ) {

        int startingX=0,startingY=0, endingX=0, endingY=0;

        Iterator iterator = getLabelLineJoints.iterator();
        // With no joints nothing is drawn; with one joint no points are made, so nothing shows.
        if (!iterator.hasNext()) return;

        Point firstJoint = (Point) iterator.next(); // This will be the first joint
        startingX = firstJoint.x;
        startingY = firstJoint.y;
        List<Point> points = new LinkedList<Point> (); // This will hold the points along this line.

        while (iterator.hasNext()) {
            Point joint = (Point) iterator.next();    //this will be the next point
             endingX = joint.x;
             endingY = joint.y;

            // Adds the points of the right-angled path between each pair of joints to the same
            // list.
            LabelLineGenerator.getRightAngledPoints(startingX, startingY, endingX, endingY, points);

            startingX = endingX;
            startingY = endingY;
        }

        // Works on a copy so color changes do not affect the caller's graphics.
        Graphics2D g2 =  (Graphics2D) graphics.create() ;
        drawDottedOppositeColoredLine(sourceImage, g2, points, origin);
        g2.dispose();

    }


    /**
     * Every other generated point gets a dot, starting with the first, which makes the line
     * dotted.
     */
    private void drawDottedOppositeColoredLine(BufferedImage sourceImage, Graphics2D graphics2D, List points , Point origin ) {

        Iterator iterator = points.iterator();
        boolean odd  = true;
         while(iterator.hasNext()) {
              Point p = (Point) iterator.next();
              if(odd){
                  odd= !odd ; // only every other point is drawn
                  drawOppositeColoredDot(sourceImage, graphics2D, p, origin);
                  continue;
              }
               odd= !odd ;
         }

    }

    private void drawOppositeColoredDot(BufferedImage bImg, Graphics2D graphics2D, Point p , Point origin) {
        int alpha = 255;
        // Points outside the image count as black and opaque, so they get the light color.
        int rgb = 0;
        if(p.x>=0 && p.y >=0 && p.x<bImg.getWidth() && p.y<bImg.getHeight() ) {  // only sample pixels inside the image

            WritableRaster raster = bImg.getRaster();
            int pixel = raster.getSample(p.x, p.y, 0);
            Raster alphaRaster = bImg.getColorModel().getAlphaRaster(raster);

            if (alphaRaster != null) alpha = alphaRaster.getSample(p.x, p.y, 0);
            else {
                try { // the color model may throw for this pixel
                    alpha = bImg.getColorModel().getAlpha(pixel);
                } catch (Exception ignored) {
                    alpha = 255;  // treat the pixel as opaque
                }
            }

            rgb = bImg.getRGB(p.x, p.y);
        }

        Color colorFromImage = new Color( rgb );

        // Alpha of 200 or less counts as transparent and gets the light color.
        boolean imageIsTransparentAtThisPoint = (alpha>200)?false:true;

            if( imageIsTransparentAtThisPoint || isDarkColor(colorFromImage)) {
                graphics2D.setColor( Painter.lightLabelLineColor);
            }else{
                graphics2D.setColor( Painter.darkLabelLineColor);
            }

                // Zero-length line, so one pixel is set, shifted from image coordinates by origin.
                graphics2D.drawLine(p.x-origin.x, p.y-origin.y ,p.x-origin.x, p.y-origin.y );

    }

    private boolean isDarkColor( Color c) {  // weighted gray level of the color
        // Weights 30/59/11 per 100: pure red gives 76, which is under 100 and so counts as dark.
        return (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100 < 100;
    }

}

/*
 * Builds an 8x8 ARGB image of eight single dots in aft over a solid fore fill, reported under key
 * "1".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Speckled extends FillPattern {
	public static String key = "1";
	private Point offSet;

	@Override
	public BufferedImage getPattern(Color fore, Color aft) {

        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setComposite(AlphaComposite.Src);

        // Here fore is the background; when it is null, the image stays transparent.
        if (fore != null) {
            Rectangle r = new Rectangle(0, 0, 8, 8);
            g2.setColor(fore);
            g2.fill(r);
            // if aft is null then make it transparent version of the fore
            if(aft == null)
            	aft = new Color(fore.getBlue(), fore.getGreen(), fore.getRed(), 0);
        }
        
        // Aft can still be null here only when fore was null too, which gives black dots on a
        // transparent image.
        if(aft == null){
            aft = Color.black;
        }
        g2.setColor(aft);
        Line2D.Double l = new Line2D.Double();
        // Zero-length lines set one pixel each; the dot in column x sits on row 3x mod 8 (x=1
        // gives 3, x=2 gives 6, x=3 gives 1), so each row and each column gets exactly one dot.
        l.setLine(0, 0, 0, 0);
        g2.draw(l);
        
        l.setLine(1, 3, 1, 3);
        g2.draw(l);
        
        l.setLine(2, 6, 2, 6);
        g2.draw(l);

        l.setLine(3, 1, 3, 1);
        g2.draw(l);

        l.setLine(4, 4, 4, 4);
        g2.draw(l);

        l.setLine(5, 7, 5, 7);
        g2.draw(l);

        l.setLine(6, 2, 6, 2);
        g2.draw(l);
        
        l.setLine(7, 5, 7, 5);
        g2.draw(l);        

        g2.dispose();
        return img;
	}

	public void setOffSet(Point offSet) {
		this.offSet = offSet;
	}
	public Point getOffSet() {
		return offSet;
	}

	public String getName() { return "speckled"; }
	public String getKey() { return key; }

}

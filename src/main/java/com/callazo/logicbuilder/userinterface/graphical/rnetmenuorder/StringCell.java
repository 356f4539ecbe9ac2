/*
 * Draws a text value as a table cell and reports the drawn text's size back through a Dimension
 * the caller supplies. The text can be replaced after construction, so one instance can show a
 * value that changes between paints. paintString is public and static, so it can be called without
 * an instance.
 */
package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class StringCell implements Cell {

    private String string;

    /* package */ StringCell(String string) {
        this.string = string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public void paint(Graphics2D g2d, int x, float baseLineY, Dimension resultingSize, HighlightType highlightType){
        paintString(g2d, string, x, baseLineY, resultingSize, highlightType);
    }

    public static void paintString(Graphics2D g2d, String string, int x, float baseLineY, Dimension resultingSize, HighlightType highlightType) {
        // A null string draws nothing and leaves resultingSize untouched, so the caller keeps
        // whatever size it held before.
        if (string == null) return;
        switch (highlightType) {
        case Normal   : g2d.setColor(Color.black);     break;
        case Dimmed   : g2d.setColor(Color.lightGray); break;
        // Highlighted text is drawn in the same black as Normal, so only Dimmed looks different.
        case Highlighted : g2d.setColor(Color.black); break;
        }
        // The bounds come from the current font and are truncated to ints, so a width of 42.7 is
        // reported as 42. A baseline of 12.9 is likewise drawn at 12.
        Rectangle2D bounds = g2d.getFont().getStringBounds(string, g2d.getFontRenderContext());
        g2d.drawString(string, x, (int)baseLineY);

        resultingSize.width = (int) bounds.getWidth();
        resultingSize.height = (int) bounds.getHeight();
    }

    @Override public void handleClick(int x) { }

    @Override public String toString() {
        if (string == null) return "StringCell [null]";
        return "StringCell '" + string + "'";
    }
}

/*
 * Tooltip that shows a palette item's text above a picture the item paints itself. setItem
 * measures the new item once, storing the overall size and the text and image y positions.
 * paintComponent later draws using those stored values.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class PaletteItemTooltip extends JToolTip
{

    private PaletteItem item;
    private Border border = UIManager.getBorder("ToolTip.border");
    private Color borderColor = UIManager.getColor("ToolTip.foregroundInactive");

    private static final int BUFFER = 10;
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);
    private int textYLocation = 0;
    private int imageYLocation = 0;

    /**
     * Shared by all four size getters. It stays 50x50 until setItem measures a non-null item.
     */
    private Dimension size = new Dimension(50,50);


    public Dimension getSize()
    {
        return this.size;
    }

    public Dimension getPreferredSize()
    {
        return this.size;
    }


    public Dimension getMinimumSize()
    {
        return this.size;
    }


    public Dimension getMaximumSize()
    {
        return this.size;
    }


    public PaletteItemTooltip(JComponent component)
    {
        setComponent(component);
    }


    protected void paintComponent(Graphics graphics)
    {
        Graphics2D graphics2D = (Graphics2D) graphics;
        graphics2D.setColor(this.getBackground());
        graphics2D.fillRect(0,0,this.size.width, this.size.height);
        graphics2D.setColor(this.borderColor);
        this.border.paintBorder(this, graphics,0,0,this.size.width, this.size.height);


        // Background and border are drawn even when no item is set.
        if (this.item == null)
        {
            return;
        }


        String text = getTipText();
        if (text != null)
        {
            graphics2D.setColor(this.getForeground());
            graphics2D.setFont(this.getFont());
            // textYLocation is used as the text baseline.
            graphics2D.drawString(text, BUFFER, this.textYLocation);
        }

        // The origin is shifted so the item paints at its own 0,0, and the shift is undone
        // afterwards so later painting is unaffected.
        graphics2D.translate(BUFFER, this.imageYLocation);
        this.item.paintOnTooltip(graphics2D);
        graphics2D.translate(-BUFFER, -this.imageYLocation);
    }



    /**
     * Setting the same item again returns at once, without re-measuring. Setting null clears the
     * owning component's tooltip text and leaves the old size in place.
     */
    public void setItem(PaletteItem newItem)
    {
        if (newItem == item)
        {
            return;
        }

        this.item = newItem;

        if (this.item == null)
        {
            getComponent().setToolTipText(null);
            return;
        }


        //the following is performed only when a new, non-null item is set;

        Dimension dimension = this.item.getSizeOnTooltip();
        int imageWidth = dimension.width;
        int imageHeight = dimension.height;

        String text = this.item.getText();
        getComponent().setToolTipText(text);

        if (text != null)
        {
            int width = 0;
            int height = 0;
            Rectangle2D rect = getFont().getStringBounds(text, DEFAULT_FRC);

            // For example, with text 80 wide and 14 high and a 41x15 image: textY = 24, imageY =
            // 34, width = 80, height = 49. The size then becomes 100x59.
            this.textYLocation = BUFFER + (int)rect.getHeight();
            this.imageYLocation = this.textYLocation + BUFFER;

            int textWidth = (int) rect.getWidth();
            if (imageWidth > textWidth)
            {
                width = imageWidth;
            }
            else
            {
                width = textWidth;
            }

            height = this.imageYLocation + imageHeight;


            this.size.setSize(BUFFER + BUFFER + width, BUFFER + height);

        }
        else
        {
            // Without text, the image gets a 10-pixel margin on every side. For example, a 41x15
            // image gives a 61x35 tooltip with the image at y=10.
            this.size.setSize(BUFFER + BUFFER + imageWidth,
                            BUFFER + BUFFER + imageHeight);

            this.imageYLocation = BUFFER;
        }
    }
}

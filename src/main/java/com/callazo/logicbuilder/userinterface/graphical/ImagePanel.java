package com.callazo.logicbuilder.userinterface.graphical;

import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel that paints an image as its background; fields are placed over it at fixed offsets.
 */
public class ImagePanel extends JPanel
{
    private ImageIcon imageIcon;

    public ImagePanel(ImageIcon imageIcon)
    {
        this.imageIcon = imageIcon;
        // Not opaque, so the background is not filled and the parent shows through transparent
        // parts of the image.
        setOpaque(false);
    }

    /**
     * Makes the panel exactly the size of its image.
     */
    public void setSize()
    {
        // Minimum, maximum and preferred sizes are all equal, so layout managers neither stretch
        // nor shrink the image under the fields.
        Dimension size = new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight());
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);
        imageIcon.paintIcon(this, graphics, 0, 0);
    }
}

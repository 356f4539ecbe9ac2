package com.callazo.green.builder.common.filechooserlike;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows a preview image or an error message, drawn into an offscreen buffer sized to the component
 * when the buffer is created.
 */
public class PreviewImageComponent extends JPanel
{
    private BufferedImage image = null;

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Redraws with a null image, so the buffer is cleared to black whether enabled or
        // disabled; a previous preview is not kept.
        if(image == null)
            createBuffer();
        
        drawBuffer(image);

        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if(image != null)
        {
            g.drawImage(image, 0, 0, null);
        }
    }

    /**
     * Draws the provided image into the preview buffer, scaled down to fit if it is larger than the component.
     * @param image image to display
     */
    public void setPreviewImage(BufferedImage image)
    {
        // The buffer is recreated when the component size has changed since it was last created.
        createBuffer();

        drawBuffer(image);

        if(image != null)
            image.flush();

        repaint();
    }

    /**
     * Clears to black, then centres the image unscaled if it fits, otherwise scales it to fit
     * along the dimension that overflows more in proportion. Example: a 200x100 image in a 100x100 panel scales
     * by 0.5 to 100x50 at y=25.
     */
    private void drawBuffer(BufferedImage newImage)
    {
        Graphics2D g = (Graphics2D) image.getGraphics();
        Dimension size = getSize();
        g.setColor(Color.black);
        g.fillRect(0, 0, size.width, size.height);

        if(isEnabled() && newImage != null)
        {
            int x=0, y=0;
            float scaledWidth, scaledHeight;
            if(newImage.getWidth() <= size.width && newImage.getHeight() <= size.height)
            {
                x = (size.width - newImage.getWidth()) / 2;
                y = (size.height - newImage.getHeight()) / 2;
                scaledWidth = newImage.getWidth();
                scaledHeight = newImage.getHeight();
            }
            else
            {
                // Ties and larger proportional height overflow fit the height; the other dimension is
                // scaled by the same ratio to keep the aspect.
                if((long) newImage.getWidth() * size.height > (long) newImage.getHeight() * size.width)
                {
                    scaledWidth = size.width;
                    float scale = (float) size.width / newImage.getWidth();
                    scaledHeight = scale * newImage.getHeight();
                    y = (int) (size.height - scaledHeight) / 2;
                }
                else
                {
                    scaledHeight = size.height;
                    float scale = (float) size.height / newImage.getHeight();
                    scaledWidth = scale * newImage.getWidth();
                    x = (int) (size.width - scaledWidth) / 2;
                }
            }
            g.drawImage(newImage, x, y, (int) scaledWidth, (int) scaledHeight, null);
        }
        g.dispose();
    }

    public void setPreviewError(String errorMessage)
    {
        createBuffer();
        Graphics2D g = (Graphics2D) image.getGraphics();
        Dimension size = getSize();
        g.setColor(Color.black);
        g.fillRect(0, 0, size.width, size.height);

        // A TextLayout cannot be built from an empty string, so an empty message throws here.
        TextLayout layout = new TextLayout(errorMessage, g.getFont(), g.getFontRenderContext());
        float width = layout.getVisibleAdvance();
        // A message wider than the component gives a negative x and is clipped on both sides.
        int x = (int) (size.width - width) / 2;
        int y = size.height / 2;

        g.setColor(Color.white);
        g.drawString(errorMessage, x, y);

        g.dispose();

        if(image != null)
            image.flush();

        repaint();
    }

    private void createBuffer()
    {
        Dimension size = getSize();
        if(image != null && image.getWidth() == size.width && image.getHeight() == size.height)
            return;

        // BufferedImage throws if the component has zero width or height, so this must run only
        // after layout has given it a size.
        image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);

    }
}

/*
 * Paints the map in image pixels into an ARGB back buffer the size of the original image, then
 * draws that buffer onto the component, moved by scaledImageOffset and scaled by scaleFactor. The
 * overlord supplies the source image, the image map with its overlay, the associations in z order
 * and the region image. The interaction supplies the selection and two hooks, one called on the
 * finished buffer and one drawn over the scaled result. Call update() after regions change and
 * updateSize() after the scale or offset changes; paintComponent only reads the cached region
 * image and the sizes.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;

/**
 * Paints an image map: the background texture, the source image, the overlay, the regions of the
 * associations, the selection, the labels and other parts, and the original points, at a scale.
 * Drawing happens in a buffer of the image's size, which is then drawn scaled; the interaction may
 * add to the buffer and draw the element being edited on top.
 */
public class MapPainter
{
    /**
     * What the component showing the map adds to the painting.
     */
    public interface Interaction
    {
        /**
         * The list is raw: paintSelection casts every item to ImageAssociation, so only those may
         * be in it, and a null list paints no selection.
         */
        List getSelectedAssociations();

        /** Called with the buffer after the map is drawn into it, before it is shown. */
        void postPaintComponentBuffer(BufferedImage image);

        /** Draws the element being edited, over the scaled map; false when there is none. */
        boolean paintEditable(Graphics2D g2);

        /** Clears the buffer before drawing. */
        void cleanSweep(BufferedImage image, Graphics2D g2D, Color color);
    }

    /**
     * Passed as the region colour to generateOutputImage in update(); that layer is later drawn at
     * OUTPUT_ALPHA, so the source image stays visible under the regions.
     */
    private static final Color OUTPUT_COLOR = new Color(0, 128, 255);
    /**
     * Selection masks are painted opaque in this colour after the half-transparent region layer,
     * so a selected region stands out over it.
     */
    private static final Color SELECTION_COLOR = new Color(255, 0, 255);
    private static final Color ORIGINAL_POINT_COLOR = Color.RED;
    /**
     * Used as the SRC_OVER alpha for the region layer only; 0.5 mixes each region pixel evenly
     * with what lies beneath it.
     */
    private static final float OUTPUT_ALPHA = 0.5f;

    private final ImageAssociationOverlord overlord;
    private final Interaction interaction;

    /**
     * May stay null, in which case paintComponent clears the buffer to white.
     */
    private GraphicView view;
    private Locale locale = Locale.getDefault();
    private double scaleFactor = 1.0;
    /**
     * Stays 1 by 1 until updateSize() is called; nothing here recomputes it on its own.
     */
    private Dimension scaledPageSize = new Dimension(1, 1);
    /**
     * In component pixels, not image pixels: paintComponent translates by it before scaling, so it
     * is never multiplied by scaleFactor.
     */
    private Dimension scaledImageOffset = new Dimension(0, 0);
    private boolean showOriginal = true;
    private boolean showOutput = true;
    private boolean showLabels = true;
    private boolean showOriginalPoints = false;
    private boolean showWorkspace = false;
    /**
     * Drawn at backgroundOffset under every other layer, and only while showWorkspace is on.
     */
    private BufferedImage backgroundImage;
    private Point backgroundOffset = new Point(0, 0);
    /**
     * Cached between paints; each update() hands the previous image back to generateOutputImage
     * together with the region colour.
     */
    private BufferedImage outputImage;
    /**
     * Kept across paints and reallocated only when the original image's size changes.
     */
    private BufferedImage backBuffer;

    public MapPainter(ImageAssociationOverlord overlord, Interaction interaction)
    {
        this.overlord = overlord;
        this.interaction = interaction;
    }

    public void setView(GraphicView view)
    {
        this.view = view;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void showWorkspace(boolean showWorkspace)
    {
        this.showWorkspace = showWorkspace;
    }

    public void setBackgroundImage(BufferedImage backgroundImage, Point offset)
    {
        this.backgroundImage = backgroundImage;
        // A null offset places the background at the buffer's origin.
        this.backgroundOffset = offset != null ? offset : new Point(0, 0);
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public void setScaleFactor(double scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    public Dimension getScaledPageSize()
    {
        return scaledPageSize;
    }

    public void setScaledPageSize(Dimension scaledPageSize)
    {
        this.scaledPageSize = scaledPageSize;
    }

    public Dimension getScaledImageOffset()
    {
        return scaledImageOffset;
    }

    public void setScaledImageOffset(Dimension scaledImageOffset)
    {
        this.scaledImageOffset = scaledImageOffset;
    }

    public boolean showOriginal() { return showOriginal; }
    public void showOriginal(boolean showOriginal) { this.showOriginal = showOriginal; }
    public boolean showOutput() { return showOutput; }
    public void showOutput(boolean showOutput) { this.showOutput = showOutput; }
    public boolean showLabels() { return showLabels; }
    public void showLabels(boolean showLabels) { this.showLabels = showLabels; }
    public boolean showOriginalPoints() { return showOriginalPoints; }
    public void showOriginalPoints(boolean showOriginalPoints) { this.showOriginalPoints = showOriginalPoints; }

    private Dimension getImageSize()
    {
        // With no source image the size is 1 by 1, so the back buffer and scaled page never get a
        // zero size, which the BufferedImage constructor rejects.
        BufferedImage source = overlord.getOriginalBufferedImage();
        if (source == null)
            return new Dimension(1, 1);
        return new Dimension(source.getWidth(), source.getHeight());
    }

    /**
     * Recomputes the scaled page size from the image size and the scale factor.
     */
    public void updateSize()
    {
        Dimension imageSize = getImageSize();
        // Ceil keeps a fractional last pixel on the page, and the unscaled offset is added
        // afterwards. For example, 801 by 600 at scale 1.5 with offset 10, 20 gives ceil(1201.5) +
        // 10 = 1212 by 900 + 20 = 920.
        scaledPageSize = new Dimension(Math.max(1, (int) Math.ceil(imageSize.width * scaleFactor) + scaledImageOffset.width),
                                       Math.max(1, (int) Math.ceil(imageSize.height * scaleFactor) + scaledImageOffset.height));
    }

    /**
     * Rebuilds the image of the association regions.
     */
    public void update()
    {
        if (overlord.getOriginalBufferedImage() == null)
        {
            // Without a source image the region layer is dropped, so paintMap skips it.
            outputImage = null;
            return;
        }
        outputImage = overlord.generateOutputImage(outputImage, OUTPUT_COLOR.getRGB());
    }

    public void paintComponent(Graphics g)
    {
        Dimension imageSize = getImageSize();
        // A buffer is reused while its size matches; the old one is flushed before it is replaced.
        if (backBuffer == null || backBuffer.getWidth() != imageSize.width || backBuffer.getHeight() != imageSize.height)
        {
            if (backBuffer != null)
                backBuffer.flush();
            backBuffer = new BufferedImage(imageSize.width, imageSize.height, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D bufferGraphics = backBuffer.createGraphics();
        try
        {
            // The view's background colour is used when there is one; otherwise the buffer is
            // cleared to white.
            Color background = view != null && view.getBackgroundColor() != null ? view.getBackgroundColor() : Color.WHITE;
            interaction.cleanSweep(backBuffer, bufferGraphics, background);
            paintMap(bufferGraphics);
        }
        finally
        {
            // Disposed in finally, so a failure while painting a layer still releases the buffer's
            // graphics.
            bufferGraphics.dispose();
        }
        // Runs after the map is complete and before scaling, so anything the interaction adds is
        // scaled along with the map.
        interaction.postPaintComponentBuffer(backBuffer);

        // Works on a copy of the caller's graphics, so the translate, scale and hint do not stay
        // on the component's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            // Translate comes before scale, so buffer pixel (x, y) lands at offset + scale·(x, y).
            // At offset 10, 20 and scale 2, pixel (5, 5) is drawn at (20, 30).
            g2.translate(scaledImageOffset.width, scaledImageOffset.height);
            g2.scale(scaleFactor, scaleFactor);
            // Nearest neighbour keeps each image pixel a sharp block when zoomed, instead of
            // blurring region edges.
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2.drawImage(backBuffer, 0, 0, null);
            // Runs under the same translate and scale, so the edited element is drawn in image
            // coordinates; the returned flag is not used here.
            interaction.paintEditable(g2);
        }
        finally
        {
            g2.dispose();
        }
    }

    private void paintMap(Graphics2D g2)
    {
        // The layers below are drawn back to front in this order, so each later one covers the
        // earlier ones.
        if (showWorkspace && backgroundImage != null)
            g2.drawImage(backgroundImage, backgroundOffset.x, backgroundOffset.y, null);

        BufferedImage source = overlord.getOriginalBufferedImage();
        if (showOriginal && source != null)
            g2.drawImage(source, 0, 0, null);

        ImageMap map = overlord.getImageMap();
        if (map != null && map.showOverLay() && map.getOverlayImage() != null)
            g2.drawImage(map.getOverlayImage(), 0, 0, null);

        if (showOutput && outputImage != null)
        {
            // The old composite is restored at once, so the selection, parts and points drawn next
            // are opaque again.
            Composite old = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, OUTPUT_ALPHA));
            g2.drawImage(outputImage, 0, 0, null);
            g2.setComposite(old);
        }

        paintSelection(g2);

        // Associations come in z order, so a later one's parts cover an earlier one's.
        List<ImageAssociation> associations = overlord.getAssociatedObjectsInZOrder();
        for (ImageAssociation association : associations)
        {
            for (AssociationPart part : association.getParts())
            {
                // Disabled parts and parts drawn on the variable colour image are left out of this
                // preview.
                if (!part.isEnabled() || part.isDrawnOnVariableColorImage())
                    continue;
                // With labels hidden, only the part that is this association's Label part is
                // skipped, compared by identity; its other parts still paint.
                if (!showLabels && association.hasPart(PartType.Label) && association.getPart(PartType.Label) == part)
                    continue;
                part.paintEditorPreview(g2, locale);
            }
            if (showOriginalPoints && association.getOriginalPoint() != null)
                paintOriginalPoint(g2, association.getOriginalPoint());
        }
    }

    private void paintSelection(Graphics2D g2)
    {
        List selected = interaction.getSelectedAssociations();
        if (selected == null)
            return;
        for (Object item : selected)
        {
            // Each item is cast here; an item of another type makes this throw ClassCastException.
            Mask mask = ((ImageAssociation) item).getMask();
            // A selected association without a mask paints nothing; masks are drawn at their own
            // offsets.
            if (mask != null)
                mask.paint(g2, SELECTION_COLOR, true);
        }
    }

    private static void paintOriginalPoint(Graphics2D g2, Point point)
    {
        g2.setColor(ORIGINAL_POINT_COLOR);
        // A 7-pixel plus sign: both strokes run from 3 below to 3 above the point, inclusive.
        g2.drawLine(point.x - 3, point.y, point.x + 3, point.y);
        g2.drawLine(point.x, point.y - 3, point.x, point.y + 3);
    }
}

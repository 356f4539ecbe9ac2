package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ImageManipulationUtility {
    enum Dim {WIDTH, HEIGHT} //Which dimension to prioritize when resizing an image (based on which one is smaller)

    private static final Color TRANSPARENT_PINK_COLOR = new Color(250,0,250,255); //This was selected to be the Transparent color and should NOT be exactly matched anywhere on the image.

    /**
     * <pre>
     * If the given image's width or height is greater than that of fitInDimensions, the
     * image is resized to fit within the bounds of fitInDimensions, keeping its aspect ratio.
     *
     * @param image - the image that is to be resized
     * @param fitInDimensions - The image is resized to fit within these dimensions.
     * @return BufferedImage - the resized image.
     *
     * </pre>
     */
    public static BufferedImage scaleImageToFit(Image image, Dimension fitInDimensions) {
        // An image without loaded size (width or height -1) makes the BufferedImage constructor
        // throw.
        BufferedImage bufferedImage = createBufferedImage(image);
        return scaleImageToFit(bufferedImage, fitInDimensions);
    }

    /**
     * Returns the same instance, not a copy, when the image already fits in both dimensions.
     */
    public static BufferedImage scaleImageToFit(BufferedImage image, Dimension fitInDimensions) {
        boolean imageWidthGreaterThanAuthoringAreaWidth = (image.getWidth() > fitInDimensions.width);
        boolean imageHeightGreaterThanAuthoringAreaHeight = (image.getHeight() > fitInDimensions.height);

        if (!imageWidthGreaterThanAuthoringAreaWidth && !imageHeightGreaterThanAuthoringAreaHeight) {
            return image;
        }

        Dimension im = new Dimension(image.getWidth(), image.getHeight());
        Dimension scaledSize = determineImageSize(im, fitInDimensions);

        return resizeImage(image, scaledSize);
    }

    /**
     * Lets the screen size grow toward the image size but only while each image side stays under
     * the bounds; if the image still exceeds the grown size, falls back to fitting the image into
     * the bounds.
     */
    public static Dimension determineScaleUpDimension(Dimension imageSize, Dimension currentImageScreenSize, Dimension fitInDimensions) {
        Dimension scaledSize = new Dimension(currentImageScreenSize.width, currentImageScreenSize.height);

        // The comparison is strict, so an image side exactly equal to the bound is not adopted
        // here.
        if ((imageSize.getWidth() > currentImageScreenSize.width) && (imageSize.getWidth() < fitInDimensions.width)) {
            scaledSize.width = imageSize.width;
        }

        if ((imageSize.getHeight() > currentImageScreenSize.height) && (imageSize.getHeight() < fitInDimensions.height)) {
            scaledSize.height = imageSize.height;
        }

        boolean imageWidthGreaterThanAuthoringAreaWidth = (imageSize.getWidth() > scaledSize.width);
        boolean imageHeightGreaterThanAuthoringAreaHeight = (imageSize.getHeight() > scaledSize.height);
        if (imageWidthGreaterThanAuthoringAreaWidth || imageHeightGreaterThanAuthoringAreaHeight) {
            scaledSize = determineImageSize(imageSize, fitInDimensions);
        }

        return scaledSize;
    }

    /**
     * Shrinks an oversized size so it fits the bounds while keeping aspect ratio; a size that
     * already fits is returned as an equal copy. Example: 400x200 into 100x100 gives ratios 0.25
     * and 0.50, width wins, result 100x50.
     */
    public static Dimension determineImageSize(Dimension image, Dimension fitInDimensions) {
        boolean imageWidthGreaterThanAuthoringAreaWidth = (image.getWidth() > fitInDimensions.width);
        boolean imageHeightGreaterThanAuthoringAreaHeight = (image.getHeight() > fitInDimensions.height);
        Dimension scaledSize = new Dimension(image);
        // Ratios keep only two significant digits, so 300 into 700 becomes 0.43 and the derived
        // side can be off by a pixel or so from the exact proportion.
        double widthRatio = (new BigDecimal(fitInDimensions.width)).divide(BigDecimal.valueOf(image.getWidth()), new
                MathContext(2, RoundingMode.HALF_DOWN)).doubleValue();
        double heightRatio = (new BigDecimal(fitInDimensions.height)).divide(BigDecimal.valueOf(image.getHeight()), new
                MathContext(2, RoundingMode.HALF_DOWN)).doubleValue();

        if (imageWidthGreaterThanAuthoringAreaWidth || imageHeightGreaterThanAuthoringAreaHeight) {
            Dim significantDimension;
            if (imageWidthGreaterThanAuthoringAreaWidth && imageHeightGreaterThanAuthoringAreaHeight) {
                // Scaling by the smaller ratio makes both sides fit; on a tie height is chosen.
                if (widthRatio < heightRatio)
                    significantDimension = Dim.WIDTH;
                else
                    significantDimension = Dim.HEIGHT;
            } else if (imageWidthGreaterThanAuthoringAreaWidth)
                significantDimension = Dim.WIDTH;
            else
                significantDimension = Dim.HEIGHT;

            if (significantDimension == Dim.WIDTH) {
                scaledSize.width = fitInDimensions.width;
                // MathContext precision 0 means unlimited precision, so this round call does not
                // round; intValue then truncates the fraction.
                scaledSize.height = BigDecimal.valueOf( image.getHeight() * widthRatio).round(
                        new MathContext(0, RoundingMode.HALF_DOWN)).intValue();
            } else {
                scaledSize.height = fitInDimensions.height;
                scaledSize.width = BigDecimal.valueOf( image.getWidth() * heightRatio).round(
                        new MathContext(0, RoundingMode.HALF_DOWN)).intValue();
            }
            //In the is of very small images, the above calculation could result in scaledSize height or width of 0. Do not set the height and width to 0.
            if (scaledSize.height == 0) {
                scaledSize.height =1;
            }

            if (scaledSize.width == 0) {
                scaledSize.width = 1;
            }
        }
        return scaledSize;
    }

    /**
     * Output is opaque 3-byte BGR, so any alpha in the source is lost; transparent pixels become
     * black.
     */
    public static BufferedImage resizeImage(BufferedImage image, Dimension scaledSize) {
        if (image.getHeight() == scaledSize.height && image.getWidth() == scaledSize.width)
            return image;

        BufferedImage resizedImage = new BufferedImage(scaledSize.width, scaledSize.height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = resizedImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(image, 0, 0, scaledSize.width, scaledSize.height, null);
        g2d.dispose();

        return resizedImage;
    }

    /**
     * Process the transparency of images: the image is painted over a solid TRANSPARENT_PINK_COLOR background,
     * so its transparent pixels end up pink in the returned opaque image.
     * @param image
     * @return BufferedImage with transparent pixels now equal to the transparent pink color
     * @throws UnsupportedOperationException
     */
    public static BufferedImage processImageTransparency(BufferedImage image) throws UnsupportedOperationException {
        // TYPE_INT_RGB has no alpha, so whatever the drawn image leaves uncovered stays pink;
        // semitransparent pixels blend with pink instead of keeping alpha.
        BufferedImage tempImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        // First, create an image with equal dimensions and Pink color solid background.
        Graphics2D graphics2D = (Graphics2D) tempImage.getGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.setColor(TRANSPARENT_PINK_COLOR);
        graphics2D.fillRect(0, 0, image.getWidth(), image.getHeight());// paint image with solid pink background
        graphics2D.drawImage(image, 0, 0, null);// paint image's transparent parts solid pink

        graphics2D.dispose();
        // return new image with completely replaced transparent background of pink color.
        return tempImage;
    }
    /**
     * This method is used when you need to know if pixels of an image have transparency sometime between 255 and 0. Opaque (255) and fully transparent (0) are OK.
     * @param image - image to test
     * @return true when the image uses semitransparency, false when the image is opaque or fully transparent.
     */
    public static boolean imageUsesAlphaBlending(BufferedImage image) {
       // Only TRANSLUCENT images can hold partial alpha; OPAQUE and BITMASK images return false
       // without scanning.
       if (image.getTransparency() == Transparency.TRANSLUCENT){// the image may have transparent or semitransparent pixels
           int[] pixelRGBA = new int[4];
           // Redrawing into ARGB gives a known band layout so index 3 of getPixel is always alpha.
           BufferedImage tempImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
           Graphics2D graphics2D = (Graphics2D) (tempImage.getGraphics());
           graphics2D.drawImage(image, 0,0,null);
           Raster raster = tempImage.getData();
           for (int y = 0; y < raster.getHeight(); y++){//test all pixels for alpha channel values
               for (int x = 0; x < raster.getWidth(); x++){
                   raster.getPixel(x,y,pixelRGBA);
                   if (pixelRGBA[3] > 0 && pixelRGBA[3] < 255)//semitransparent pixel exists.
                       return true;
               }
           }
           graphics2D.dispose();
       }
       return false;
    }

    /**
     * ImageType name is passed as the ImageIO format name, so it must match a registered writer;
     * with no writer ImageIO.write returns false and the result is an empty array rather than an
     * error.
     */
    public static byte[] createByteArrayFromImage(BufferedImage bufferedImage, ImageType type) {
        ByteArrayOutputStream outStream = null;
        BufferedOutputStream bufferStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            bufferStream = new BufferedOutputStream(outStream);
            ImageIO.write(bufferedImage, type.name(), bufferStream);
            bufferStream.flush();
            return outStream.toByteArray();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            IOUtils.closeQuietly(outStream);
            IOUtils.closeQuietly(bufferStream);
        }
    }

    public static byte[] createByteArrayFromImageFile(File imageFile) throws IOException {
        return FileUtils.readFileToByteArray(imageFile);
    }

    public static BufferedImage createBufferedImage(Image image) {
        // Converts any Image to ABGR so later steps can read pixels and alpha; the source must
        // already have a known size.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
        g2d.drawImage(image, null, null);
        g2d.dispose();

        return bufferedImage;
    }

    public static BufferedImage brightenImage(Image image) {
        BufferedImage brightenImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D) brightenImage.getGraphics();
        g2d.drawImage(image, null, null);
        // A white wash at alpha 60 of 255 lightens every pixel by about a quarter toward white,
        // including transparent areas.
        g2d.setColor(new Color(255, 255, 255, 60));
        g2d.fillRect(0, 0, brightenImage.getWidth(), brightenImage.getHeight());
        g2d.dispose();

        return brightenImage;
    }

    /**
     * Try rounding the image corners
     * @param img the image
     * @return the rounded image
     */
    public static BufferedImage roundImageCorners( Image img ) {
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // need a buffered image
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = bi.createGraphics();
        // clear to fully transparent before drawing
        g2D.setComposite( AlphaComposite.Clear );
        g2D.fillRect(0,0,w,h);
        g2D.setComposite( AlphaComposite.SrcOver );
        g2D.drawImage(img, 0, 0, w, h, null);
        g2D.dispose();
        // Delegates to the BufferedImage overload, which does the actual corner clipping.
        bi = roundImageCorners(bi);
        return bi;
    }

    /**
     * Use Java2D methods to try rounding the corners.  Does not work on ovals, only on rectangles.
     * @param img the image
     * @return the rounded image
     */
    public static BufferedImage roundImageCorners(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();
        int arcs = 20; // Need to determine correct size & pass in as argument, depending on length of sides of clipping shape.
        // Fixed 20 pixel arcs regardless of image size, so on very small images the corners take
        // up most of the edge.
        Shape clip = new RoundRectangle2D.Double(0, 0, width, height, arcs, arcs);
        BufferedImage clippedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = clippedImage.createGraphics();
        // Filling the rounded shape with the image as a texture paints only inside the shape;
        // outside stays transparent and antialiasing softens the curved edge.
        g2d.setPaint(new TexturePaint(img, new Rectangle2D.Float(0, 0, width, height)));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.fill(clip);
        g2d.dispose();
        return clippedImage;
    }

}

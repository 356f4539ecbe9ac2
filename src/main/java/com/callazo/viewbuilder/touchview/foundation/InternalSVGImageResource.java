package com.callazo.viewbuilder.touchview.foundation;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * SVG image loaded from the classpath; it is re-rendered at the requested size rather than
 * resampled.
 */
public class InternalSVGImageResource extends InternalScalableImageResource {

    //an SVG is a Vector Graphic, and is fully able to upscale.
    private static final String SVG_WIDTH_ATTRIBUTE = "width";
    private static final String SVG_HEIGHT_ATTRIBUTE = "height";
    private static final String SVG_PRESERVEASPECTRATIO_ATTRIBUTE = "preserveAspectRatio";
    private static final String SVG_PRESERVEASPECTRATIO_VALUE = "none";

    /**
     * This will load an InternalResource File according to the provided relative path.
     * It will assume that the desired image size is equal to the actual image size.
     *
     * @param fileName the relative destination of the resource (e.g. a file called "abc.svg" in Java Resources's "res" directory: fileName == "res/abc.svg")
     */
    public InternalSVGImageResource(String fileName) {
        super(fileName);
        // Checked before loading so a non-SVG name fails quickly with a RuntimeException.
        validateImageType();
        load();
    }

    /**
     * This will load an InternalResource File according to the provided relative path.
     * The Image will be scaled up or down to the supplied width and height.
     *
     * @param fileName the relative destination of the resource (e.g. a file called "abc.svg" in Java Resources's "res" directory: fileName == "res/abc.svg")
     */
    public InternalSVGImageResource(String fileName, int scaledWidth, int scaledHeight) {
        super(fileName);
        validateImageType();
        // Only the sized constructor skips load(), since scale() reads the resource itself.
        scale(scaledWidth, scaledHeight);
    }

    /**
     * This class is set up to only read SVG image files.
     * Ensure that this is the case.
     */
    private void validateImageType() {
        ImageType imageType = ImageType.getType(fileName);
        if (imageType != ImageType.svg) {
            throw new RuntimeException("This class only supports SVG image files. Wrong type supplied - \"" + imageType + "\"");
        }
    }

    /**
     * Load the image into memory at its natural dimensions.
     */
    private void load() {
        try {
            // The leading slash makes the path absolute from the classpath root. An IOException is
            // only printed, which leaves the image null and the sizes zero.
            scaledImage = ImageIO.read(InternalSVGImageResource.class.getResourceAsStream("/" + getFileName()));
            scaledWidth = scaledImage.getWidth();
            scaledHeight = scaledImage.getHeight();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-render the SVG resource at the desired dimensions.
     */
    @Override
    public void scale(int width, int height) {
        this.scaledWidth = width;
        this.scaledHeight = height;
        scaleImage();
    }

    private void scaleImage() {
        SAXBuilder saxBuilder = new SAXBuilder();
        // Turning off external entities stops the parser from pulling outside files or URLs into
        // the SVG.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        InputStream is = InternalSVGImageResource.class.getResourceAsStream("/" + getFileName());
        try {
            final Document document = saxBuilder.build(is);
            document.getRootElement().setAttribute(SVG_HEIGHT_ATTRIBUTE, Integer.toString(this.scaledHeight));
            document.getRootElement().setAttribute(SVG_WIDTH_ATTRIBUTE, Integer.toString(this.scaledWidth));
            // With "none" the image stretches to exactly the given width and height instead of
            // keeping its own proportions.
            document.getRootElement().setAttribute(SVG_PRESERVEASPECTRATIO_ATTRIBUTE, SVG_PRESERVEASPECTRATIO_VALUE);
            XMLOutputter outputter = new XMLOutputter();
            String documentString = outputter.outputString(document);
            // Uses the platform default charset to turn the rewritten document back into bytes for
            // ImageIO.
            ByteArrayInputStream byteArrayinputStream = new ByteArrayInputStream(documentString.getBytes());
            this.scaledImage = ImageIO.read(byteArrayinputStream);
        }
        catch (JDOMException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}

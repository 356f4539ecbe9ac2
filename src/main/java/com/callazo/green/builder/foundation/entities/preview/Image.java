/*
 * Loads the picture for a preview part and draws it at the part's offset. init tries three sources
 * in order and stops once an image is found: an absolute path from the preview values, then a
 * relative path, then a named classpath resource. The image's pixel size becomes actualSize, and
 * getRenderedSize adds the offset to it. renderPreview leaves the graphics shifted right by the
 * image width.
 */
package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.jdom.Element;

public class Image extends SegmentPartAbstract
{
    protected java.awt.Image image = null;

    public Image(Element partDefinition, HashMap previewValues, ResourceDirector resourceDirector) {
        super(partDefinition, previewValues);
        init(resourceDirector);
    }

    protected void init(ResourceDirector resourceDirector)
    {
        // Releases resources of an image loaded earlier before it is replaced.
        if (image != null) {
            image.flush();
        }

        String imagePathAbsolute = SegmentHelper.getStringValue(partDefinition, previewValues, Preview.KEY_FILE_ABSOLUTE_ATTRIBUTE, null);

        if (imagePathAbsolute != null) {
            // Paths pass through CJVSerializer before being opened as files.
            imagePathAbsolute = CJVSerializer.convertLinkedCJVPathToAbsolutePath(imagePathAbsolute);
            File file = new File(imagePathAbsolute);
            try {
                // ImageIO.read returns null when no reader accepts the file; an IOException
                // instead registers the path with the resource director and takes the image from
                // it.
                image = ImageIO.read(file);
            }
            catch (IOException e) {
                String path =  resourceDirector.addResource(imagePathAbsolute, (new File(imagePathAbsolute)).getName(), false);
                image = resourceDirector.getImageResource(path);
            }

            if (image == null) {
                image = ImageControl.generateMissingFileImage(imagePathAbsolute);   // store something that'll show
            }
        }

        String imagePathRelative = SegmentHelper.getStringValue(partDefinition, previewValues, Preview.KEY_FILE_RELATIVE_ATTRIBUTE, null);

        // Tried only while image is still null; the absolute branch above replaces a null result
        // with generateMissingFileImage.
        if ((imagePathRelative != null) && (image == null))
        {
            imagePathRelative = CJVSerializer.convertLinkedCJVPathToAbsolutePath(imagePathRelative);
            File file = new File(imagePathRelative);
            try {
                image = ImageIO.read(file);
            }
            catch (IOException e) {
                image = resourceDirector.getImageResource(file.getPath());
            }
        }

        String imageNameLibrarian = SegmentHelper.getStringValue(partDefinition, previewValues, null, Preview.FILE_ATTRIBUTE);

        if ((imageNameLibrarian != null) && (image == null))
        {
            try {
                // getResourceAsStream resolves a name without a leading slash against this class's
                // package and yields null when nothing is found, leaving image null.
                InputStream stream = getClass().getResourceAsStream(imageNameLibrarian);
                if (stream != null) {
                    image = ImageIO.read(stream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        calculateActualSize();
    }

    @Override
    public void renderPreview(Graphics2D g2D)
    {
        g2D.translate(offset.width, offset.height);

        if (image != null)
        {
            g2D.drawImage(image, 0, 0, null);
        }

        // Recomputed because java.awt.Image can report -1 for width or height until its data is
        // known, so the size taken in init may not be final.
        calculateActualSize();
        g2D.translate(actualSize.width, 0);
    }

    public void calculateActualSize() {
        // With no image, actualSize keeps its old value; otherwise the offsets are reset through
        // initOffsets before the width and height are read.
        if (image != null) {
            super.initOffsets();
            actualSize.width = image.getWidth(null);
            actualSize.height = image.getHeight(null);
        }
    }

    @Override
    public Dimension getRenderedSize() {
        Dimension renderedSize = new Dimension();
        // An image of 40 by 30 with an offset of 5 by 2 gives 45 by 32.
        renderedSize.width = actualSize.width + offset.width;
        renderedSize.height = actualSize.height + offset.height;
        return renderedSize;
    }
}

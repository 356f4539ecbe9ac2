/*
 * Holds an image as its encoded bytes, keyed by its file name without extension plus its type, and
 * decodes a BufferedImage from those bytes on first request. setImage works the other way: it
 * stores a new image and re-encodes it into bytes of the key's type, so the bytes and the decoded
 * image stay paired. getImage(Size) returns the decoded image itself when the size already
 * matches. Otherwise it renders SVG sources at the target size through Batik, or stretches the
 * decoded raster onto a new ARGB canvas.
 */
package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.commons.io.FilenameUtils;

public class ImageResource {
    /**
     * Encoded image bytes; getBytes, hasSameImage, lazy decoding and SVG transcoding all read its
     * backing array.
     */
    private ByteBuffer byteBuffer;
    private BufferedImage image; //lazy loaded from byteArray
    private ImageResourceKey key;
    private boolean isUsed = false;

    public ImageResource(String imageName, ImageType imageType, byte[] imageByteArray) {
        // For example "logo.png" with type png gives key "logo", and fetchFileName rebuilds
        // "logo.png".
        this.key = new ImageResourceKey(FilenameUtils.removeExtension(imageName), imageType);
        this.byteBuffer = ByteBuffer.wrap(imageByteArray);
    }

    public ImageResource(String imageName) {
        // No bytes are supplied here, so setImage must be called before getBytes, getImage or
        // hasSameImage.
        ImageType imageType = ImageType.getType(imageName);
        this.key = new ImageResourceKey(FilenameUtils.removeExtension(imageName), imageType);
    }

    public ImageResource(TouchViewThemeImage themeImage) {
        this(themeImage.getName(), ImageType.getType(themeImage.getName()), themeImage.getFileContent());
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public byte[] getBytes() {
        // array() hands out the wrapped backing array itself, so writing into the returned array
        // changes this resource's bytes.
        return this.byteBuffer.array();
    }

    public void setImage(BufferedImage image) {
            this.image = image;
            // Must follow the assignment above, because the encoding reads this.image.
            initByteBuffer();
    }

    public BufferedImage getImage() {
        // Decoding happens once; later calls return the cached image until setImage replaces it.
        if (image == null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(this.byteBuffer.array()));
                // ImageIO.read returns null when no installed reader recognizes the bytes.
                if (image == null)
                    throw new RuntimeException("Unknown image type when initializing ImageResources image from byte array!");
            }
            catch (IOException e) {
                throw new RuntimeException("Error initializing ImageResources image from byte array!", e);
            }
        }

        return image;
    }

    public ImageResourceKey getImageResourceKey() {
        return this.key;
    }

    public String fetchFileName() {
        return getImageResourceKey().getFileName();
    }

    public ImageType getImageType() {
        return this.key.getImageType();
    }

    public boolean hasSameImage(ImageResource imageResource) {
        // ByteBuffer.equals compares the remaining byte content, so resources with identical
        // encoded bytes match even when their keys differ.
        return imageResource.byteBuffer.equals(this.byteBuffer);
    }

    private void initByteBuffer() {
        // The enum name of the type is used as the ImageIO format name, e.g. png selects the "png"
        // writer.
        byte[] byteArray  = ImageManipulationUtility.createByteArrayFromImage(this.image, getImageType());
        this.byteBuffer = ByteBuffer.wrap(byteArray);
    }

    @Override
    public String toString() {
        return "ImageResource[key=" + key + ", type=" + this.getImageType() + "]";
    }

    public BufferedImage getImage(Size size) {
        // Called for its side effect of filling the image field, which the code below reads
        // directly.
        this.getImage();
        if (new Size(image.getWidth(), image.getHeight()).equals(size))
            return image;
        // SVG is re-rendered from its vector source at the target size; if transcoding fails, it
        // falls through to stretching the raster.
        if (getImageType() == ImageType.svg) {
            Optional<BufferedImage> optionalResize = resize(size);
            if (optionalResize.isPresent())
                return optionalResize.get();
        }
        // Stretches to the exact size without keeping aspect ratio: a 200x100 image asked for
        // 50x50 shrinks width by 4 and height by 2.
        BufferedImage sizedImage = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = (Graphics2D) sizedImage.getGraphics();
        graphics2D.drawImage(image, 0, 0, size.getWidth(), size.getHeight(), null);
        graphics2D.dispose();
        return sizedImage;
    }

    private Optional<BufferedImage> resize(Size size) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer.array());
            try {
                TranscoderInput transcoderInput = new TranscoderInput(byteArrayInputStream);
                TranscodingHints transcoderHints = new TranscodingHints();
                // These hints turn off XML validation and make Batik parse the input as an svg
                // root element in the SVG namespace.
                transcoderHints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
                transcoderHints.put(ImageTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
                transcoderHints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
                transcoderHints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
                // Width and height hints set the pixel size of the rendered output.
                transcoderHints.put(ImageTranscoder.KEY_WIDTH, new Float(size.getWidth()));
                transcoderHints.put(ImageTranscoder.KEY_HEIGHT, new Float(size.getHeight()));

                BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
                transcoder.setTranscodingHints(transcoderHints);
                // Output is null because writeImage below keeps the raster in memory instead of
                // writing it anywhere.
                transcoder.transcode(transcoderInput, null);
                return Optional.of(transcoder.getImage());
            } catch (TranscoderException ex) {
                // An empty result makes getImage(Size) fall back to stretching the decoded raster.
                ex.printStackTrace();
                return Optional.empty();
            }
    }

    /**
     * Batik calls createImage for an ARGB canvas during transcode, then writeImage with the
     * finished raster, which getImage returns afterwards.
     */
    private static class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;

        public BufferedImageTranscoder() {
            super();
        }

        @Override
        public BufferedImage createImage(int w, int h) {
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public void writeImage(BufferedImage image, TranscoderOutput out) {
            this.image = image;
        }

        public BufferedImage getImage() {
            return image;
        }

        @Override
        protected void setImageSize(float width, float height) {
            super.setImageSize(width, height);
        }
    }
}

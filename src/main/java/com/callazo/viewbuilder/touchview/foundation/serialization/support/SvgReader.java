/*
 * Plugs SVG into ImageIO. read pulls every remaining byte from the ImageInputStream given to
 * setInput, hands them to Batik's ImageTranscoder and caches the ARGB result. getWidth and
 * getHeight go through read, so asking for a size renders the whole document. The cache is dropped
 * whenever setInput is called, so a reused reader renders its new input. Both metadata getters
 * return null.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * ImageIO reader for SVG: the document is rendered once, at the size it declares, into an ARGB
 * image. An SVG holds one image, at index 0.
 */
public class SvgReader extends ImageReader {

    private BufferedImage image;

    public SvgReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        // Drops the image rendered from the previous input; without this a reused reader would
        // return the old picture.
        image = null;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return 1;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        // Dimensions come from the rendered image, so the first size query does the rendering and
        // a later read reuses it.
        return read(imageIndex).getWidth();
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return read(imageIndex).getHeight();
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB)).iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        checkIndex(imageIndex);
        // Rendering happens once per input: readAllBytes consumes the stream, so a second render
        // from the same stream would see no bytes.
        if (image == null) {
            image = render(readAllBytes());
        }
        return image;
    }

    private void checkIndex(int imageIndex) {
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("An SVG holds one image; index " + imageIndex);
        }
    }

    private byte[] readAllBytes() throws IOException {
        // A null input fails here too, since instanceof is false for null.
        if (!(input instanceof ImageInputStream)) {
            throw new IllegalStateException("No input set");
        }
        ImageInputStream stream = (ImageInputStream) input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
        while ((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static BufferedImage render(byte[] svg) throws IOException {
        TranscodingHints hints = new TranscodingHints();
        // With validation off, the document is not checked against a DTD; the other hints make
        // Batik build an SVG DOM whose root is svg in the SVG namespace.
        hints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
        hints.put(ImageTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
        hints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, SVGDOMImplementation.SVG_NAMESPACE_URI);
        hints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
        BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
        transcoder.setTranscodingHints(hints);
        try {
            // The output is null because BufferedImageTranscoder keeps the image in a field
            // instead of writing it anywhere.
            transcoder.transcode(new TranscoderInput(new ByteArrayInputStream(svg)), null);
        } catch (TranscoderException e) {
            // Wraps Batik's failure in an IIOException, which is an IOException, so callers of
            // read see the usual ImageIO failure type.
            throw new IIOException("Cannot render SVG: " + e.getMessage(), e);
        }
        return transcoder.image;
    }

    /**
     * Collects the rendered image: Batik asks createImage for an ARGB canvas of the computed size,
     * paints into it and passes it to writeImage, which stores it for render to return.
     */
    private static class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;

        @Override
        public BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public void writeImage(BufferedImage image, TranscoderOutput output) {
            this.image = image;
        }
    }
}

package com.callazo.green.common.htmlrenderer.svgtopng;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.jetbrains.annotations.NotNull;

/**
 * Rasterises SVG markup to a PNG of a given size with Batik and reads it back as an image.
 */
public class SvgToPngConverter {

    private final TranscoderFactory transcoderFactory;
    private final ImageIOAbstraction imageIOAbstraction;

    public SvgToPngConverter(TranscoderFactory transcoderFactory, ImageIOAbstraction imageIOAbstraction) {
        this.transcoderFactory = transcoderFactory;
        this.imageIOAbstraction = imageIOAbstraction;
    }

    /**
     * @param svgInputStream the SVG document
     * @param size           width and height of the image in pixels
     * @return the rasterised image
     * @throws IOException         if the PNG cannot be read back
     * @throws TranscoderException if the SVG cannot be rendered
     */
    @NotNull
    public BufferedImage convertSVGToPNG(@NotNull InputStream svgInputStream, @NotNull Dimension size) throws IOException, TranscoderException {
        PNGTranscoder transcoder = transcoderFactory.createPNGTranscoder();
        // The hints must be Float values for Batik, which is why both sizes are cast. They have to
        // be set before transcode.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, (float) size.width);
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, (float) size.height);

        // The whole PNG is held in memory before it is read back.
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        // Throws TranscoderException when the SVG cannot be rendered, and nothing is read back.
        transcoder.transcode(transcoderFactory.createTranscoderInput(svgInputStream), transcoderFactory.createTranscoderOutput(pngOutputStream));

        BufferedImage image = imageIOAbstraction.read(new ByteArrayInputStream(pngOutputStream.toByteArray()));
        // ImageIO returns null for bytes that no reader recognises. Throwing here keeps the
        // @NotNull promise.
        if (image == null) {
            throw new IOException("The converted PNG could not be read");
        }
        return image;
    }
}

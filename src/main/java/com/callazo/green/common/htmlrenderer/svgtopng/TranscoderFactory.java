package com.callazo.green.common.htmlrenderer.svgtopng;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * Creates the Batik objects of an SVG to PNG conversion, so tests can replace them.
 */
public class TranscoderFactory {

    /**
     * Each conversion gets a new transcoder, because hints are added to it per call.
     */
    public PNGTranscoder createPNGTranscoder() {
        return new PNGTranscoder();
    }

    public TranscoderInput createTranscoderInput(InputStream svgInputStream) {
        return new TranscoderInput(svgInputStream);
    }

    public TranscoderOutput createTranscoderOutput(OutputStream pngOutputStream) {
        return new TranscoderOutput(pngOutputStream);
    }
}

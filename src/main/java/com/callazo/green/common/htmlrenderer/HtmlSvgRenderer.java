/*
 * Renders a preview by asking the server for SVG markup and converting it to a PNG image. The
 * request is built with PreviewType.SVG, sent through the shared ServerManager when the server is
 * available, and the SVG text is passed to SvgToPngConverter at the requested size. Conversion
 * errors from IO or from the Batik transcoder are reported as InvalidResponseException.
 */
package com.callazo.green.common.htmlrenderer;

import com.callazo.green.common.htmlrenderer.server.ServerManager;
import com.callazo.green.common.htmlrenderer.server.ServerNotAvailableException;
import com.callazo.green.common.htmlrenderer.svgtopng.ImageIOAbstraction;
import com.callazo.green.common.htmlrenderer.svgtopng.SvgToPngConverter;
import com.callazo.green.common.htmlrenderer.svgtopng.TranscoderFactory;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.batik.transcoder.TranscoderException;
import org.jetbrains.annotations.NotNull;

/**
 * Gets html/svg file and convert to png
 */
public class HtmlSvgRenderer extends HtmlRenderer {

    private final ServerManager serverManager;

    
    public HtmlSvgRenderer(ServerManager serverManager) {
        this.serverManager = serverManager;
    }


    @Override
    @NotNull
    public Image getPreviewImage(@NotNull String htmlUrl, @NotNull String jsFunctionToCall, @NotNull String jsonData, @NotNull Dimension size)
            throws HtmlRendererException {
        
        // Size and jsonData are validated here, before any contact with the server.
        String request = createJsonRequest(htmlUrl, jsFunctionToCall, jsonData, PreviewType.SVG, size);
        
        String svgResponse = getSvgResponse(request);
        
        Image image = constructImage(svgResponse, size);
        return image;
        
    }

    
    @NotNull
    private String getSvgResponse(String request) throws ServerNotAvailableException {
        // Sends only if the manager reports the server available; otherwise it fails at once
        // without sending.
        if (serverManager.isServerAvailable()) {
            return serverManager.sendRequest(request);
        } else {
            throw new ServerNotAvailableException();
        }
    }

    
    private Image constructImage(@NotNull String svgResponse, @NotNull Dimension size) throws InvalidResponseException {
        // The SVG text is encoded as UTF-8 bytes so the converter can read it as a stream.
        InputStream inputStream = new ByteArrayInputStream(svgResponse.getBytes(StandardCharsets.UTF_8));
        
        try {
            // The converter scales the SVG to the requested size, which was already checked to be
            // positive.
            BufferedImage preview = getSvgToPngConverter().convertSVGToPNG(inputStream, size);
            return preview;
        } catch (IOException | TranscoderException e) {
            throw new InvalidResponseException("Failed to construct preview image - error in loading html page or invalid/empty svg response");
        }
        
    }

    /**
     * Builds a new converter on each call; it is protected so a subclass can return a different
     * converter.
     */
    protected SvgToPngConverter getSvgToPngConverter() {
        TranscoderFactory transcoderFactory = new TranscoderFactory();
        ImageIOAbstraction imageIOAbstraction = new ImageIOAbstraction();
        return new SvgToPngConverter(transcoderFactory,imageIOAbstraction);
    }
}

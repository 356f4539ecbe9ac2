/*
 * Renders a preview by asking the server for a screen capture. It builds a SCREEN_CAPTURE request,
 * sends it through the shared ServerManager only when that manager reports the server available,
 * and decodes the base64 reply into an image. The decode, stream and image-read steps all go
 * through HtmlSnapshotRendererHelper, so another helper can be passed in to change them.
 */
package com.callazo.green.common.htmlrenderer;

import com.callazo.green.common.htmlrenderer.server.ServerManager;
import com.callazo.green.common.htmlrenderer.server.ServerNotAvailableException;

import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public class HtmlSnapshotRenderer extends HtmlRenderer{

    private final ServerManager serverManager;

    private HtmlSnapshotRendererHelper htmlSnapshotRendererHelper;

    
    public HtmlSnapshotRenderer(ServerManager serverManager) {
        this(serverManager, new HtmlSnapshotRendererHelper());
    }


    /**
     * Takes a caller-supplied helper instead of the default one, for example to replace decoding
     * or image reading.
     */
    public HtmlSnapshotRenderer(ServerManager serverManager, HtmlSnapshotRendererHelper htmlSnapshotRendererHelper) {
        this.serverManager = serverManager;
        this.htmlSnapshotRendererHelper = htmlSnapshotRendererHelper;
    }


    @Override
    public Image getPreviewImage(@NotNull String htmlUrl, @NotNull String jsFunctionToCall, @NotNull String jsonData, @NotNull Dimension size)
            throws HtmlRendererException {
        
        String request = createJsonRequest(htmlUrl, jsFunctionToCall, jsonData, PreviewType.SCREEN_CAPTURE, size);

        String snapshotResponse = getSnapshotResponse(request);

        return constructImage(snapshotResponse);
    }

    
    @NotNull
    private String getSnapshotResponse(String request) throws ServerNotAvailableException {

        // Availability is checked on every call, so a server that goes down between previews is
        // detected before sending.
        if (serverManager.isServerAvailable()) {
            return serverManager.sendRequest(request);
        } else {
            throw new ServerNotAvailableException();
        }
    }

    
    private Image constructImage(@NotNull String snapshotResponse) throws InvalidResponseException {
        String errorMessage = "Failed to construct preview image - error in loading html page or invalid/empty response";
        // An empty reply is rejected before decoding, because decoding it would yield no image
        // bytes.
        if (snapshotResponse.isEmpty()) {
            //error in loading html or response is empty
            throw new InvalidResponseException(errorMessage);
        }

        // Uses the MIME decoder so line breaks inside the base64 text do not cause a decode
        // failure.
        Base64.Decoder decoder = htmlSnapshotRendererHelper.createBase64Decoder();
        // Bad base64 raises IllegalArgumentException and a failed read raises IOException; both
        // become the same InvalidResponseException.
        try {
            // Decode the base64 encoded image into bytes
            byte[] imageByte = decoder.decode(snapshotResponse);
            // try-with-resources closes the byte stream once the image has been read.
            try(ByteArrayInputStream byteArrayInputStream = htmlSnapshotRendererHelper.createByteArrayInputStream(imageByte)) {
                return htmlSnapshotRendererHelper.getImage(byteArrayInputStream);
            }
        } catch (IOException | IllegalArgumentException e) {
            //invalid response or error in loading html
            throw new InvalidResponseException(errorMessage);
        }
    }

}

/*
 * Signals a server reply that could not be turned into an image.
 */
package com.callazo.green.common.htmlrenderer;

public class InvalidResponseException extends HtmlRendererException {
    public InvalidResponseException(String message){
        super(message);
    }

}

/*
 * Checked base exception for renderer failures that carries only a message.
 */
package com.callazo.green.common.htmlrenderer;

public class HtmlRendererException extends Exception{
    public HtmlRendererException(String message){
        super(message);
    }
}

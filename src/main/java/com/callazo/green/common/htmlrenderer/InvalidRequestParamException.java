/*
 * Signals a bad request, such as a non-positive size or jsonData that cannot be parsed.
 */
package com.callazo.green.common.htmlrenderer;

public class InvalidRequestParamException extends HtmlRendererException {
    public InvalidRequestParamException(String message){
        super(message);
    }

}

/*
 * Values written into the request's responseType field to choose SVG markup or a screen capture.
 */
package com.callazo.green.common.htmlrenderer;

public enum PreviewType {
    SVG,
    SCREEN_CAPTURE
}

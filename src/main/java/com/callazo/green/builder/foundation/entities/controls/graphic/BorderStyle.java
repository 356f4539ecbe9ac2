/*
 * Two border shapes for graphic controls: square or rounded corners.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

public enum BorderStyle {
    SQUARED,
    ROUNDED
}

/*
 * Lists the three character-string encodings a BACnetConfiguration can select.
 */
package com.callazo.green.addonsupport.bacnet.config;

public enum BACnetStringEncoding {
    ANSI_X34, ISO10646_UCS2, ISO8859_1;
}

/*
 * Resource inputter whose image lookup returns null for every name.
 */
package com.callazo.logicbuilder.foundation.serialize;

import java.awt.image.BufferedImage;

public class BufferResourceInputter implements ResourceInputter {
    public BufferedImage getImage(String name) {
        return null;
    }
}

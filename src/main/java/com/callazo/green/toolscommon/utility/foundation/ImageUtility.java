/*
 * Loads an icon from the system class loader's resources by name; if construction throws, it
 * prints the stack trace and returns null.
 */
package com.callazo.green.toolscommon.utility.foundation;

import javax.swing.ImageIcon;

public class ImageUtility {
    public static ImageIcon loadImageResource(String resourceKey) {
        ImageIcon toReturn = null;
        try {
            toReturn = new ImageIcon(ClassLoader.getSystemResource(resourceKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }
}

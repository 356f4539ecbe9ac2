/*
 * Supplies mouse cursors for the touch view tools. Two are custom cursors built from a bundled
 * hand image through the default AWT toolkit, and two are platform drop cursors looked up by name.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool.support;

import com.callazo.green.builder.common.VbImage;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

public class CursorFactory {
    private Toolkit toolKit;

    public CursorFactory() {
        toolKit = Toolkit.getDefaultToolkit();
    }

    public Cursor createGrabHandCursor() {
        // The hotspot sits 16 pixels right of and 16 pixels below the image's top-left corner.
        return toolKit.createCustomCursor(VbImage.HAND.getImage(), new Point(16, 16), "grabHand");
    }

    public Cursor createNoSymbolCursor() {
        return toolKit.createCustomCursor(VbImage.HAND.getImage(), new Point(16, 16), "no");
    }

    public Cursor createCopyDropCursor() {
        try {
            // Cursor.getSystemCustomCursor returns null for an unknown name, and this catch also
            // yields null on an AWTException, so callers must accept a null cursor.
            return Cursor.getSystemCustomCursor("CopyDrop.32x32");
        } catch (AWTException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Cursor createMoveDropCursor() {
        try {
            return Cursor.getSystemCustomCursor("MoveDrop.32x32");
        } catch (AWTException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}

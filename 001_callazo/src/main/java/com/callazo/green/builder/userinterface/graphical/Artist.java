package com.callazo.green.builder.userinterface.graphical;

import java.awt.event.KeyEvent;

/**
 * The drawing surface of the builder as the menus and toolbars see it: it takes key strokes
 * (arrow keys nudge the selection) and can show a debug grid.
 */
public interface Artist
{
    void keyPressed(KeyEvent keyEvent);

    boolean isDebugGridOn();

    void setDebugGridOn(boolean debugGridOn);
}

package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;

import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The drawing surface of the builder as the menus and toolbars see it: it takes key strokes
 * (arrow keys nudge the selection) and can show a debug grid.
 */
public interface Artist extends ToolAssistant
{
    /**
     * Cleared by editors that change the active screen themselves, so the surface does not move
     * the keyboard focus back to the view while they do it.
     */
    AtomicBoolean doResetFocus = new AtomicBoolean(true);

    /**
     * Interface fields are static, so doResetFocus is one flag shared by every surface and stays
     * cleared until someone sets it again.
     */
    void keyPressed(KeyEvent keyEvent);

    boolean isDebugGridOn();

    void setDebugGridOn(boolean debugGridOn);
}

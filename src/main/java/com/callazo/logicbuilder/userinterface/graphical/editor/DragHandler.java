/*
 * Receives mouse drag locations together with the right-button flag.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import java.awt.Point;

public interface DragHandler {

	public void mouseDragged(Point mouseLocation, boolean rightMouseButtonClicked);
}

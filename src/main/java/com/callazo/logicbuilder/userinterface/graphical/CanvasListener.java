/*
 * Callbacks through which the canvas forwards mouse and key events to the application, passing the
 * pointer position, a multi-select flag, click count and button, or for keys the virtual key code
 * and key location.
 */
package com.callazo.logicbuilder.userinterface.graphical;

/**
 * Interface used to inform the application of events occurring in the Canvas object.
 *
 */
public interface CanvasListener {

	void mouseClicked(java.awt.Point p, boolean multiSelect, int clickCount, int button);

	void mouseEntered(java.awt.Point p);

	void mouseExited(java.awt.Point p);

	void mousePressed(java.awt.Point p, final boolean multiSelect);

	void mouseReleased(java.awt.Point p, final boolean multiSelect);

	void mouseDragged(java.awt.Point p, final boolean multiSelect);

	void mouseMoved(java.awt.Point p, final boolean multiSelect );

	void keyPressed(int virtualKeyCode, int location);

	void keyReleased(int virtualKeyCode, int location);

	void keyTyped(int virtualKeyCode, int location);
}

/*
 * Defines the contract for an on-screen item that also receives key events: it tests whether it
 * contains a point, handles clicks and mouse moves, paints itself, and starts and stops editing.
 */
package com.callazo.green.builder.userinterface.graphical;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyListener;

public interface Editable extends KeyListener
{
	boolean contains(Point point);

	void handleClick(Point point, int clickCount, boolean isShiftDown);

	void startEditing(Point point);

	void setLocation(Point point, Graphics g);

	Point getLocation();

	void paint(Graphics2D g, boolean isPrinting);

	boolean displayPopup(Component component, Point point, Point point2);

	boolean stopEditing();

	void mouseMove(Point point, boolean isCtrlDown);

	void mouseRelease(Point point, boolean isCtrlDown);
}

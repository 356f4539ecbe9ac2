/*
 * Defines the operations a tool can request from the component hosting the view: scrolling,
 * viewport adjustment, cursor changes, focus requests and full or partial repaints, plus access to
 * the parent component.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.view.View;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

public interface ToolAssistant {

    public void scroll(Point location);

    public int scrollViewport(Rectangle rect);

    public void resetViewScrollPosition(View view);

    public void setCursor(Cursor cursor);

    public Cursor getCursor();

    public void requestFocus();

    public void repaint();

    public void repaint(Rectangle rect);

    public Component getParentComponent();
}

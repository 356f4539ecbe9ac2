/*
 * Declares the common contract for editable items on a view: identity, hit testing by point or
 * rectangle, painting, locking, location, bounds, preview image, handle points and version
 * information, on top of the grouping and trait support from the parent interfaces.
 */
package com.callazo.green.builder.foundation.entities;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public interface Entity extends Groupable, Traitable {
	/**
	 * Handle indices run clockwise from the top left corner; -1 marks a point that is on no
	 * handle.
	 */
	int NOT_ON_A_HANDLE = -1;
	int TOP_LEFT = 0;
	int TOP_RIGHT = 1;
	int BOTTOM_RIGHT = 2;
	int BOTTOM_LEFT = 3;

	String getName();
	void setId(String id);
	String getId();
	boolean canBeSelected(Point testPoint);
	boolean shouldShowEditor(Point p);
	boolean canBeSelected(Rectangle testRect);
	void paint(Graphics2D graphic);
	boolean isLocked();
	void setLocked(boolean locked);
	void setLocation(int x, int y);
	Point getLocation();
	void renderPreview(View view);
	Image getPreview();
	int getLastKnownIndexPosition();
	void setLastKnownIndexPosition(int lastKnownIndexPosition);
	boolean editMode();
	Rectangle getBounds();
	Point[] getHandlePoints();
	VersionHelper getVersion();
}

/*
 * Collects the points of a line or polygon one at a time through addPoint, while setWayPoint moves
 * a trailing preview point that is drawn but never stored. After each change it repaints the union
 * of the new and previous outline bounds, so the old preview is erased as the new one appears.
 * createFigure turns the points into a PolygonFigure or LineFigure, using the colors and patterns
 * given to intialize, then ends the edit. Ending the edit adds the figure through AddService only
 * if it is large enough, optionally selects it, and reports the stop to the interaction. paint
 * draws the logic block and then either the live preview or the finished figure.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.figures.PolygonFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a line or polygon figure from points fed in one at a time, repainting the growing outline
 * until createFigure ends the edit.
 */
public class AddLineEditor implements DefinitionableEditor {
	// state prior to figure creation
	private Definition figureDefinition;
	private EditorInteraction interaction;
	private UndoList undoLord;
	private LogicBlock logicBlock;
	private LineFigure figure;
	private List<Point> points;
	/**
	 * Trailing preview point set by setWayPoint; paint draws it after the stored points while
	 * editing, but it never joins the points list.
	 */
	private Point wayPoint;
	private boolean isPolygon;
	private Modifiable modifiable;
	/**
	 * Last accepted point, kept so that repeated input at the same spot is dropped instead of
	 * stacking duplicate vertices.
	 */
	private Point lastPoint;
	private String referenceName;
	/**
	 * While set, addPoint skips points closer than 2 pixels to the previous one, and the size
	 * check in endEdit always passes.
	 */
	private boolean isSerializing;
	private ResourceDirector resourceDirector;
	/**
	 * Bounds repainted on the previous update; each new dirty region is unioned with them so
	 * pixels from the old outline are cleared.
	 */
	private Rectangle lastDirtyRegionBounds;
	private Rectangle currentDirtyRegionBounds;
	private RectangularDirtyRegion dirtyRegion;
	/**
	 * Fallback rectangle at the origin, used by getBounds when SmallestRectangle returns no
	 * rectangle.
	 */
	private Rectangle reusableRectangle;
	private ServiceDirector serviceDirector;
	private boolean selectAfterAdding;
	private GraphicPropertyService.GraphicInfo graphicInfo;

	private Color foreground;
	private Color background;
	private StrokePattern linePattern;
	private FillPattern fillPattern;
	private boolean isFilled;
	private boolean stillEditing;

	public AddLineEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, Definition figureDefinition, EditorInteraction interaction,
						 UndoList undoLord, LogicBlock logicBlock, boolean isPolygon, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
		// Light gray is the default until intialize supplies real colors.
		foreground = Color.LIGHT_GRAY;
		background = Color.LIGHT_GRAY;
		lastDirtyRegionBounds = new Rectangle();
		currentDirtyRegionBounds = new Rectangle();
		dirtyRegion = new RectangularDirtyRegion();
		reusableRectangle = new Rectangle(0, 0, 5, 5);
		isSerializing = false;

		this.serviceDirector = serviceDirector;
		this.selectAfterAdding = selectAfterAdding;
		this.figureDefinition = figureDefinition;
		this.interaction = interaction;
		this.undoLord = undoLord;
		this.logicBlock = logicBlock;
		this.isPolygon = isPolygon;
		this.modifiable = modifiable;
		this.resourceDirector = resourceDirector;
		this.graphicInfo = graphicInfo;
		points = new LinkedList<Point>();
		stillEditing = true;
	}

	public void setSerializing(boolean yes) {
		isSerializing = yes;
	}

	public void setWayPoint(Point point, boolean snapToGrid) {
		wayPoint = new Point(point);
		if (snapToGrid) {
			Utility.snapPointToGrid(wayPoint);
		}

		// The dirty area covers every stored point plus the given point; it is unioned with the
		// previous area, then saved for the next call.
		currentDirtyRegionBounds.setBounds(getBounds(point));
		dirtyRegion.setBounds(currentDirtyRegionBounds);
		dirtyRegion.add(lastDirtyRegionBounds);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
	}

	public void addPoint(Point point, boolean snapToGrid) {
		if (lastPoint != null) {
			// Comparing with the stored last point drops an exact repeat; when serializing, a
			// point 1 pixel from (10,10), such as (11,10), is also dropped because 1 < 2.
			if (lastPoint.equals(point)) {
				return;
			}
			if (isSerializing && point.distance(lastPoint) < 2.0D) {
				return;
			}
		}
		// The copy means grid snapping never changes the caller's Point, and later changes the
		// caller makes to its Point cannot alter the stored vertex.
		point = new Point(point);
		if (snapToGrid) {
			Utility.snapPointToGrid(point);
		}

		points.add(point);
		lastPoint = point;
		currentDirtyRegionBounds.setBounds(getBounds(point));
		dirtyRegion.setBounds(currentDirtyRegionBounds);
		dirtyRegion.add(lastDirtyRegionBounds);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
	}

	/**
	 * Call this once, after the points are in place; endEdit may discard an undersized figure, so
	 * the returned value can be null.
	 */
	public LineFigure createFigure() {
		if (isPolygon) {
			figure = new PolygonFigure(figureDefinition, points);
		} else {
			figure = new LineFigure(figureDefinition, points);
		}

		figure.setForeground(foreground);
		figure.setBackground(background);
		figure.setLinePattern(linePattern);
		figure.setFillPattern(fillPattern);

		// Only a polygon can be filled, so a line ignores isFilled.
		figure.setFilled(isPolygon && isFilled);

		if (referenceName != null)
			figure.setReferenceName(referenceName);
		endEdit();
		return figure;
	}

	public void setLocation(Point upperLeft) {
		if (figure == null) return;
		figure.setLocation(upperLeft);
		currentDirtyRegionBounds.setBounds(figure.getBounds());
		dirtyRegion.setBounds(currentDirtyRegionBounds);
		dirtyRegion.add(lastDirtyRegionBounds);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
		// createFigure has already ended the edit and added the figure, so it is only moved here.
	}

	/**
	 * Grows the smallest enclosing rectangle by 3 on every side. For example, (10,10) with size
	 * 20x5 becomes (7,7) with size 26x11, so stroke edges fall inside the repaint.
	 */
	private Rectangle getBounds(Point p) {
		SmallestRectangle sr = new SmallestRectangle();
		Iterator<Point> pointIter = points.iterator();
		while (pointIter.hasNext()) {
			Point aPoint = pointIter.next();
			sr.sizeToAccomodate(aPoint);
		}
		if (p != null) {
			sr.sizeToAccomodate(p);
		}
		Rectangle r = sr.getRectangle();
		if (r == null) r = reusableRectangle;
		r.grow(3, 3);
		return r;
	}

	/**
	 * A figure that is large enough goes to AddService with the undo list, so the addition can be
	 * undone. The dirty region from the last update is passed to editingStopped, and it is
	 * enlarged by 10 when the new figure is selected.
	 */
	private void endEdit() {
		if (isSufficientlySized()) {
			AddService addService = serviceDirector.getService(AddService.class);
			addService.addFigure(undoLord, logicBlock.getLogicList(), figure, modifiable, logicBlock, resourceDirector, graphicInfo);

			if (selectAfterAdding) {
				SelectionService selectService = serviceDirector.getService(SelectionService.class);
				selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
				selectService.selectObject(figure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
				dirtyRegion.expand(10);
			}
		} else {
			// A figure that is too small is discarded, and paint after this point skips it.
			figure = null;
		}
		interaction.editingStopped(dirtyRegion);
		stillEditing = false;
	}

	/**
	 * A polygon needs at least three points. A line is checked only on its first two points, which
	 * must be more than 2 apart: (0,0) and (2,0) are rejected, while (0,0) and (3,0) are kept.
	 */
	private boolean isSufficientlySized() {
		if (isSerializing) return true;
		if (isPolygon) return points.size() > 2;
		else {
			if (points.size() < 2) return false;
			Point p1 = points.get(0);
			Point p2 = points.get(1);
			return p1.distance(p2) > 2.0D;
		}
	}

	@Override
	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
		// The logic block is painted first, so the preview or the figure is drawn on top of it.
		logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		if (stillEditing) {
			LineFigure.paint(graphics, points, wayPoint, foreground, isPolygon);
		} else if (figure != null) {
			figure.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		}
	}

	public boolean isPolygon() {
		return isPolygon;
	}

	/**
	 * Passes no dirty region and neither adds a figure nor clears stillEditing.
	 */
	public void cancelEditing() {
		interaction.editingStopped(null);
	}

	public void setReferenceName(String s) {
		this.referenceName = s;
	}

	@Override
	public void setInteraction(EditorInteraction interaction) {
		this.interaction = interaction;
	}

	/**
	 * Must be called before createFigure for these values to take effect; otherwise the figure
	 * gets light gray colors and null patterns.
	 */
	public void intialize(Color foreground, Color background, StrokePattern linePattern, FillPattern fillPattern, boolean isFilled) {
		this.foreground = foreground;
		this.background = background;
		this.linePattern = linePattern;
		this.fillPattern = fillPattern;
		this.isFilled = isFilled;
	}
}

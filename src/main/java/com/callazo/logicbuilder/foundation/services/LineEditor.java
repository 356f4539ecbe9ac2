/*
 * Edits the vertices of one line figure and records each change for undo. The constructor keeps a
 * backup copy of the line and a snapshot of its points, which paint uses to draw one handle per
 * vertex. A drag needs setCurrentPoint first: it picks the vertex within MARGIN_OF_ERROR of the
 * click and remembers where it started, and then movePoint and setWayPoint move that vertex.
 * addVertex and removeVertex hand the change to the figure, push the memento it returns, and
 * refresh the handle snapshot. Without a picked vertex, setWayPoint does nothing and movePoint
 * records no memento.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Iterator;
import java.util.List;

public class LineEditor implements DefinitionableEditor {
	private EditorInteraction interaction;
	private UndoList undoList;
	private LogicList logicList;
	private LineFigure lineFigure;
	private Modifiable modifiable;
	private LineFigure backupLine;
	private Point currentPoint;
	private Point backupPoint;
	/**
	 * Snapshot of the line's points used only for drawing handles; it is refreshed after a vertex
	 * is added or removed, not on every drag step.
	 */
	private List copyOfPoints;
	/**
	 * Pick tolerance in drawing units, used when finding a vertex near a click or a segment to
	 * split.
	 */
	public static final int MARGIN_OF_ERROR = 4;


	public LineEditor(EditorInteraction interaction, UndoList undoList,
			LogicList logicList, LineFigure line, Modifiable modifiable) {
		this.interaction = interaction;
		this.undoList = undoList;
		this.logicList = logicList;
		lineFigure = line;
		this.modifiable = modifiable;
		backupLine = new LineFigure(line.getDefinition(), null);
		line.copyTo(backupLine);
		copyOfPoints = lineFigure.getCopyOfPoints();
	}

	public void setWayPoint(Point point, boolean snapToGrid) {
		if (currentPoint != null) {

			if (snapToGrid) {
				// Copy before snapping so the caller's Point object is left unchanged.
				point = new Point(point);
				Utility.snapPointToGrid(point);
			}

			currentPoint.setLocation(point);
			interaction.needsRepainting(null);
		}
	}

	public void setCurrentPoint(Point point) {
		currentPoint = lineFigure.getPointAt(point, MARGIN_OF_ERROR);
		if (currentPoint == null) {
			// A click that hits no vertex ends the edit instead of leaving a drag with no target.
			endEdit();
		} else {
			// Start position of the picked vertex; movePoint measures its undo offset from here.
			backupPoint = new Point(currentPoint);
		}
	}

	
	public void addVertex(Point point, boolean snapToGrid) {
		if (snapToGrid) {
			point = new Point(point);
			Utility.snapPointToGrid(point);
		}

		Memento memento = lineFigure.addPointToSegment(point, MARGIN_OF_ERROR,
				modifiable);
		// A null memento means no segment lay within the margin, so nothing changed and nothing is
		// recorded.
		if (memento != null) {
			copyOfPoints = lineFigure.getCopyOfPoints();
			undoList.add(memento);
			interaction.needsRepainting(null);
		}
	}

	public void movePoint(Point point, boolean snapToGrid) {
		if (snapToGrid) {
			point = new Point(point);
			Utility.snapPointToGrid(point);
		}

		if (backupPoint != null) {
			// The undo step stores the vertex by index rather than by object, and the offset from
			// its start, e.g. start (10,10) and drop (16,7) give offset (6,-3).
			int index = lineFigure.indexOf(currentPoint);
			int offsetX = point.x - backupPoint.x;
			int offsetY = point.y - backupPoint.y;
			Point offSet = new Point(offsetX, offsetY);
			Memento memento = new MovePointMemento(lineFigure, offSet, index);
			undoList.add(memento);

		}

		setWayPoint(point, snapToGrid);
		lineFigure.recalculateBounds();
	}

	// memento for moving points
	private class MovePointMemento implements Memento {
		LineFigure line;
		Point offSet;
		int index;
		String description;

		public MovePointMemento(LineFigure line, Point offSet, int index) {
			this.line = line;
			this.offSet = offSet;
			this.index = index;

		}

		/**
		 * Undo moves the vertex back by the offset and pushes a memento with the negated offset,
		 * so redo moves it forward again: point (16,7) with offset (6,-3) becomes (10,10), and the
		 * redo offset is (-6,3).
		 */
		public void restore(UndoList undoList, Modifiable modifiable) {
			Point pointToRestore = line.getPointAt(index);
			pointToRestore.setLocation(pointToRestore.x - offSet.x,
					pointToRestore.y - offSet.y);
			Point newOffSet = new Point(-offSet.x, -offSet.y);

			interaction.needsRepainting(null);
			Memento memento = new MovePointMemento(line, newOffSet, index);
			modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
			undoList.add(memento);
		}

		public String getDescription(LanguageInfo languageInfo) {
			return languageInfo.getText("edit-line-msg");
		}
	}

	public void removeVertex(Point point, double marginOfError) {
		Memento memento = lineFigure.removePoint(point, marginOfError,
				modifiable);
		if (memento != null) {
			copyOfPoints = lineFigure.getCopyOfPoints();
			undoList.add(memento);
			interaction.needsRepainting(null);
		}
	}

	public boolean isVertex(Point point, double marginOfError) {
		return lineFigure.getPointAt(point, marginOfError) != null;
	}

	class ColorMemento implements Memento {
		LineFigure line;
		Color oldColor;
		Color newColor;
		private Modifiable modifiable;
		String description;

		// memento for setting color
		public ColorMemento(LineFigure line, Color oldColor, Color newColor,
				Modifiable modifiable) {
			this.line = line;
			this.oldColor = oldColor;
			this.newColor = newColor;
			this.modifiable = modifiable;

		}

		public void restore(UndoList undoList, Modifiable modifiable) {
			this.modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
			ColorMemento colorMemento = new ColorMemento(line, newColor,
					oldColor, this.modifiable);
			undoList.add(colorMemento);
		}

		public String getDescription(LanguageInfo languageInfo) {
			String description = null;
			// If the text lookup throws, a fixed English description is used instead.
			try {
				description = languageInfo.getText("set-linecolor-msg");
			} catch (Exception e) {

				description = "Changed line color.";

			}
			return description;
		}
	}

	private void endEdit() {
		interaction.editingStopped(null);
		modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);

	}

	@Override
	public void paint(Graphics2D graphics, float zoomFactor,
			DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
		// The rest of the diagram is painted first so the handles are drawn on top of it.
		logicList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);

		Iterator iterator = copyOfPoints.iterator();
		while (iterator.hasNext()) {
			Point point = (Point) iterator.next();
			// Each handle is a 5-by-5 square offset by 3 from the vertex; a vertex at (10,10)
			// gives a square whose corner is at (7,7), filled black and outlined in the
			// focused-handle colour.
			int x = point.x - 3;
			int y = point.y - 3;
			graphics.setColor(Color.black);
			graphics.fillRect(x, y, 5, 5);
			graphics.setColor(SelectionLord.FOCUSED_HANDLE_COLOR);
			graphics.drawRect(x, y, 5, 5);

		}
	}

	public void cancelEditing() {
		interaction.editingStopped(null);
	}

	@Override
	public void setInteraction(EditorInteraction interaction) {
		this.interaction = interaction;
	}

}

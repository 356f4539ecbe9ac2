/*
 * Writes and reads polyline figures as XML. On writing, the first point is stored as Origin, and
 * Endpoints holds that same absolute point followed by one entry per later point, each made
 * relative to the point before it. Reading turns these back into absolute points through
 * XeikonUtility and drops lines whose points all coincide. The rest are fed to an AddLineEditor,
 * and the stored color and pattern are applied. Protected hooks for tag, definition name, extents,
 * point post-processing and the failure message let a subclass reuse the same flow.
 * referenceNameCounter, reset by readBeginning, numbers the figures created in one read pass.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.HighlightableRectangle;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LineReaderWriter implements XeikonDOMReaderWriter {
	/**
	 * Used only on reading, to apply the stored color and pattern to the created figure.
	 */
	protected PatternLord patternLord;
	private Foundation.ApplicationContext applicationContext;

	public LineReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
		this.patternLord = patternLord;
		this.applicationContext = applicationContext;
	}

	/**
	 * Call before each read pass so reference names restart at the definition prefix plus 0.
	 */
	public void readBeginning() {
		referenceNameCounter = 0;
	}


	@SuppressWarnings({"unchecked"})
	public void write(Element elem, Object figure, LogicBlock logicBlock, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
		LineFigure linefigure = (LineFigure) figure;
		// The element name comes from the getTag hook, "LINE" by default.
		Element lineElem = new Element(getTag(linefigure));

		// getRelativePoints and points.get(0) both need at least one point; an empty list throws.
		List<Point> points = linefigure.getCopyOfPoints();
		List<Point> relativePoints = getRelativePoints(points);

		Point basePoint = points.get(0);
		Element originElem = new Element("Origin");
		XeikonUtility.addPoint(originElem, basePoint);
		lineElem.addContent(originElem);

		Element extentsElem = new Element("Extents");
		createExtents(extentsElem, linefigure);

		XeikonUtility.setColorsAndPattern(linefigure, lineElem);

		// The hook runs after colors are written and before Endpoints, and receives both lists so
		// it can adjust the relative list that is written. The default does nothing.
		postProcessPoints(relativePoints, points);

		Element endPointsElem = new Element("Endpoints");
		XeikonUtility.addEndPoints(endPointsElem, relativePoints);
		lineElem.addContent(endPointsElem);

		elem.addContent(lineElem);
	}

	protected void postProcessPoints(List relativePoints, List points) {
	}

	protected String getTag(LineFigure linefigure) {
		return "LINE";
	}

	/**
	 * Keeps the first point as it is, then passes each later point with its predecessor to
	 * createRelativePoint. Three points therefore give three entries: one absolute, then two
	 * relative.
	 */
	private List<Point> getRelativePoints(List<Point> points) {
		List<Point> relativePoints = new ArrayList<Point>();

		Iterator<Point> linePointsIterator = points.iterator();
		Point previousPoint = linePointsIterator.next();
		relativePoints.add(previousPoint);
		while (linePointsIterator.hasNext()) {
			Point linePoint = linePointsIterator.next();
			Point relativePoint = XeikonUtility.createRelativePoint(previousPoint, linePoint);
			relativePoints.add(relativePoint);
			previousPoint = linePoint;
		}
		return relativePoints;
	}

	/**
	 * Wraps the Extents element built from the figure's bounds inside the element it is given.
	 */
	protected void createExtents(Element extentsElem, LineFigure linefigure) {
		Element extentsElem2 = XeikonUtility.createExtents(linefigure.getBounds());
		extentsElem.addContent(extentsElem2);
	}

//=====================================================================================================================
// reading
//=====================================================================================================================

	private int referenceNameCounter;


	@SuppressWarnings({"TypeMayBeWeakened"})
	public void read(Element figureElem, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram controlProgram,
					 DisplayedFieldEditorInfo displayedFieldEditorInfo, EditorInteraction editorInteraction, Modifiable modifiable,
					 SerializeErrorInteraction errorInteraction, ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {
		Definition lineFigureDefinition = librarian.getDefinition(getDefinitionName());
		AddLineEditor lineEditor = (AddLineEditor) lineFigureDefinition.createAddEditor(serviceDirector, false, null, controlProgram.getLogicBlock(), editorInteraction, modifiable, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, null, controlProgram);
		// The editor is put in serializing mode before any points are added.
		lineEditor.setSerializing(true);

		// Lines are read as not closed; the closed flag is passed as false.
		CreateLineResults results = createLine(controlProgram.getLogicBlock(), lineEditor, figureElem, false, lineFigureDefinition, errorInteraction, multiblockHeritageStack);

		// A degenerate line creates nothing, so there is no figure to color.
		if (results.pointsWereTheSame) {
			return;
		}

		// A null figure means creation failed, and createLine has already reported a warning.
		if (results.figure != null)
			XeikonUtility.setColorAndPattern(patternLord, results.figure, figureElem);
	}

	/**
	 * Names the librarian definition to look up; "line" by default.
	 */
	protected String getDefinitionName() {
		return "line";
	}

	protected CreateLineResults createLine(LogicBlock logicBlock, AddLineEditor lineEditor, Element figureElem, boolean closed, Definition lineFigureDefinition, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
		// The counter advances before the degenerate check, so skipped lines still use up a
		// number.
		lineEditor.setReferenceName(lineFigureDefinition.getReferenceNamePrefix() + referenceNameCounter++);

		Element endPoints = figureElem.getChild("Endpoints");
		List endPointList = endPoints.getChildren("Endpoint");

		Element originElem = figureElem.getChild("Origin");
		Point origin = XeikonUtility.getPoint(originElem);

		List<Point> relativePoints = XeikonUtility.createRelativePoints(endPointList);
		// Reverses the write-side encoding: the relative offsets are applied from the Origin to
		// recover absolute coordinates.
		List<Point> absolutePointList = XeikonUtility.createAbsolutePointList(origin, relativePoints);

		if (arePointsTheSame(absolutePointList)) {
			return new CreateLineResults(true);
		}

		// add the points
		for (Point absolutePoint : absolutePointList) {
			// Every point, the first included, goes to the editor in file order.
			lineEditor.addPoint(absolutePoint, false);
		}

		// createFigure may return null, in which case a warning is raised below.
		LineFigure lineFigure= lineEditor.createFigure();

		if (lineFigure == null) {
			// report an error
			createFailedToCreateFigureError(absolutePointList, errorInteraction, multiblockHeritageStack);
		}
		return new CreateLineResults(lineFigure);
	}

	/**
	 * Grows a rectangle over every point so the warning can highlight the area the line would have
	 * covered.
	 */
	private void createFailedToCreateFigureError(final List<Point> absolutePointList, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
		final SmallestRectangle smallestRectangle = new SmallestRectangle();
		for (final Point point : absolutePointList) {
			smallestRectangle.sizeToAccomodate(point);
		}

		String text = getFailedToCreateMessage();
		ErrorHolder errorHolder = new ErrorHolder(text, ErrorLevel.WARNING);
		errorHolder.addSource(new HighlightableRectangle(smallestRectangle.getRectangle()), multiblockHeritageStack);
		errorInteraction.reportSerializationError(errorHolder);
	}

	protected String getFailedToCreateMessage() {
		return "Failed to create Line Figure";
	}

	/**
	 * Holds one of two outcomes. Either pointsWereTheSame is true and figure is null, or the flag
	 * is false and figure holds the editor's result, which may itself be null.
	 */
	public class CreateLineResults {
		LineFigure figure = null;
		boolean pointsWereTheSame = false;

		public CreateLineResults(boolean pointsWereTheSame) {
			this.pointsWereTheSame = pointsWereTheSame;
		}

		public CreateLineResults(LineFigure figure) {
			this.figure = figure;
		}
	}

	/**
	 * Returns true for fewer than two points. Otherwise it compares each point to the first with
	 * equals and stops at the first difference: [(5,5),(5,5)] gives true, and [(5,5),(5,5),(6,5)]
	 * gives false.
	 */
	private boolean arePointsTheSame(List<Point> absolutePointList) {
		if (absolutePointList.size() < 2) {
			return true;
		}
		boolean differentPointFound = false;
		Iterator<Point> pointIterator = absolutePointList.iterator();
		final Point testPoint = pointIterator.next();
		while (pointIterator.hasNext() && !differentPointFound) {
			differentPointFound = !pointIterator.next().equals(testPoint);
		}
		// well, if we didn't find a different one, that implies they were all the same.
		boolean thisIsSpurious = !differentPointFound;
		return thisIsSpurious;
	}
}

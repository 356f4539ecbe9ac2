/*
 * Writes and reads single-point figures as POINT XML elements. write stores the top-left of the
 * figure's bounds as Origin, along with Extents and its colors and pattern. read takes the Origin
 * and builds an AddPointEditor from the "point" definition. It names the editor from a per-pass
 * counter, places the figure, applies the stored color and pattern through patternLord, and then
 * adds the figure to the logic block's logic list. Of the readers here, this is the only one that
 * passes its figure to addService itself.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddPointEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;

import org.jdom.Element;

public class PointReaderWriter implements XeikonDOMReaderWriter {

	/**
	 * Needed on reading, to turn the stored color and pattern back onto the figure.
	 */
	private PatternLord patternLord;
	private Foundation.ApplicationContext applicationContext;

	@SuppressWarnings({"UnusedDeclaration"})
	public PointReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
		this.patternLord = patternLord;
		this.applicationContext = applicationContext;
	}

	/**
	 * Counts points read in the current pass; readBeginning resets it to zero.
	 */
	private int referenceNameCounter;

	public void readBeginning() {
		referenceNameCounter = 0;
	}


	public void write(Element elem, Object object, LogicBlock logicBlock, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
		PointFigure figure = (PointFigure)object;

		Element pointElem = new Element("POINT");
		Element originElem = new Element("Origin");

		// The Origin is the top-left corner of the bounds, which is the point read later hands to
		// setFinalLocation.
		Point location   = figure.getBounds().getLocation();
		XeikonUtility.addPoint(originElem, location);

		Element extentsElem = XeikonUtility.createExtents(figure.getBounds());

		pointElem.addContent(originElem);
		pointElem.addContent(extentsElem);


		// Colors and pattern are written after Origin and Extents.
		XeikonUtility.setColorsAndPattern(figure, pointElem);

		elem.addContent(pointElem);
	}

	public void read(Element figureElem, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram controlProgram,
					 DisplayedFieldEditorInfo displayedFieldEditorInfo, EditorInteraction editorInteraction, Modifiable modifiable,
					 SerializeErrorInteraction errorInteraction, ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {
		Element originElem = figureElem.getChild("Origin");
		// The origin is read before any editor exists, so a malformed Origin fails before a
		// reference number is used.
		Point origin = XeikonUtility.getPoint(originElem);

		Definition pointFigureDefinition = librarian.getDefinition("point");
		AddPointEditor addPointEditor = (AddPointEditor) pointFigureDefinition.createAddEditor(serviceDirector, false, null, controlProgram.getLogicBlock(), editorInteraction, modifiable, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, null, controlProgram);
		// Each call uses up one number: after a reset, the first point gets the prefix plus 0 and
		// the second gets the prefix plus 1.
		addPointEditor.setReferenceName(pointFigureDefinition.getReferenceNamePrefix() + referenceNameCounter++);

		// setFinalLocation both places the point and returns the figure that the following steps
		// use.
		PointFigure pointFigure = addPointEditor.setFinalLocation(origin, false);

		// The color and pattern read from the same element are applied before the figure is added
		// to the block.
		XeikonUtility.setColorAndPattern(patternLord, pointFigure, figureElem);

		// The figure goes into the logic list of the program's own logic block; the first argument
		// is passed as null.
		addService.addFigure(null, controlProgram.getLogicBlock().getLogicList(), pointFigure, modifiable, controlProgram.getLogicBlock(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo());
	}
}

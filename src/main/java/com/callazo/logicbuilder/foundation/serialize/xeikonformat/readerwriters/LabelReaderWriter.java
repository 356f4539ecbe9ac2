/*
 * Converts labels to and from LABEL XML elements. write emits Origin, Extents, Alignment and Label
 * children. read looks up the "input-label" definition, names the editor from a per-pass counter,
 * and places the label at its Origin, with its direction taken from Alignment. An Alignment of "0"
 * marks an input label, and any other value marks an output label. If the Origin cannot be parsed,
 * a warning naming the label kind and text is reported and no label is placed.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.text.MessageFormat;

import org.jdom.Element;

public class LabelReaderWriter implements XeikonDOMReaderWriter {
	/**
	 * Alignment code shared by write and read. write emits "0" for input labels and "1" for output
	 * labels, and read treats only "0" as input.
	 */
	private final String input = "0";

	// reading
	private int referenceNameCounter;
	private Foundation.ApplicationContext applicationContext;

	public LabelReaderWriter(Foundation.ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}


	/**
	 * Resetting the counter makes the first label of a pass get the definition prefix followed by
	 * 0.
	 */
	public void readBeginning() {
		referenceNameCounter = 0;
	}


	public void write(Element elem, Object label, LogicBlock logicBlock, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
		Label inputLabel = (Label) label;

		Element labelElem = new Element("LABEL");
		Element originElem = new Element("Origin");
		// The Origin comes from getLabelLocation, while the Extents come from the label's bounds,
		// so the two can differ.
		Point location = XeikonUtility.getLabelLocation(inputLabel);
		XeikonUtility.addPoint(originElem, location);

		Element extentsElem = XeikonUtility.createExtents(inputLabel.getBounds());

		// On reading, a missing Alignment gives null from getChildText, so "0".equals fails and
		// the label is read as output.
		String alignment = inputLabel.isInput() ? input : "1";
		Element alignmentElem = new Element("Alignment");
		alignmentElem.setText(alignment);

		Element labelElem1 = new Element("Label");
		labelElem1.setText(inputLabel.getDisplayName());

		// Children are added in the order Origin, Extents, Alignment, Label.
		labelElem.addContent(originElem);
		labelElem.addContent(extentsElem);
		labelElem.addContent(alignmentElem);
		labelElem.addContent(labelElem1);
		elem.addContent(labelElem);


	}

	public void read(Element figureElem, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram controlProgram,
					 DisplayedFieldEditorInfo displayedFieldEditorInfo, EditorInteraction editorInteraction, Modifiable modifiable, SerializeErrorInteraction errorInteraction,
					 ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {
		String labelDefName = "input-label";
		// The single "input-label" definition serves both directions; setInput below decides which
		// one.
		LabelDefinition iLabelDef = (LabelDefinition) librarian.getDefinition(labelDefName);
		AddLabelEditor labelEditor = (AddLabelEditor) iLabelDef.createAddEditor(serviceDirector, false, null, controlProgram.getLogicBlock(), editorInteraction, modifiable, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, null, controlProgram);

		// The counter is incremented even if the Origin later fails to parse, so a skipped label
		// still uses up a number.
		labelEditor.setReferenceName(iLabelDef.getReferenceNamePrefix() + referenceNameCounter++);

		Element originElem = figureElem.getChild("Origin");
		String label = figureElem.getChildText("Label");
		String alignment = figureElem.getChildText("Alignment");

		boolean isInput = input.equals(alignment);

		Point location = null;
		try {
			// readOrigin throws NullPointerException for a missing Origin, X or Y element and
			// NumberFormatException for non-integer text; both are caught below.
			location = readOrigin(originElem);
		} catch (Exception e) {
			// we were unable to read the existing location :-(
			String text;
			if (isInput) {
				text = errorInteraction.getLanguageInfo().getText("Input_Label");
			} else {
				text = errorInteraction.getLanguageInfo().getText("Output_Label");
			}
			// The pattern's {0} receives the localized label kind and {1} the label text.
			MessageFormat format = new MessageFormat(errorInteraction.getLanguageInfo().getText("Failed_to_read_location_of_0_1"));
			String errorMsg = format.format(new Object[]{text, label});
			errorInteraction.reportSerializationError(new ErrorHolder(errorMsg, e, ErrorLevel.WARNING));
			// Returning here leaves the editor without direction, name or location.
			return;
		}

		labelEditor.setInput(isInput);
		labelEditor.setDisplayName(label);
		// The location is set last, after the direction and display name are on the editor.
		labelEditor.setFinalLocation(location, false);


	}

	/**
	 * Parses the X and Y child texts as decimal ints: <X>40</X><Y>-8</Y> gives Point(40, -8).
	 */
	private Point readOrigin(Element originElem) {
		Element xElem = originElem.getChild("X");
		Element yElem = originElem.getChild("Y");

		int x = Integer.parseInt(xElem.getText());
		int y = Integer.parseInt(yElem.getText());

		return new Point(x, y);
	}
}

/*
 * Reads an image figure from an XML element and places it in the control program. An add-editor is
 * built from a new image definition, then sized and positioned from the Extents child. The picture
 * is then loaded by bare file name through the resource inputter. If the picture cannot be found,
 * a solid red replacement of the same size is placed instead, and a warning naming the file is
 * reported with the created figure as its source.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ImageNotFoundError;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.Extents;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.jdom.Element;

public class ImageReaderWriter implements XeikonDOMReaderWriter {

	// Reading specific
	private int referenceNameCounter;

	public ImageReaderWriter(Foundation.ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	private Foundation.ApplicationContext applicationContext;

	/**
	 * Sets the reference-name counter back to zero at the start of a read pass.
	 */
	@Override
	public void readBeginning() {
		referenceNameCounter = 0;
	}


	public void write(Element elem, Object figure, LogicBlock logicBlock, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {

	}

	@SuppressWarnings({"TypeMayBeWeakened"})
	public void read(Element figureElem, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram controlProgram,
					 DisplayedFieldEditorInfo displayedFieldEditorInfo, EditorInteraction editorInteraction, Modifiable modifiable,
					 SerializeErrorInteraction errorInteraction, ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {
		// A fresh ImageFigureDefinition is built here rather than looked up from the librarian, as
		// the other readers do.
		Definition imageFigureDefinition = new ImageFigureDefinition();
		// The cast requires the definition to hand back an AddImageEditor; any other editor type
		// throws ClassCastException.
		AddImageEditor editor = (AddImageEditor) imageFigureDefinition.createAddEditor(serviceDirector, false, null, controlProgram.getLogicBlock(), editorInteraction, modifiable, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, null, controlProgram);

		// we need to read the extents
		Element extentsElem = figureElem.getChild("Extents");
		Extents extents = XeikonUtility.getExtents(extentsElem);

		// and the file name, and move around as appropriate.
		Element fileNameElem = figureElem.getChild("FileName");
		// With JDOM, getChild returns null for a missing FileName, so getText then throws. The
		// following line keeps only the text after the last backslash: "C:\pics\valve.bmp" has its
		// last backslash at index 7, so the result is "valve.bmp". With no backslash, lastIndexOf
		// gives -1, the substring starts at 0, and the whole name is kept. Forward slashes are not
		// treated as separators.
		String fileName = fileNameElem.getText();

		// strip out everything up to the last backslash, keeping just the file name.
		String imageFileNameOnly = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());

		// Math.abs gives a positive size whichever corner holds the larger value: topLeft (10,20)
		// and bottomRight (110,70) give width 100 and height 50.
		int width = Math.abs(extents.bottomRight.x - extents.topLeft.x);
		int height = Math.abs(extents.bottomRight.y - extents.topLeft.y);

		Dimension size = new Dimension(width, height);
		editor.setLocation(extents.topLeft);
		editor.setSize(size);

		// A null result means the bare file name did not resolve to an image; the branch below
		// handles that case.
		BufferedImage image = resourceInputter.getImage(imageFileNameOnly);

		if (image == null) {
			// Well, that image isn't there. We'll put a replacement there so that it can be placed.
			final BufferedImage fakeImage = createFakeImage(size);
			editor.setImage(fakeImage, imageFileNameOnly);
			// The figure is kept so the warning below can point at it on the canvas.
			final ImageFigure image1 = editor.createImage(extents.topLeft, false);
			// The missing file name is filled in as argument 0 of the localized message.
			String errorMessage = errorInteraction.getLanguageInfo().getText("image-0-could-not-be-loaded", new Object[]{imageFileNameOnly});

			// report the missing image as a warning
			ImageNotFoundError imageNotFoundError = new ImageNotFoundError(errorMessage, null, ErrorLevel.WARNING);
			// The heritage stack is passed along with the source so the error can be traced
			// through nested blocks.
			imageNotFoundError.addSource(image1, multiblockHeritageStack);
			errorInteraction.reportSerializationError(imageNotFoundError);
		} else {
			// Found images go through the same editor calls, with no error reported.
			editor.setImage(image, imageFileNameOnly);
			editor.createImage(extents.topLeft, false);
		}
	}


	/**
	 * Returns an RGB image of the given size filled entirely with red. BufferedImage rejects a
	 * zero width or height with IllegalArgumentException, so zero-sized extents cannot produce a
	 * replacement. dispose releases the graphics context once the fill is drawn.
	 */
	public static BufferedImage createFakeImage(final Dimension size) {
		final BufferedImage fakeImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		final Graphics graphics = fakeImage.getGraphics();

		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, size.width, size.height);
		graphics.dispose();
		return fakeImage;
	}
}

/*
 * Places a batch of microblocks on a logic block in columns, labels each one, and wires their
 * input receptacles to a shared binary input nib and a shared analog input nib. addMicroblocks
 * asks an AddManyInteraction for the definitions, places the two nibs, then fills columns top to
 * bottom until maxHeight is passed and starts a new column to the right. Each finished column gets
 * one vertical bus wire per type with a short horizontal wire from each receptacle, and the nibs
 * are wired across to the last column's buses. A second path builds one instance per conditional
 * receptacle property, turning that property on and the rest off for each instance. A fresh
 * GlobalStates per call numbers preset object IDs, and the property interaction counts callbacks
 * to know which instance it is handling.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The four definitions are looked up once in the constructor and reused. Layout and ID state is
 * rebuilt on each call, so one instance can serve many batches.
 */
public class AddManyService
{
	/**
	 * Vertical gap between the bottom of one block and the top of the next row in the same column.
	 */
	private static int Y_BUFFER = 16;
	/**
	 * Horizontal gap between a column's rightmost extent, labels included, and the left edge of
	 * the next column.
	 */
	private static int X_BUFFER = 40;
	/**
	 * Gap between a block's right edge and the labels written beside it.
	 */
	private static int TEXT_BUFFER = 16;

	private Librarian librarian;
	private TextFigureDefinition textFigureDefinition;
	private WireDefinition wireDefinition;
	private MicroblockDefinition binaryInputDefinition;
	private MicroblockDefinition analogInputDefinition;
	private ServiceDirector serviceDirector;
	private Foundation.ApplicationContext applicationContext;

	/**
	 * Each definition is cast to the concrete type its add editor needs later. The two microblock
	 * definitions are the binary and analog input nibs placed at the top left of every batch.
	 */
	public AddManyService(ServiceDirector serviceDirector, Librarian librarian, Foundation.ApplicationContext applicationContext)
	{
		this.serviceDirector = serviceDirector;
		this.librarian = librarian;
		this.applicationContext = applicationContext;

		textFigureDefinition = (TextFigureDefinition) librarian.getDefinition("text-figure");
		wireDefinition = (WireDefinition) librarian.getDefinition("wire");
		binaryInputDefinition = (MicroblockDefinition) librarian.getDefinition("m$parb");
		analogInputDefinition = (MicroblockDefinition) librarian.getDefinition("m$para$ieee");
	}

	/**
	 * Callback pair that drives addMicroblocks: one call to choose what to add, then one call per
	 * block that was added without error.
	 */
	public interface AddManyInteraction
	{
		/**
		 * Receives every microblock definition the librarian holds and returns the list to place,
		 * in placement order. The returned list is copied before use, so the implementation may
		 * return its own field.
		 */
		List<MicroblockDefinition> getDefinitions(List<MicroblockDefinition> allDefinitions);

		void microblockAdded(Microblock microblock);
	}

	/**
	 * Returns only the blocks from the interaction's list that were added without an exception.
	 * The two input nibs, the labels and the wires are added to the logic block but are not in the
	 * returned list.
	 */
	public List<Microblock> addMicroblocks(AddManyInteraction addManyInteraction, Point startingPoint, int maxHeight, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, boolean makeReferenceNamesUnique, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		// Fresh per call, so object IDs handed out to preset object-ID properties restart at "1"
		// for every batch.
		GlobalStates globalStates = new GlobalStates();
		
		List<Microblock> resultingMicroblocks = new ArrayList<Microblock>();

		// Copied because addMicroblockColumn removes definitions from the front of this list as it
		// consumes them. Without the copy, an interaction that returns its own list, as
		// AddManyWithUniquePropertiesInteraction does, would be emptied.
		List<MicroblockDefinition> microblockDefinitions = new ArrayList<MicroblockDefinition>(getDefinitions(addManyInteraction));

		// snap starting point to grid
		Utility.snapPointToGrid(startingPoint);

		// add the input binary microblock and analog microblock 0 nibs. put these at the top of the left column of microblocks
		// all other microblocks will connect to these inputs
		GeneralInformation generalInfo = addInputMicroblocks(startingPoint, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
		// From here on, the block columns start 32 px right of and 8 px below the analog nib's
		// output receptacle, not at the snapped point. This new point is not snapped again.
		startingPoint = generalInfo.getStartingPoint();

		// now add all microblocks (this iterates over all microblock instances, adds them to the logicblock,
		// and then gives the microblock added interaction control to do something with that microblock, such
		// as change a property on it)
		Point nextMicroblockStart;
		nextMicroblockStart = new Point(startingPoint);
		ColumnInformation columnInfo = null;
		// Ends because each column call removes at least one definition: its first row is always
		// tried, even when that definition is skipped or fails.
		while (microblockDefinitions.size() > 0)
		{
			columnInfo = addMicroblockColumn(globalStates, addManyInteraction, microblockDefinitions, nextMicroblockStart, maxHeight, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, makeReferenceNamesUnique, graphicInfo, resultingMicroblocks, rnetMenuOrderContainer, controlProgram);

			connectMicroblocksInColumn(generalInfo, columnInfo, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);

			// Next column sits X_BUFFER right of everything in the previous column, labels
			// included, and at the same top y. Example: maximumX 410 gives a next column x of 450.
			nextMicroblockStart = new Point(columnInfo.maximumX + X_BUFFER, startingPoint.y);
		}

		// Null only when the interaction returned no definitions. The nibs are then placed but
		// left unwired.
		if (columnInfo != null)
			connectInputsToColumn(generalInfo, columnInfo, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);

		return resultingMicroblocks;
	}

	/**
	 * Copies the librarian's microblocks into a plain list so the interaction gets a List it can
	 * filter or ignore.
	 */
	private List<MicroblockDefinition> getDefinitions(AddManyInteraction addManyInteraction)
	{
		List<MicroblockDefinition> allDefinitions = new ArrayList<MicroblockDefinition>();
		for (MicroblockDefinition definition : librarian.getAllMicroblocks())
		{
			allDefinitions.add(definition);
		}
		return addManyInteraction.getDefinitions(allDefinitions);
	}

	/**
	 * Places the binary nib at the snapped start and the analog nib 8 px below the binary nib's
	 * bottom. Example: binary at y 96 with height 24 puts the analog nib at y 128.
	 */
	private GeneralInformation addInputMicroblocks(Point startingPoint, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		AddMicroblockEditor binaryAddMicroblockEditor = (AddMicroblockEditor) binaryInputDefinition.createAddEditor(serviceDirector, false, undoList, thisLogicBlock, thisEditorInfo, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, applicationContext, rnetMenuOrderContainer, controlProgram);
		Microblock binaryInputMicroblock = binaryAddMicroblockEditor.addMicroblockAtLocation(startingPoint);

		AddMicroblockEditor analogAddMicroblockEditor = (AddMicroblockEditor) analogInputDefinition.createAddEditor(serviceDirector, false, undoList, thisLogicBlock, thisEditorInfo, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, applicationContext, rnetMenuOrderContainer, controlProgram);
		Microblock analogInputMicroblock = analogAddMicroblockEditor.addMicroblockAtLocation(new Point(startingPoint.x, binaryInputMicroblock.getBounds().y + binaryInputMicroblock.getBounds().height + 8));

		return new GeneralInformation(binaryInputMicroblock, analogInputMicroblock);
	}

	/**
	 * Fills one column from startingPoint downwards and returns its right edge and the input
	 * receptacles still to be wired. Definitions it consumes are removed from
	 * microblockDefinitions even when adding them fails.
	 */
	private ColumnInformation addMicroblockColumn(GlobalStates globalStates, AddManyInteraction addManyInteraction, List microblockDefinitions, Point startingPoint, int maxHeight, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, boolean makeReferenceNamesUnique, GraphicPropertyService.GraphicInfo graphicInfo, List<Microblock> resultingMicroblocks, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		Point nextMicroblockLocation = startingPoint;
		ColumnInformation columnInfo = new ColumnInformation(nextMicroblockLocation);

		// Height is checked before placing, so the last block in a column can extend past
		// maxHeight. Only the row's top y has to be below maxHeight, except for the first row of a
		// column, which is always tried.
		while (microblockDefinitions.size() > 0 && (nextMicroblockLocation.y < maxHeight || nextMicroblockLocation.equals(startingPoint)))
		{
			// Taken off the list before anything is tried, so a definition whose add fails is not
			// retried in the next column.
			MicroblockDefinition thisMicroblockDefinition = (MicroblockDefinition) microblockDefinitions.remove(0);
			AddMicroblockEditor addMicroblockEditor = (AddMicroblockEditor) thisMicroblockDefinition.createAddEditor(serviceDirector, false, undoList, thisLogicBlock, thisEditorInfo, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, applicationContext, rnetMenuOrderContainer, controlProgram);
			// A definition with no add editor is dropped silently, and the next row stays at the
			// same location.
			if (addMicroblockEditor != null)
			{
				Microblock newMicroblock = null;
				try
				{
					// If this or any later step in the try throws, the block may already be on the
					// logic block. It then still gets labels and advances the row, but it is not
					// wired and not returned.
					newMicroblock = addMicroblockEditor.addMicroblockAtLocation(nextMicroblockLocation);

					AddService addService = serviceDirector.getService(AddService.class);

                    if (makeReferenceNamesUnique)
					    addService.generateUniqueReferenceName(newMicroblock, thisLogicBlock.getLogicList().getMicroblocks());

					// Runs before the interaction callback, so the callback sees the assigned
					// object IDs and can overwrite them.
					generateUniqueObjectInstance(globalStates, newMicroblock, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer);
					
					// allow interaction to do something (like change properties of the microblock)
					addManyInteraction.microblockAdded(newMicroblock);

					// Receptacles are collected after the callback, so the wired receptacles are
					// those the block has once the callback's property changes are applied.
					columnInfo.addMicroblock(newMicroblock);
					resultingMicroblocks.add(newMicroblock); // remember the newly added microblocks
				}
				catch (Exception anotherException)
				{
					anotherException.printStackTrace();
					System.out.println("failed to add microblock " + thisMicroblockDefinition.getDefinitionName());
				}

				// Non-null whenever addMicroblockAtLocation succeeded, even if a later step in the
				// try threw.
				if (newMicroblock != null)
				{
					int xPoint = addText(newMicroblock, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
					// Widens the column to the labels' right edge, which usually lies beyond the
					// block itself.
					columnInfo.moveX(xPoint);

					// The next row is measured from the block's bounds only, not from its labels.
					nextMicroblockLocation = determineNextRowStartingPoint(newMicroblock, startingPoint.x);
				}
			}
		}

		return columnInfo;
	}

	/**
	 * Returns the column's x and the block's bottom plus Y_BUFFER. Example: a block at y 100 with
	 * height 40 gives y 156.
	 */
	private Point determineNextRowStartingPoint(Microblock microblock, int xPoint)
	{
		Rectangle microblockBounds = microblock.getBounds();
		Point nextStartingPoint = new Point(xPoint, microblockBounds.y + microblockBounds.height + Y_BUFFER);
		return nextStartingPoint;
	}

	/**
	 * Writes the translated display name and, below it, the definition name, starting TEXT_BUFFER
	 * right of the block. Returns the larger right edge of the two labels. Example: a block at x
	 * 200 with width 60 puts the labels at x 276.
	 */
	private int addText(Microblock microblock, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		Rectangle microblockBounds = microblock.getBounds();

		int xPoint = microblockBounds.x + microblockBounds.width + TEXT_BUFFER;

		Point displayNamePoint = new Point(xPoint, microblockBounds.y);

		// The language lookup may return null. In that case no display-name figure is added, and
		// only the definition name is written.
		String displayName = thisValueSetIdentifier.getLanguageInfo().getText(microblock.getDefinition().getDisplayNameResourceKey());
		Rectangle rightmostBounds = null;

		if (displayName != null)
		{
			TextFigure displayNameFigure = addText(displayName, displayNamePoint, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
			rightmostBounds = displayNameFigure.getBounds();
		}
		else
		{
			// A 1x1 placeholder at the label point, so the definition name lands 2 px below the
			// block's top and the width math below still works.
			rightmostBounds = new Rectangle(displayNamePoint, new Dimension(1, 1));
		}

		// Placed 1 px below the display name so the two labels stack without touching.
		Point definitionNamePoint = new Point(xPoint, rightmostBounds.y + rightmostBounds.height + 1);
		TextFigure definitionNameFigure = addText(microblock.getDefinitionName(), definitionNamePoint, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
		Rectangle definitionNameBounds = definitionNameFigure.getBounds();

		int max1 = rightmostBounds.x + rightmostBounds.width;
		int max2 = definitionNameBounds.x + definitionNameBounds.width;
		return Math.max(max2, max1);
	}

	/**
	 * Creates one text figure at the given point and sets its text. The figure's bounds are read
	 * by the caller right after this returns.
	 */
	private TextFigure addText(String text, Point startingPoint, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		AddTextEditor addTextEditor = (AddTextEditor) textFigureDefinition.createAddEditor(serviceDirector, false, undoList, thisLogicBlock, thisEditorInfo, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, applicationContext, rnetMenuOrderContainer, controlProgram);
		TextFigure fig = addTextEditor.createText(startingPoint, false);
		fig.setText(text);

		return fig;
	}

	/**
	 * Builds the vertical buses for one column: binary at 16 px and analog at 8 px left of the
	 * column start, each starting at its nib receptacle's y. These offsets must match
	 * getBinaryWireStartingX and getAnalogWireStartingX, or the final horizontal wires would end
	 * off the buses.
	 */
	private void connectMicroblocksInColumn(GeneralInformation generalInfo, ColumnInformation columnInfo, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		Point binaryInputStart = generalInfo.getBinaryInputReceptacleLocation();
		Point binaryStartingPoint = new Point(columnInfo.columnStart.x - 16, binaryInputStart.y);
		connectReceptacles(columnInfo.binary, binaryStartingPoint, Type.BINARY, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);

		Point analogInputStart = generalInfo.getAnalogInputReceptacleLocation();
		Point analogStartingPoint = new Point(columnInfo.columnStart.x - 8, analogInputStart.y);
		connectReceptacles(columnInfo.analog, analogStartingPoint, Type.ANALOG, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
	}

	/**
	 * Draws a horizontal stub from each receptacle to the bus x at the receptacle's own y, then
	 * one vertical wire from the starting point down to the lowest receptacle. Example: bus x 224
	 * from y 60 and receptacles at y 300 and 340 give stubs at those heights and a bus from y 60
	 * to y 340.
	 */
	private void connectReceptacles(List<Receptacle> receptacles, Point startingPoint, Type type, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		Iterator<Receptacle> iterator = receptacles.iterator();
		int maxY = startingPoint.y;
		while (iterator.hasNext())
		{
			Receptacle thisReceptacle = iterator.next();
			Point receptacleLocation = thisReceptacle.getLocation();
			Point junction = new Point(startingPoint.x, receptacleLocation.y);
			addWire(receptacleLocation, junction, type, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
			// maxY only grows from startingPoint.y, so the bus always runs downward from the nib's
			// height.
			maxY = Math.max(receptacleLocation.y, maxY);
		}

		// only make vertical wire if necessary
		if (maxY != startingPoint.y)
		{
			Point endingPoint = new Point(startingPoint.x, maxY);
			addWire(startingPoint, endingPoint, type, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
		}
	}

	/**
	 * Each call creates a separate two-joint wire of the given type through the wire add editor.
	 * It ends the edit once both joints are placed.
	 */
	private void addWire(Point startingPoint, Point endingPoint, Type type, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		AddWireEditor addWireEditor = (AddWireEditor) wireDefinition.createAddEditor(serviceDirector, false, undoList, thisLogicBlock, thisEditorInfo, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, applicationContext, rnetMenuOrderContainer, controlProgram);
		addWireEditor.initializeType(type);
		addWireEditor.addJoint(startingPoint, false);
		addWireEditor.addJoint(endingPoint, false);
		addWireEditor.requestToStopEditing();
	}

	/**
	 * Runs once, after all columns, with the last column only. Each nib's output receptacle gets
	 * one horizontal wire out to that column's bus x, at the same y where every column's bus
	 * begins.
	 */
	private void connectInputsToColumn(GeneralInformation generalInfo, ColumnInformation columnInfo, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		Point binaryInputStart = generalInfo.getBinaryInputReceptacleLocation();
		Point binaryEndingPoint = new Point(columnInfo.getBinaryWireStartingX(), binaryInputStart.y);
		addWire(binaryInputStart, binaryEndingPoint, Type.BINARY, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);

		Point analogInputStart = generalInfo.getAnalogInputReceptacleLocation();
		Point analogEndingPoint = new Point(columnInfo.getAnalogWireStartingX(), analogInputStart.y);
		addWire(analogInputStart, analogEndingPoint, Type.ANALOG, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
	}

	/**
	 * Per-column layout record filled by addMicroblockColumn and read by the wiring methods.
	 */
	private class ColumnInformation
	{
		Point columnStart; // starting point of this column
		/**
		 * Starts at 0 and only grows through moveX, so it ends as the largest right edge of any
		 * block or label in the column.
		 */
		int maximumX = 0; // maximum x (furthest to the right)

		// these are the receptacles that must be connected by a wire to their respective input 0 nib
		List<Receptacle> analog; // analog input receptacles
		List<Receptacle> binary; // binary input receptacles

		public ColumnInformation(Point columnStart)
		{
			this.analog = new ArrayList<Receptacle>();
			this.binary = new ArrayList<Receptacle>();
			this.columnStart = columnStart;
		}

		public void addMicroblock(Microblock microblock)
		{
			// Right edge of the block. Labels are folded in separately through moveX.
			int newX = microblock.getBounds().x + microblock.getBounds().width;
			moveX(newX);
			Iterator iterator = microblock.getInputReceptacles().iterator();
			while (iterator.hasNext())
			{
				Receptacle thisReceptacle = (Receptacle) iterator.next();
				// Any receptacle that is not ANALOG goes to the binary list, so every input
				// receptacle ends up wired to one of the two nibs.
				if (thisReceptacle.getType() == Type.ANALOG)
					this.analog.add(thisReceptacle);
				else
					this.binary.add(thisReceptacle);
			}
		}

		public void moveX(int newX)
		{
			maximumX = Math.max(maximumX, newX);
		}

		/**
		 * Must equal the analog bus x used in connectMicroblocksInColumn: 8 px left of the column
		 * start.
		 */
		public int getAnalogWireStartingX()
		{
			return columnStart.x - 8;
		}

		/**
		 * Must equal the binary bus x used in connectMicroblocksInColumn: 16 px left of the column
		 * start.
		 */
		public int getBinaryWireStartingX()
		{
			return columnStart.x - 16;
		}
	}

	/**
	 * Holds the two input nibs so later steps can reach the points where their wires begin.
	 */
	private class GeneralInformation
	{
		private Microblock binaryMicroblock;
		private Microblock analogMicroblock;

		public GeneralInformation(Microblock binaryMicroblock, Microblock analogMicroblock)
		{
			this.binaryMicroblock = binaryMicroblock;
			this.analogMicroblock = analogMicroblock;
		}

		/**
		 * Example: an analog output receptacle at (100, 60) gives a column start of (132, 68).
		 */
		public Point getStartingPoint()
		{
			Point analogLocation = getAnalogInputReceptacleLocation();

			// force new starting location below analog input
			return new Point(analogLocation.x + 32, analogLocation.y + 8);
		}

		public Point getBinaryInputReceptacleLocation()
		{
			// The nib's first output receptacle is the point that feeds every column's binary bus.
			Receptacle binaryInputReceptacle = binaryMicroblock.getOutputReceptacles().get(0);
			return binaryInputReceptacle.getLocation();
		}

		public Point getAnalogInputReceptacleLocation()
		{
			Receptacle analogInputReceptacle = analogMicroblock.getOutputReceptacles().get(0);
			return analogInputReceptacle.getLocation();
		}
	}

	public static boolean isMultiblockIODefinition(MicroblockDefinition definition)
	{
		return (definition instanceof MultiblockIOPointDefinition);
	}

	/**
	 * True for exactly seven fixed definition names, matched case-sensitively.
	 */
	public static boolean isDebugDefinition(MicroblockDefinition definition)
	{
		String definitionName = definition.getDefinitionName();

		return (definitionName.equals("analog-input-test") || definitionName.equals("analog-output-test") || definitionName.equals("analog-pass-through-test") || definitionName.equals("binary-input-test") || definitionName.equals("binary-output-test") || definitionName.equals("binary-pass-through-test") || definitionName.equals("enthtest"));
	}
	
	public static boolean isMetaMicroblockDefinition(MicroblockDefinition definition)
	{
		return (definition instanceof MetaMicroblockDefinitionInstance);
	}

	/**
	 * Adds one instance of the definition per entry in propList, with unique reference names
	 * forced on. The list of added blocks from addMicroblocks is dropped.
	 */
	public void addMultipleInstancesWithDifferentOptions(MicroblockDefinition definition, List<PropertyInfo> propList, Point startingLocation, int maxHeight, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, AddMultipleInstancesInteraction addMultipleInstancesInteraction, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		AddManyWithUniquePropertiesInteraction addManyWithUniquePropertiesInteraction = new AddManyWithUniquePropertiesInteraction(definition, propList, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, addMultipleInstancesInteraction);
		addMicroblocks(addManyWithUniquePropertiesInteraction, startingLocation, maxHeight, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, true, graphicInfo, rnetMenuOrderContainer, controlProgram);
	}

	/**
	 * Drives addMicroblocks with the same definition repeated once per PropertyInfo, and sets
	 * properties so that instance i has only property i at its on value.
	 */
	private class AddManyWithUniquePropertiesInteraction implements AddManyInteraction
	{
		private List<PropertyInfo> propertyInfoList;
		private UndoList undoList;
		private LogicBlock thisLogicBlock;
		private DisplayedFieldEditorInfo thisEditorInfo;
		private ValueSetIdentifier thisValueSetIdentifier;
		private AddMultipleInstancesInteraction addMultipleInstancesInteraction;
		/**
		 * Advances only when a block is added without error, so a failed add shifts the later
		 * on-properties onto earlier blocks.
		 */
		private int numberOfInstancesAdded = 0; // need to count the number of microblocks added so you know which property should be true for that instance
		private List<MicroblockDefinition> definitionsToAdd;

		private AddManyWithUniquePropertiesInteraction(MicroblockDefinition definition, List<PropertyInfo> propertyInfoList, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, AddMultipleInstancesInteraction addMultipleInstancesInteraction)
		{
			this.propertyInfoList = propertyInfoList;
			this.undoList = undoList;
			this.thisLogicBlock = thisLogicBlock;
			this.thisEditorInfo = thisEditorInfo;
			this.thisValueSetIdentifier = thisValueSetIdentifier;
			this.addMultipleInstancesInteraction = addMultipleInstancesInteraction;
			definitionsToAdd = new ArrayList<MicroblockDefinition>();

			// One entry per property, which caps the instances at propertyInfoList.size(). That
			// keeps numberOfInstancesAdded within the list.
			for (int i = 0; i < propertyInfoList.size(); i++)
			{
				definitionsToAdd.add(definition);
			}
		}

		public List<MicroblockDefinition> getDefinitions(List<MicroblockDefinition> allDefinitions)
		{
			// Ignores the library list entirely and always returns the prepared repeats.
			return definitionsToAdd;
		}

		public void microblockAdded(Microblock microblock)
		{
			// All properties are set to off first, including the one turned on below. The on-value
			// must therefore be set afterwards, or the loop would reset it.
			Iterator<PropertyInfo> iterator = propertyInfoList.iterator();
			while (iterator.hasNext())
			{
				PropertyInfo propertyInfo = iterator.next();
				setProperty(microblock, propertyInfo.path, propertyInfo.offValue, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, addMultipleInstancesInteraction);
			}

			// now set the single property that should be true for this particular microblock
			PropertyInfo propertyInfo = propertyInfoList.get(numberOfInstancesAdded);
			setProperty(microblock, propertyInfo.path, propertyInfo.onValue, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, addMultipleInstancesInteraction);

			numberOfInstancesAdded++;
		}
	}

	public interface AddMultipleInstancesInteraction extends MicroblockDefinitionEditor.ConditionalReceptaclesCompilerPropertiesInteraction
	{
		void reportSetPropertyError(Microblock microblock, Path path, String value, DisplayedFieldError error);
	}

	/**
	 * Builds a fresh displayed-field editor for the block and sets one property through it. A
	 * returned validation error is passed to the interaction. The catch also covers the
	 * reportSetPropertyError call, so an exception thrown by that handler is printed here and the
	 * caller continues.
	 */
	private void setProperty(Microblock microblock, Path path, String valueToSet, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, AddMultipleInstancesInteraction addMultipleInstancesInteraction)
	{
		MicroblockDefinition definition = microblock.getMicroblockDefinition();

		PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) definition.createDisplayedFieldEditor(thisEditorInfo, thisLogicBlock.getLogicList(), microblock, undoList, serviceDirector, thisValueSetIdentifier);

		try
		{
			DisplayedFieldError error = displayedFieldEditor.setPropertyValue(path, valueToSet);
			if (error != null)
				addMultipleInstancesInteraction.reportSetPropertyError(microblock, path, valueToSet, error);
		}
		catch (Exception testException)
		{
			testException.printStackTrace();
		}
	}
	/**
	 * Path of one conditional property plus the two values the batch alternates between.
	 */
	private class PropertyInfo
	{
		Path path;
		String onValue;
		String offValue;

		// offValue is the value to set to each property EXCEPT for one property which is "onValue". that onValue
		// will be applied to only one microblock that uses this PropertyInfo
		private PropertyInfo(Path path, String onValue, String offValue)
		{
			this.path = path;
			this.onValue = onValue;
			this.offValue = offValue;
		}
	}

	/**
	 * Opens a definition editor that does nothing when asked to become current, and collects the
	 * compiled properties that control conditional receptacles. Returns false, adding nothing,
	 * when there are none. Otherwise it adds one instance per property and returns true.
	 */
	public boolean addMultipleInstancesForOptionalIONibs(MicroblockDefinition definition, Point startingLocation, int maxHeight, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, AddMultipleInstancesInteraction addMultipleInstancesInteraction, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		MicroblockDefinitionEditorService.ValidationOptions validationOptions = new MicroblockDefinitionEditorService.ValidationOptions();
		MicroblockDefinitionEditorService.EditDefinitionInteraction noOpInteraction = new MicroblockDefinitionEditorService.EditDefinitionInteraction()
		{
			public void makeEditorCurrent(MicroblockDefinitionEditor microblockDefinitionEditor) {}
		};
		MicroblockDefinitionEditor editor = MicroblockDefinitionEditorService.editDefinition(noOpInteraction, definition, librarian, false, validationOptions, null, new ArrayList<>(), thisValueSetIdentifier);

		List<MicroblockDefinitionEditor.ConditionalReceptacleCompiledPropertyInfo> conditionalProperties = editor.gatherConditionalReceptacleCompiledPropertyInfo(addMultipleInstancesInteraction);

		if (conditionalProperties.isEmpty())
			return false;

		List<PropertyInfo> addInfo = new ArrayList<PropertyInfo>(); // this is used by the add interaction
		// Runs before any block is placed, so an unknown on-value aborts the whole call with
		// nothing added.
		convertPropertiesToPropertyInfo(editor, conditionalProperties, addInfo);

		addMultipleInstancesWithDifferentOptions(definition, addInfo, startingLocation, maxHeight, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, thisResourceDirector, graphicInfo, addMultipleInstancesInteraction, rnetMenuOrderContainer, controlProgram);

		return true;
	}
	
	/**
	 * Appends to result in propList order, which fixes which instance gets which property on.
	 */
	private void convertPropertiesToPropertyInfo(MicroblockDefinitionEditor editor, List<MicroblockDefinitionEditor.ConditionalReceptacleCompiledPropertyInfo> propList, List<PropertyInfo> result)
	{
		Iterator<MicroblockDefinitionEditor.ConditionalReceptacleCompiledPropertyInfo> iterator = propList.iterator();
		while (iterator.hasNext())
		{
			MicroblockDefinitionEditor.ConditionalReceptacleCompiledPropertyInfo propertyInfo = iterator.next();

			String onValue = propertyInfo.getReceptacleInformation().getConditionalValue();
			String offValue = getOppositeValueForConditionalReceptacle(onValue);

			result.add(new PropertyInfo(propertyInfo.getCompiledValuePropertyPath(), onValue, offValue));
		}
	}

	/**
	 * Maps "1" to "0" and "0" to "1", and any case of true or false to its lowercase opposite.
	 * Example: "TRUE" gives "false". Any other value throws a RuntimeException.
	 */
	private String getOppositeValueForConditionalReceptacle(String value)
	{
		if (value.equals("1"))
			return "0";
		else if (value.equals("0"))
			return "1";
		else if (value.equalsIgnoreCase("true"))
			return "false";
		else if (value.equalsIgnoreCase("false"))
			return "true";
		else
			throw new RuntimeException("Unknown 'on' value: "+value);
	}

	/**
	 * Batch-wide counter shared by every block and every object-ID property in one addMicroblocks
	 * call.
	 */
	private class GlobalStates
	{
		private int nextAvailableObjectID = 1;

		public String getNextAvailableObjectID()
		{
			// Post-increment: the first call returns "1", the next "2", and so on.
			int nextID = nextAvailableObjectID;
			nextAvailableObjectID++;
			return Integer.toString(nextID);
		}
	}

	/**
	 * Gives each object-ID property whose is-value-user-preset sub-property reads exactly "true"
	 * the next batch number. A block with two such properties uses two numbers. Example: the first
	 * block takes "1", and a second block with two presets takes "2" and "3".
	 */
	private void generateUniqueObjectInstance(GlobalStates globalStates, Microblock microblock, UndoList undoList, LogicBlock thisLogicBlock, DisplayedFieldEditorInfo thisEditorInfo, ValueSetIdentifier thisValueSetIdentifier, ResourceDirector thisResourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer)
	{
		List<PathWithDisplayName> objectIDs = microblock.getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.OBJECT_ID);

		for (PathWithDisplayName objectID : objectIDs)
		{
			// Builds the path of the is-value-user-preset flag under this object-ID property.
			Path pathToPreset = new PathInstance(objectID.getPath(), "is-value-user-preset");
			String isPreset = microblock.getPropertyValue(pathToPreset, thisValueSetIdentifier);

			// Written as "true".equals so that a null flag counts as not preset.
			if ("true".equals(isPreset))
			{
				String objectInstance = globalStates.getNextAvailableObjectID();
				// The handler turns a reported error or message into a RuntimeException naming the
				// block, path and value.
				setProperty(microblock, objectID, objectInstance, undoList, thisLogicBlock, thisEditorInfo, thisValueSetIdentifier, new AddMultipleInstancesInteraction()
				{
					public void reportSetPropertyError(Microblock microblock, Path path, String value, DisplayedFieldError error)
					{
						throw new RuntimeException("For microblock '"+microblock.getDefinitionName()+"', failed to set property. Error: " + error.getMessage(thisValueSetIdentifier.getLanguageInfo())+"\nPath: "+path+"\nvalue: "+value);
					}

					public void reportMessage(String message)
					{
						throw new RuntimeException("Unexpected error: "+message);
					}
				});
			}
		}
	}
}

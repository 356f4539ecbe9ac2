package com.callazo.logicbuilder.foundation.simulator;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.gcp.simulator.SimulatedControlProgram;
import com.callazo.green.gcp.simulator.SimulationValue;
import com.callazo.green.gcp.simulator.Simulator;
import com.callazo.green.gcp.simulator.SimulatorImpl;
import com.callazo.green.gcp.simulator.SimulatorListener;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Controls the Simulation through a "Simulator"
 */
public class SimulationEditor implements SimulatorListener, DisplayedFieldEditor.PropertyChangeListener, DesignTimeEnabled {
	/**
	 * Window where the application is being drawn
	 */
	private EditorInteraction interaction;
	private SerializeErrorInteraction errorInteraction;
	/**
	 * Core interface to the simulator
	 */
	private Simulator simulator;

	private SimulatedControlProgram simulatedControlProgram;

	private SimulationSelectionLord simulationSelection;

	private FileSerializationService fileSerializationService;
	/**
	 * Compiled control program handed to the simulator
	 */
	private File temporaryFile;
	/**
	 * The control program being simulated
	 */
	private ControlProgram controlProgram;
	private LogicBlock currentLogicBlock;
	private LanguageInfo applicationLanguageInfo;

	private SimulationPainter simulationPainter;

	// Last undo entry before the first simulation property change
	private Memento bookMarkMemento;

	private boolean wasModified;

	private ReferenceNameMangler referenceNameMangler;

	private ValueSetIdentifier currentValueSetIdentifier;

	private UndoService undoService;

	private SimulationInteraction simulationInteraction;

	// TODO: Allow multiple simulations of same program. These cannot be static
	private static String TEMP_PREFIX = "simulation_";

	private static String TEMP_SUFFIX = ".equipment";

	private static final String PATTERN = "#.##";

	/**
	 * This formatter is shared by every editor and used from the paint path. DecimalFormat keeps
	 * state, so it should only be used from one thread.
	 */
	private static NumberFormat formatter = new DecimalFormat(PATTERN);

	private ControlProgramPropertyValidation controlProgramPropertyValidation;
	private List<SimulationDisplayValue> simulationDisplayValues;

	private boolean simulatorStarted = false;
	private Map<SimvalueKey, SimulationValue> simulationValues;

	private SimulationEvaluator evaluator;

	private SelectionService selectionService;

	private LanguageLocaleCorrelator languageLocaleCorrelator;


	/**
	 * @return the evaluator
	 */
	public SimulationEvaluator getEvaluator() {
		return evaluator;
	}

	/**
	 * @return the currentValueSetIdentifier
	 */
	public ValueSetIdentifier getValueSetIdentifier() {
		return currentValueSetIdentifier;
	}

	public SimulationEditor(FileSerializationService fileSerializationService, UndoService undoService,
			SelectionService selectionService,
			SimulationPainter simulationPainter, EditorInteraction interaction,
			SerializeErrorInteraction errorInteraction, SimulationInteraction simulationInteraction,
			LanguageLocaleCorrelator languageLocaleCorrelator,
			ControlProgramPropertyValidation controlProgramPropertyValidation) {
		this.selectionService = selectionService;
		this.languageLocaleCorrelator = languageLocaleCorrelator;
		this.fileSerializationService = fileSerializationService;
		this.undoService = undoService;
		this.controlProgramPropertyValidation = controlProgramPropertyValidation;
		this.simulationSelection = new SimulationSelectionLord();
		this.simulationPainter = simulationPainter;
		this.interaction = interaction;
		this.errorInteraction = errorInteraction;
		this.simulationInteraction = simulationInteraction;
		simulator = new SimulatorImpl();
		simulator.addSimulatorListener(this);

		evaluator = new SimulationEvaluator();
		simulationDisplayValues = new ArrayList<SimulationDisplayValue>();
		simulationValues = new HashMap<SimvalueKey, SimulationValue>();
	}

	public Simulator getSimulator() {
		return simulator;
	}

	// **** Basic App setup stuff ****
	public boolean initialize(ControlProgram controlProgram, LanguageInfo appliationLanguageInfo,
			ValueSetIdentifier valueSetIdentifier) {

		this.controlProgram = controlProgram;
		this.currentValueSetIdentifier = valueSetIdentifier;
		applicationLanguageInfo = appliationLanguageInfo;
		simulationDisplayValues.clear();
		simulationSelection.clear();
		bookMarkMemento = null;
		wasModified = controlProgram.isModified();
		currentLogicBlock = controlProgram.getLogicBlock();

		CompileSerializeOutInteraction compileSerializeOutInteraction = new CompileSerializeOutInteraction();
		try {
			// TODO: Do with in memory stream?
			temporaryFile = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);

			// The compiled file is also deleted in endSimulation. This call only covers editors
			// that are never ended.
			temporaryFile.deleteOnExit();

			CompiledSerializer compiledSerializer = fileSerializationService
					.getSerializerForClass(CompiledSerializer.class);
			boolean didSave = compiledSerializer.serializeOutToSpecificFile(LogicBuilderVersion.CURRENT_COMPILE_VERSION,
					temporaryFile, controlProgram, compileSerializeOutInteraction, languageLocaleCorrelator);
			// Compile errors are checked before the save result, so a program with errors gets the
			// localized message rather than the internal one.
			if (compileSerializeOutInteraction.errorsThatPreventedCompiling != null) {
				errorInteraction.reportSerializationError(new ErrorHolder(errorInteraction.getLanguageInfo()
						.getText("cannot_simulate_with_errors"), ErrorLevel.FATAL));
				return false;
			}

			if (didSave == false) {
				errorInteraction.reportSerializationError(new ErrorHolder("Internal error. Failed to save file for simulator",
						ErrorLevel.FATAL));
				return false;
			}

			// The reference name mangler must already be set here, and it is set by the serializer
			// through the interaction during the save above. Every later name lookup depends on
			// that.
			simulatedControlProgram = simulator.createControlProgram(temporaryFile.getPath());
			// Establish the list of what we will paint on screen as wire values. Get Values Start undisplayed!
			createWireValuesForAllMicroblocks();
			// Initialize All Properties of all microblocks
			initializeValues();
			// Set up simulation Defaults (AKA load up options)
			setInitialUserSettings();

			// Set up initial painting
			simulationPainter.updateValues(currentLogicBlock, this, simulationSelection, simulationDisplayValues);

			return true;

		} catch (Exception e) {
			// TODO: Source here
			errorInteraction.reportSerializationError(new ErrorHolder(errorInteraction.getLanguageInfo()
					.getText("Simulation_failed"), e.getMessage(), e, ErrorLevel.FATAL));

			// Guarantee that we put the lid on the
			// Foundation should we initiate this or can we just catch this and let this code eat the update
			errorInteraction.notifySerializationComplete(controlProgram);
			return false;
		}
	}

	// **** Initialization Methods ****
	// ************* LOGIC TO SET ALL DEFINATIONS TO THEIR INITIAL VALUES
	private void initializeValues() {
		// The heritage stack tracks which multiblocks enclose the current block, so that errors
		// can point at the right nested location.
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		initializeLogicBlock(controlProgram.getLogicBlock(), heritage);
	}

	private void initializeLogicBlock(LogicBlock logicBlock, MultiblockHeritageStack heritage) {
		for (Microblock microblock : logicBlock.getLogicList().getMicroblocks()) {
			initializeMicroblock(microblock, heritage);
			if (microblock.isMultiblock()) {
				Multiblock multiblock = (Multiblock) microblock;
				// The step into and out of the multiblock must stay paired around the recursive
				// call, or later error sources would be attributed to the wrong parent.
				heritage.stepIntoMultiblock(multiblock);
				initializeLogicBlock(multiblock.getLogicBlock(), heritage);
				heritage.stepOutOfMultiblock();
			}
		}
	}

	private void initializeMicroblock(Microblock microblock, MultiblockHeritageStack heritage) {
		// Set up initial values of all properties of all microblocks
		MicroblockDefinitionInstance definition = (MicroblockDefinitionInstance) microblock.getDefinition();

		// Get the list of properties that can be translated into GQL
		boolean errorsExist = false;
		List<GQLProperty> simValues = definition.getPathTranslationProperties();
		for (GQLProperty simValue : simValues) {
			// Find the current value in the controlProgram for this property
			String value = microblock.getPropertyValue(simValue.getPath(), currentValueSetIdentifier);
			try {
				// Get the name of the underlying microblock
				String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
				// Tell GQL to update the corresponding property
				simulatedControlProgram.evalAndSet(referenceName, simValue.getGqlExpression(), value);
			} catch (Exception e) {
				String messageFormat = errorInteraction.getLanguageInfo().getText(
						"error_setting_microblock_0_value_1");
				String errorMessage = MessageFormat.format(messageFormat, simValue.getGqlExpression(),
						microblock.getReferenceName());
				ErrorHolder errorHolder = new ErrorHolder(errorMessage, null, e, ErrorLevel.FATAL);
				errorHolder.addSource(microblock, heritage);
				errorInteraction.reportSerializationError(errorHolder);
				// A failing property does not stop the loop. The remaining properties of the block
				// are still sent, and completion is signalled once per block that had any failure.
				errorsExist = true;
			}

		}

		if (errorsExist) {
			// Guarantee that we put the lid on the
			errorInteraction.notifySerializationComplete(controlProgram);
		}
	}

	// **** Methods that update the painting routine ****
	// Set up connection points so I can display values
	/**
	 * Traverse the logic setting up a list of receptacles and the points in the window we need to draw them at
	 */
	private void createWireValuesForAllMicroblocks() {
		List<Microblock> microblocks = currentLogicBlock.getLogicList().getMicroblocks();
		// Only the outputs of the current logic block are listed, so this is rebuilt each time the
		// user steps into or out of a multiblock.
		simulationDisplayValues.clear();
		for (Object nextMicroblock : microblocks) {
			Microblock microblock = (Microblock) nextMicroblock;
			createWireValuesForSingleMicroblock(microblock);
		}
	}

	/**
	 * Traverse this microblock and set up its receptacles
	 * 
	 * @param microblock
	 */
	private void createWireValuesForSingleMicroblock(Microblock microblock) {
		String microblockReferenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
		List<Receptacle> outputs = microblock.getOutputReceptacles();

		// Tell the painter that I have the outputs of every microblock to draw.
		for (Iterator<Receptacle> iterator = outputs.iterator(); iterator.hasNext();) {
			Receptacle receptacle = iterator.next();

			// Create the simulation value that will get the value at this microblock
			SimulationValue simulationValue = createSimulationValue(receptacle, microblockReferenceName);

			// The label is drawn 3 units right of and 1 unit above the receptacle, for example a
			// receptacle at (100, 40) gets its value drawn at (103, 39).
			Point point = new Point(receptacle.getLocation().x + 3, //
					(receptacle.getLocation().y - 1));
			SimulationDisplayValue simulationDisplayValue = new SimulationDisplayValue(receptacle, simulationValue, point,
					receptacle.getType() == Type.BINARY);
			simulationDisplayValues.add(simulationDisplayValue);
		}
	}

	// **** Methods used to interface with the painter ****

	/**
	 * @param microblock
	 * @param outputIndex
	 *            The output index (base zero)
	 * @return
	 */
	public SimulationValue createSimulationValue(Microblock microblock, int outputIndex) {
		String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
		// The false argument asks for an output receptacle; the index is zero-based here.
		Receptacle receptacle = microblock.getReceptacleAtIndex(false, outputIndex);
		return createSimulationValue(receptacle, referenceName);
	}

	/**
	 * Capture the simulation value for this receptacle. Establish an answer for the case that the receptacle is out of date!
	 * 
	 * @param receptacle
	 * @param microblockReferenceName
	 * @return
	 */
	private SimulationValue createSimulationValue(Receptacle receptacle, String microblockReferenceName) {
		// Multi block handling! If this receptacle occurs inside a multiblock, find the real output
		if ((receptacle.getMicroblock().getClass() == MultiblockInstance.class)
				|| (receptacle.getMicroblock().getClass() == MultiblockIOPoint.class)) {
			// Step through connected receptacles until a non-multiblock source is reached
			while ((receptacle.getMicroblock().getClass() == MultiblockInstance.class)
					|| (receptacle.getMicroblock().getClass() == MultiblockIOPoint.class)) {
				receptacle = LinkService.findNonMultiblockReceptacleSourceOfLink(receptacle).get(0);
			}

			// Reestablish the name of the correct microblock. Ultimately this will return the microblock that lives at the end of the
			// chain
			microblockReferenceName = referenceNameMangler.getReferenceNameForMicroblock(receptacle.getMicroblock());
		}
		boolean isDigital = receptacle.getType() == Type.BINARY;
		// The index is looked up on the block that owns the final receptacle, not on the block the
		// caller started from.
		int index = receptacle.getMicroblock().getOutputReceptacles().indexOf(receptacle);

		return createSimulationValueInternal(microblockReferenceName, index, isDigital);
	}

	// ****** Start Classes to adjust simulation values to be more UI friendly
	/**
	 * Some simulation values are not ready and hence no answer can be computed
	 */
	private class UnknownSimulationValue implements SimulationValue {
		public Object getValue() {
			return "???";
		}
	}

	/**
	 * Binary values are directed to this adapter to display either the words "On" or "Off"
	 */
	private class DitigalSimulationValueWrapper implements SimulationValue {
		private SimulationValue sourceSimulationValue;

		public DitigalSimulationValueWrapper(SimulationValue sourceSimulationValue) {
			this.sourceSimulationValue = sourceSimulationValue;
		}

		public Object getValue() {
			// TODO: This should be Localized
			return (("1.0".equals(sourceSimulationValue.getValue().toString()) || ("true")
					.equalsIgnoreCase(sourceSimulationValue.getValue().toString())) ? "On" : "Off");
		}
	}

	/**
	 * Analog Values are routed here to have precision of two digits after decimal point
	 */
	private class AnalogSimulationValueWrapper implements SimulationValue {
		private SimulationValue sourceSimulationValue;

		public AnalogSimulationValueWrapper(SimulationValue sourceSimulationValue) {
			this.sourceSimulationValue = sourceSimulationValue;
		}

		public Object getValue() {
			// The raw value is parsed as a float and shown with at most two decimals, for example
			// 3.14159 becomes "3.14" and 2.0 becomes "2". A value that does not parse throws from
			// here while painting.
			return formatter.format(Float.valueOf(sourceSimulationValue.getValue().toString()));
		}
	}

	// *** End Adjust simulation Values
	public interface SimulationInteraction {
		void reportError(String message);

		void simulationStopped();
	}

	/**
	 * Creates (or reuses the cached) simulation value for a wire; answers as unknown when it cannot be created
	 * 
	 * @param referenceName
	 * @param outputIndex
	 *            The output index (base zero)
	 * @param digital
	 * @return
	 */
	public SimulationValue createSimulationValueInternal(String referenceName, int outputIndex, boolean digital) {
		SimulationValue simValue = null;
		// The painter and callers pass zero-based output indexes, but the simulator and the cache
		// keys are one-based, so output 0 of a block is stored under index 1. getValue applies the
		// same +1 and must stay in step with this.
		outputIndex++;
		SimvalueKey key = new SimvalueKey(referenceName, outputIndex);
		// A cached entry is returned as is, so a wire first seen while the program could not
		// answer keeps showing "???" for the rest of this editor's life.
		simValue = simulationValues.get(key);

		try {
			if (simValue == null) {
				// No value. Lets ask the system and update our cache
				simValue = simulatedControlProgram.createWireSimulationValue(referenceName, outputIndex);
				if (digital) {
					simValue = new DitigalSimulationValueWrapper(simValue);
				} else {
					simValue = new AnalogSimulationValueWrapper(simValue);
				}
				simulationValues.put(key, simValue);
			}
		} catch (Exception e) {
			// TODO: Collect these things internally to know how many unknowns exist
			simValue = new UnknownSimulationValue();
			simulationValues.put(key, simValue);
		}
		return simValue;
	}

	/**
	 * For use in the simulation dialog
	 * 
	 * @return
	 */
	public LogicBlock getCurrentLogicBlock() {
		return currentLogicBlock;
	}

	/**
	 * A single selected microblock. TODO: Group
	 * 
	 * @return
	 */
	public Microblock getSelectedMicroblock() {
		Selectable object = simulationSelection.getFocusedObject();
		if (object instanceof Microblock) {
			return (Microblock) object;
		}
		return null;
	}

	public void makeSelection(Point point, boolean isRightButton) {
		// Constructing SelectionEditor is relatively efficient
		SelectionEditor selectionEditor = selectionService.createSelectionEditor(interaction, currentLogicBlock.getLogicList(),
				simulationSelection);

		// Select just one item
		selectionEditor.startSelection(point, false, false);
		selectionEditor.endSelection(point, false);
		simulationSelection.notifyListeners(isRightButton);
	}

	public void addSelectionListener(SimulationSelectionListener listener) {
		simulationSelection.addSelectionListener(listener);
	}

	public void removeSelectionListener(SimulationSelectionListener listener) {
		simulationSelection.removeSelectionListener(listener);
	}

	// ****************************** Value setting API for interfacing with the Properties ******************************
	private DisplayedFieldEditor currentDisplayedFieldEditor;

	public DisplayedFieldEditor createDisplayedFieldEditor(Microblock microblock, LogicList sourceLogicList,
			ControlProgram controlProgram, EditorInteraction interaction, ServiceDirector serviceDirector,
			ValueSetIdentifier valueSetIdentifier) {
		// Only one property editor is listened to at a time. The previous one is detached first so
		// its changes no longer reach the simulator.
		if (currentDisplayedFieldEditor != null)
			currentDisplayedFieldEditor.removePropertyChangeListener(this);

		// With a null microblock the previous editor is still returned and listened to again.
		if (microblock != null) {
			Definition definition = microblock.getDefinition();

			DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(interaction, controlProgram,
					new LockedFromUser() {
						// Properties stay editable while simulating because these edits are what
						// drive the simulator.
						public boolean isLockedFromUser() {
							return false;
						}
					}, this, controlProgramPropertyValidation);

			currentDisplayedFieldEditor = definition.createDisplayedFieldEditor(displayedFieldEditorInfo, sourceLogicList,
					microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);

		}

		if (currentDisplayedFieldEditor != null) {
			currentDisplayedFieldEditor.addPropertyChangeListener(this);
		}

		return currentDisplayedFieldEditor;
	}

	// ************ Multiblock Navigation Support ************
	public void setCurrentLogicBlock(LogicBlock logicBlock) {
		currentLogicBlock = logicBlock;
		createWireValuesForAllMicroblocks();

		simulationSelection.clear();
		simulationPainter.updateValues(currentLogicBlock, this, simulationSelection, simulationDisplayValues);
		interaction.needsRepainting(null);
	}

	// ************ Properties Hooking ************
	public void propertyChanged(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String value) {
		if ((editedObject instanceof Microblock) == false)
			return;

		// The undo position is marked before the first simulated edit only, so
		// blowAwaySimulationChanges can roll back every edit made during this session.
		if (bookMarkMemento == null)
			createBookmarkMemento();

		Microblock microblock = (Microblock) editedObject;
		updateValue(microblock, path, valueSetIdentifier, value);
	}

	public void updateValue(Microblock microblock, Path path, ValueSetIdentifier valueSetIdentifier, String value) {
		// Get the property then push the value across the wire
		GQLProperty gqlProperty = microblock.getGQLProperty(path, true);
		try {
			MicroblockDefinitionInstance definition = (MicroblockDefinitionInstance) microblock.getDefinition();
			// Custom and multiblock definitions are matched by name and are never pushed to the
			// simulator; the same test also stops the evaluator from reading them.
			if (isIgnored(definition))
				return;
			// The edited text goes through the same compile step the compiler uses, so the
			// simulator gets the compiled form rather than the text typed by the user.
			String compiledValue = getCompiledPropertyValue(microblock, gqlProperty, valueSetIdentifier, value);
			String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
			simulatedControlProgram.evalAndSet(referenceName, gqlProperty.getGqlExpression(), compiledValue);
		} catch (Exception e) {
			String referenceName = null;
			if (microblock != null) {
				referenceName = microblock.getReferenceName();
			}
			String messageFormat = errorInteraction.getLanguageInfo().getText(
					"error_setting_microblock_0_value_1");
			String errorMessage = MessageFormat.format(messageFormat, gqlProperty.getGqlExpression(), referenceName);
			ErrorHolder errorHolder = new ErrorHolder(errorMessage, e, ErrorLevel.FATAL);
			errorHolder.addSource(microblock, ErrorHolder.getMultiblockHeritageStack(microblock, controlProgram));
			errorInteraction.reportSerializationError(errorHolder);

			// Guarantee that we put the lid on the
			errorInteraction.notifySerializationComplete(controlProgram);
		}
	}

	private boolean isIgnored(MicroblockDefinitionInstance definition) {
		// The match is a plain substring check and is case sensitive.
		return definition.getDefinitionName().indexOf("custom") != -1 || definition.getDefinitionName().indexOf("multiblock") != -1;
	}

	private void createBookmarkMemento() {
		// Scan to bottom
		UndoLord undoLord = controlProgram.getUndoLord();

		// The loop leaves the last entry the iterator yields as the bookmark. When the undo list
		// is empty the bookmark stays null and a later edit will try again.
		for (Iterator<Memento> iterator = undoLord.undoIterator(); iterator.hasNext();) {
			bookMarkMemento = iterator.next();
		}
	}

	private String getCompiledPropertyValue(Microblock microblock, GQLProperty gqlProperty,
			ValueSetIdentifier valueSetIdentifier, String value) {
		String compiledValue = value;

		List<CompiledProperty> compiledProperties = microblock.getMicroblockDefinition().getCompiledProperties();

		for (CompiledProperty compiledProperty : compiledProperties) {
			if (gqlProperty.getPath().equals(compiledProperty.getPath())) {
				// Only properties whose condition holds for this value set are converted;
				// otherwise the value is passed through unchanged. If several compiled properties
				// share the path, the last matching one wins.
				if (compiledProperty.getCompileConditional().shouldBeCompiled(microblock, valueSetIdentifier))
					compiledValue = compiledProperty.getCompilerOperation().process(microblock, compiledProperty, value,
							valueSetIdentifier, null);
			}
		}

		return compiledValue;
	}

	// ************************************************************
	// ********************** SimulatorListener Methods *********************
	// *** This is the heartbeat of the central loop!
	public void stepComplete() {
		// TODO: If we were led to believe that the control program would update every parameter, we could track whether the interval
		// got passed and simply not repaint
		interaction.needsRepainting(null);// Update every display value
	}

	public void reportException(Exception e) {
		// TODO: Internationalize. Use a ErrorHolder for reporting
		e.printStackTrace();
		simulationInteraction.reportError("An internal error has occurred. This control program cannot be simulated.");
		stop();
	}

	public void blowAwaySimulationChanges(EditorInteraction interaction) {
		// The undo runs back to the bookmark, and the modified flag is cleared only when the
		// program was unmodified before simulating, so edits made beforehand still count.
		undoService.undoTo(controlProgram.getUndoLord(), bookMarkMemento, controlProgram, interaction);
		if (wasModified == false)
			controlProgram.clearModified();
	}

	public boolean propertiesChanged() {
		// True once any simulated property edit has been made in this session.
		return bookMarkMemento != null;
	}

	public void addSimulatorListener(SimulatorListener simulatorListener) {
		simulator.addSimulatorListener(simulatorListener);
	}

	public void removeSimulatorListener(SimulatorListener simulatorListener) {
		simulator.removeSimulatorListener(simulatorListener);

	}

	public void stop() {
		// The flag keeps stop from being run twice, so listeners hear simulationStopped only once
		// per run.
		if (simulatorStarted) {
			simulator.stop();
			simulationInteraction.simulationStopped();
			simulatorStarted = false;
		}
	}

	public void step() {
		try {
			simulator.step();
		} catch (Throwable e) {
			e.printStackTrace();
			simulationInteraction.reportError(errorInteraction.getLanguageInfo().getText(
					"internal-simulation-error"));
		}
	}

	public void setSimulationSettings(SimulationService.SimulationSettings simulationSettings) {
		// The running state is remembered before stop clears it, so the simulator is restarted
		// only if it was running when the settings changed.
		boolean restartSimulator = simulatorStarted;
		stop(); // Tell the simulator scheduler to quiesce before it's messed with

		simulator.setRealTimeStepInterval(simulationSettings.getStepEveryMilliseconds());
		simulator.setSimulatedTimeStepInterval(simulationSettings.getOneStepEqualsMilliseconds());
		simulator.setSimulatedDateTime(simulationSettings.getSimulationDateTime());
		simulator.setCommunicationsOk(simulationSettings.areCommunicationsOk());

		// Store for beginning of simulator session next time
		controlProgram.setLastSimulationSettings(simulationSettings);

		if (restartSimulator) {
			start(); // Restart the simulator with our new settings.
		}
	}

	private void setInitialUserSettings() {
		if (controlProgram.getLastSimulationSettings() == null) {
			return;
		}
		setSimulationSettings(controlProgram.getLastSimulationSettings());
	}

	public Calendar getSimulatedDateTime() {
		return simulator.getSimulatedDateTime();
	}

	public String getFormattedDateTime() {
		Calendar calendar = getSimulatedDateTime();
		StringBuffer timeDate = new StringBuffer();
		timeDate.append("Time: ");

		DateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yy  hh:mm:ss a");
		timeDate.append(dateTimeFormat.format(calendar.getTime()));
		return timeDate.toString();
	}

	public int getSimulatedTimeStepInterval() {
		return simulator.getSimulatedTimeStepInterval();
	}

	public int getRealTimeStepInterval() {
		return simulator.getRealTimeStepInterval();
	}

	public boolean areCommunicationsOk() {
		return simulator.areCommunicationsOk();
	}

	public void start() {
		try {
			simulator.start();
			// The flag is set only after start returns, so a failed start leaves the editor
			// stopped.
			simulatorStarted = true;
		} catch (Throwable e) {
			errorInteraction.reportSerializationError(new ErrorHolder(errorInteraction.getLanguageInfo().getText(
					"internal-simulation-error"), e, ErrorLevel.FATAL));
			// Guarantee that we put the lid on the
			// Foundation should we initiate this or can we just catch this and let this code eat the update
			errorInteraction.notifySerializationComplete(controlProgram);
		}
	}

	public void endSimulation() {
		// The listener is removed before stopping, so stopping does not feed more steps back into
		// this editor.
		simulator.removeSimulatorListener(this);
		if (currentDisplayedFieldEditor != null)
			currentDisplayedFieldEditor.removePropertyChangeListener(this);

		stop();
		if (temporaryFile != null) {
			temporaryFile.delete();
		}
	}

	// ************************************************************
	// ********************** Paintable Method *********************
	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion) {
		simulationPainter.paint(graphics, zoomFactor, dirtyRegion, currentValueSetIdentifier);
	}

	//
	// ******** Support classes *********
	//
	private class CompileSerializeOutInteraction implements CompiledSerializer.CompiledFileSerializerInteraction {

		// Errors reported by the compiler that prevented compiling
		private ErrorList errorsThatPreventedCompiling;

		public CompileSerializeOutInteraction() {
			super();
		}

		public boolean hasFatalErrors() {
			if (errorsThatPreventedCompiling == null)
				return false;// No report exists. Nothing for me!
			return errorsThatPreventedCompiling.hasFatalErrors();
		}

		// Tell the compiler the value set
		public ValueSetIdentifier getDefaultValueSetIdentifier() {
			return currentValueSetIdentifier;
		}

		// Tell the compiler the single value set is relevant
		public List<ValueSetIdentifier> getValueSetIdentifiersToCompile() {
			List<ValueSetIdentifier> valueSetIdentifiers = new ArrayList<ValueSetIdentifier>();
			valueSetIdentifiers.add(currentValueSetIdentifier);
			return valueSetIdentifiers;
		}

		public LanguageInfo getLanguageInfo(Locale locale) {
			return languageLocaleCorrelator.getLanguageInfo(locale);
		}

		public void informUserCannotSaveToAlreadyOpenFile(File file) {
			// Throwing here aborts the compile, and the catch in initialize reports it as a failed
			// simulation.
			throw new RuntimeException("File " + file.getAbsolutePath() + " already open");
		}

		// We don't care to be notified
		public void notifyActualSaveFile(File file) {
		}

		public void notifySerializationCompleteAndSuccessful(File file) {
		}

		public void notifySerializationStarted(String informationAboutSerialization) {
		}

		public LanguageInfo getLanguageInfo() {
			return applicationLanguageInfo;
		}

		// No error holders are supplied; all reported errors, including warnings, are ignored
		public ErrorHolder getErrorHolder(String errorId) {
			// Returning no holders makes the compiler ignore every reported error, including
			// warnings.
			return null;
		}

		public void notifySerializationComplete(ControlProgram controlProgram) {
			// Do nothing. We are our own owner
		}

		public void reportSerializationError(ErrorHolder errorHolder) {
			System.out.println("Serialization Error: " + errorHolder.toString());
		}

		public void cannotCompileErrorsExist(ErrorList errors) {
			// Setting this makes initialize refuse to simulate, whatever the save call returned.
			this.errorsThatPreventedCompiling = errors;
		}

		public boolean overrideCompileErrors(EquipmentClassification equipmentClassification) {
			return false;// do not override
		}

		public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler) {
			// The compiler hands over its name mangler here; every lookup of a block's simulator
			// name relies on it.
			SimulationEditor.this.referenceNameMangler = referenceNameMangler;

		}

		public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator) {
		}

		public boolean saveSource() {
			return false;
		}

		public void compiledSuccessfully(File file) {
		}

		public void warnUserFileNameIsIllegal(String fileName, String reason) {
			reportSerializationError(new ErrorHolder("Internal Error", reason, ErrorLevel.FATAL));
		}
	}

	/**
	 * Keys for the cache of simulation answers..
	 */
	private class SimvalueKey {
		private String referenceName;
		private int outputIndex;

		SimvalueKey(String referenceName, int outputIndex) {
			this.referenceName = referenceName;
			this.outputIndex = outputIndex;
		}

		public String toString() {
			// The joined form is what equality and hashing rely on. For example, name "ab" with
			// index 12 and name "ab_1" with index 2 both give "ab_1_2"... not quite, they give
			// "ab_12" and "ab_1_2", so names ending in an underscore and digits still stay
			// distinct only by the position of the separator.
			return referenceName + "_" + outputIndex;
		}

		public int hashCode() {
			return toString().hashCode();
		}

		public boolean equals(Object obj) {
			// Keys compare without regard to case, so reference names differing only in case share
			// one cache entry. hashCode uses the same joined string, which keeps equal keys in the
			// same bucket for names that only differ in case in ways the default hashing also
			// ignores.
			return ((obj != null) && (obj instanceof SimvalueKey) && (obj.toString().equalsIgnoreCase(this.toString())));
		}
	}

	public class SimulationEvaluator implements Evaluator {
		Microblock microblock;

		/**
		 * @param microblock
		 *            the microblock to set
		 */
		public void setMicroblock(Microblock microblock) {
			this.microblock = microblock;
		}

		public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) {
			// Before initialize has loaded a program the evaluator returns null instead of
			// failing.
			if (simulatedControlProgram == null)
				return null;// Not hooked to the simulator
			String value = null;
			try {
				MicroblockDefinitionInstance definition = (MicroblockDefinitionInstance) microblock.getDefinition();
				if (isIgnored(definition) == false) {
					// First try to access the simulated value
					GQLProperty gqlProperty = definition.getGQLProperty(path, false);
					String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
					SimulationValue simulationValue = simulatedControlProgram.createPropertySimulationValue(referenceName,
							gqlProperty.getGqlExpression());
					if (simulationValue != null) {
						value = simulationValue.getValue().toString();
					}
				}
			} catch (Exception e) {
				// A failed read is only a warning; the fallback below still supplies a value.
				System.out.println("Error at " + microblock.getDefinitionName() + " " + microblock.getReferenceName());
				MultiblockHeritageStack multiblockHeritageStack = ErrorHolder.getMultiblockHeritageStack(microblock,
						controlProgram);
				ErrorHolder error = new ErrorHolder(
						applicationLanguageInfo.getText("error_retrieving_simulation_values"), e,
						ErrorLevel.WARNING);
				error.addSource(microblock, multiblockHeritageStack);
				errorInteraction.reportSerializationError(error);
			}

			// Check to see if we failed to achieve a value
			if ((value == null) || ("<unhandled>".equalsIgnoreCase(value))) {
				// fallback to view
				value = microblock.getPropertyValue(path, valueSetIdentifier);
			}

			return value;
		}

		public String getReferenceName() {
			return microblock.getReferenceName();
		}

	}

	/**
	 * A receptacle's simulation value together with the point where it is drawn
	 */
	public class SimulationDisplayValue {

		/**
		 * 
		 * @param receptacle
		 * @param simulationValue
		 * @param location
		 * @param isDigital
		 */
		public SimulationDisplayValue(Receptacle receptacle, SimulationValue simulationValue, Point location,
				boolean isDigital) {
			super();
			this.receptacle = receptacle;
			this.simulationValue = simulationValue;
			this.location = location;
			this.isDigital = isDigital;
		}

		private Receptacle receptacle;
		private SimulationValue simulationValue;
		private Point location;
		private boolean isDigital;

		public Receptacle getReceptacle() {
			return receptacle;
		}

		public SimulationValue getSimulationValue() {
			return simulationValue;
		}

		public Point getLocation() {
			return location;
		}

		public boolean isDigital() {
			return isDigital;
		}
	}

	public void aboutToStep(Calendar time) {
	}

	public boolean isDesignTime() {
		return false;
	}

	public SimulationSelectionLord getSimulationSelection() {
		return simulationSelection;
	}

	public String getValue(JunctionContainer junctionContainer) {
		List<Receptacle> sources = LinkService.findReceptacleSourceOfLink(junctionContainer);
		// With no source for the junction nothing is shown.
		if (sources.isEmpty())
			return null;
		// Get the primary receptacle
		Receptacle receptacle = sources.get(0);
		Microblock microblock = receptacle.getMicroblock();
		String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
		int index = receptacle.getMicroblock().getOutputReceptacles().indexOf(receptacle) + 1;

		SimvalueKey key = new SimvalueKey(referenceName, index);
		SimulationValue simValue = simulationValues.get(key);
		// Only values already built for the display are returned; this never asks the simulator
		// for a new one.
		if (simValue == null)
			return null;
		return simValue.getValue().toString();
	}

	/**
	 * @param receptacle
	 * @return
	 */
	public SimulationDisplayValue getSimulationDisplayValue(Receptacle receptacle) {
		for (Iterator<SimulationDisplayValue> iterator = simulationDisplayValues.iterator(); iterator.hasNext();) {
			SimulationDisplayValue simulationDisplayValue = iterator.next();
			// The match is by identity, so the receptacle has to be the same object the list was
			// built from.
			if (receptacle == simulationDisplayValue.getReceptacle())
				return simulationDisplayValue;
		}
		return null;
	}
}

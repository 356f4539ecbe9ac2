package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.MoveEditor;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to the editable control program.
 */
@SuppressWarnings("unused")
public interface ControlProgramContext {
	/**
	 * Provides access to the Logic Builder editor environment.
	 * @return context
	 */
	Context getContext();

	/**
	 * Provides access to the editable control program.
	 * @return active control program or null
	 */
	ControlProgram getControlProgram();

	/**
	 * Get a list of all microblock definitions.
	 * @param withTemplates control whether templates should be included
	 * @return list of microblocks
	 */
	List<MicroblockDefinition> getAllMicroblockDefinitions(boolean withTemplates);

	/**
	 * Access to the translation between the Logic Builder environment and the logic block Type.
	 * @return translator object
	 */
	MicroblockDefinitionToTypeTranslator getMicroblockDefinitionToTypeTranslator();

	/**
	 * Access to the default value set.
	 * @return ValueSetIdentifier for default value set
	 */
	ValueSetIdentifier getDefaultValueSetIdentifier();

	/**
	 * Invokes the Logic Builder editor to modify the Logic Element Server. This functionality is visible in
	 * the user interface as a dialog box.
	 * @param asset definition for logic element server
	 * @param owner owner of resultant logic block
	 * @return editor
	 */
	DisplayedFieldEditor createDisplayedFieldEditor(Definitionable asset, LogicList owner);

	/**
	 * Delete a logic block and all of its contents. If the logic block supports a Logic Element Server then
	 * the user is shown a confirmation dialog box allowing the user to cancel the deletion.
	 * @param owner owner of the logic block
	 * @param logicBlock the target logic block to be deleted
	 */
	void delete(LogicList owner, LogicBlock logicBlock);

	/**
	 * Clear any selection and select a single logic block
	 * @param owner of logic block (can be null if owner is top level)
	 * @param logicBlock the logic block to select
	 */
	void setSelection(@Nullable LogicList owner, @NotNull LogicBlock logicBlock);

	/**
	 * Creates an object that can be used to modify the offset of all logic blocks that are currently selected.
	 * @param owner owner of the clicked logic block
	 * @param clicked the object that was clicked. If this is null then this method must not be called.
	 * @return move editor
	 */
	MoveEditor createSelectionMoveEditor(LogicList owner, LogicBlock clicked);

	/**
	 * Creates an object that can be used to move a logic block that fits the source definition to be a member
	 * of the target list.
	 * @param source logic block descriptor
	 * @param target new owner
	 * @return move editor
	 */
	MoveEditor createMoveEditor(LogicList source, LogicList target);

	/**
	 * Create a logic block editor to create a new logic block or else to
	 * identify logic that satisfies a single definition. Note: this will not
	 * add it to the control program and no business logic has been changed
	 * at this stage.
	 * @param blockDefinition logic block definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return add microblock editor
	 */
	AddMicroblockEditor createAddMicroblockEditor(MicroblockDefinition blockDefinition, LogicBlock payLoadOwner);

	/**
	 * Create a logic block editor to create label figures. Note: this will not
	 * add it to the control program and no business logic has been changed
	 * at this stage.
	 * @param labelDefinition target definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return editor
	 */
	AddLabelEditor createAddLabelEditor(LabelDefinition labelDefinition, LogicBlock payLoadOwner);

	/**
	 * Create a logic block editor to create text figures. Note: this will not
	 * add it to the control program and no business logic has been changed
	 * at this stage.
	 * @param definition target definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return add editor for textbox figure
	 */
	AddTextEditor createAddTextEditor(TextFigureDefinition definition, LogicBlock payLoadOwner);

	/**
	 * Find a definition for a label.
	 * @param target is either the label name or null (returns default name)
	 * @return label definition
	 */
	@SuppressWarnings("SameParameterValue")
	LabelDefinition getLabelDefinition(String target);

	/**
	 * Find a definition for a wire.
	 * @return wire definition
	 */
	WireDefinition getWireDefinition();

	/**
	 * Find a definition for a figure.
	 * @param target is the name of the target
	 * @return logic block definition
	 * @throws IllegalArgumentException if the target is not a known figure
	 */
	Definition getFigureDefinition(String target) throws IllegalArgumentException;

	/**
	 * Create a logic block editor to create rectangle figures.
	 * Note: this will not add it to the control program.
	 * @param target target definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return add rectangle figure editor
	 */
	AddRectangleEditor createAddRectangleEditor(Definition target, LogicBlock payLoadOwner);

	/**
	 * Create a logic block editor to create arc figures. Note: this will not
	 * add it to the control program.
	 * @param target target definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return arc figure editor
	 */
	AddArcEditor createArcFigureEditor(Definition target, LogicBlock payLoadOwner);

	/**
	 * Create a logic block editor to create ellipse figures. Note: this will not
	 * add it to the control program.
	 * @param target target definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return add ellipse editor
	 */
	AddEllipseEditor createEllipseFigureEditor(Definition target, LogicBlock payLoadOwner);

	/**
	 * Create a logic block editor to create line figures. Note: this will not
	 * add it to the control program.
	 * @param target target definition
	 * @param payLoadOwner where this logic block will be added. If null then the active LogicList will be the container.
	 * @return line editor for line figure
	 */
	AddLineEditor createLineFigureEditor(Definition target, LogicBlock payLoadOwner);

	/**
	 * Find a definition for a text figure.
	 * @return definition for a text figure
	 */
	TextFigureDefinition getTextFigureDefinition();

	/**
	 * Read a file as a control program
	 * @param src go file obtained from the control program
	 * @return imported control program
	 */
	ControlProgram readSymbol(File src);

	/**
	 * Append a control program symbol to a logic block.
	 * @param owner owner of the logic block
	 * @param symbol symbol obtained from a symbol file
	 * @param point is the logic coordinates for the insertion process
	 */
	@SuppressWarnings("unused")
	void appendSymbol(LogicBlock owner, ControlProgram symbol, Point point);

	/**
	 * Renames the labels with the specified old name within the
	 * specified logic block.
	 * @param content the logic block
	 * @param oldName the old name of a label
	 * @param newName the new name
	 */
	void renameLabels(LogicBlock content, String oldName, String newName);

	/**
	 * Rename a single label with a check on settings
	 * @param owner of the logic block to be named (if null then owner is derived)
	 * @param label the label logic block
	 * @param name new name
	 */
    void renameSingleLabel(LogicList owner, Label label, String name);

	/**
	 * Enquiry about editability.
	 * @param mayt may be a Sheet of a microblock or an Aggregate
	 * @return TRUE if Logic Builder supports editing
	 */
	boolean canEditContents(Multiblock mayt);

	/**
	 * Ensures the control program is editable. Note: this is not the same as the enabled option.
	 */
	void verifyControlProgramIsEditable();

	/**
	 * Validate a ControlProgram
	 * @param controlProgram the target
	 * @param checkDefinitions should definitions be checked during validation
	 * @return list of errors found
	 */
	List<com.callazo.addonsupport.logicbuilder.controlprogram.Error> validate(ControlProgramImpl controlProgram, boolean checkDefinitions);

	/**
	 * Undo the last program modifying operation and remove the undo capability.
	 */
	@SuppressWarnings("unused")
	void undoLastOperationPermanently();

	/**
	 * Create an editor to add a picture.
	 * @param target for picture deployment
	 * @param payloadOwner is the owner
	 * @return add editor for image figure
	 */
	AddImageEditor createAddImageEditor(Definition target, LogicBlock payloadOwner);

	/**
	 * Create an editor to add a wire.
	 * @param target definition for the wire
	 * @param payloadOwner where the wire will be added
	 * @return add wire editor
	 */
	AddWireEditor createAddWireEditor(Definition target, LogicBlock payloadOwner);

	/**
	 * Create an editor for modifying or deleting a ladder wire.
	 * @param target ladder wire
	 * @param owner owner of the target
	 * @return edit wire editor for ladder wire
	 */
	WireEditor createWireEditor(Wire target, LogicList owner);

	/**
	 * Defines whether a LogicBlock is custom
	 * @param target test target
	 * @return TRUE if custom
	 */
	boolean isCustomLogicBlock(LogicBlock target);
}

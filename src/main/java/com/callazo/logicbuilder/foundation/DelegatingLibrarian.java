/*
 * Wraps another Librarian and forwards each call to it with the same arguments, returning its
 * result unchanged. Subclasses can override individual methods and reach the wrapped librarian
 * through the protected field, while any method they leave alone behaves exactly as the wrapped
 * one does. State-changing calls such as addDefinitionManually, overrideMicroblockDefinition and
 * equipmentClassificationChanged alter the wrapped librarian, so every other holder of it sees the
 * change.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.shape.ImageLord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DelegatingLibrarian implements Librarian {

	protected Librarian realLibrarian;
	
	/**
	 * No null check is made here; with null, every later call throws NullPointerException.
	 */
	public DelegatingLibrarian(Librarian parentLibrarian) {
		this.realLibrarian = parentLibrarian;
	}

	@Override
	public Iterator figureDefinitionIterator() {
		return realLibrarian.figureDefinitionIterator();
	}

	@Override
	public Iterator linkDefinitionIterator() {
		return realLibrarian.linkDefinitionIterator();
	}

	@Override
	public Definition getDefinition(String referenceName) {
		return realLibrarian.getDefinition(referenceName);
	}

	@Override
	public void addDefinitionManually(MicroblockDefinition definition)
	{
		realLibrarian.addDefinitionManually(definition);

	}
	public void overrideMicroblockDefinition(MicroblockDefinition overrideMicroblockDefinition) {
		realLibrarian.overrideMicroblockDefinition(overrideMicroblockDefinition);
	}
	

	@Override
	public ImageLord getImageLord() {
		return realLibrarian.getImageLord();
	}

	@Override
	public ChoiceLord getChoiceLord() {
		return realLibrarian.getChoiceLord();
	}

	@Override
	public ChoicesFilterLord getChoicesFilterLord() {
		return realLibrarian.getChoicesFilterLord();
	}

	@Override
	public DisplayedFieldRuleReaderWriterLord getDisplayedFieldRuleReaderWriterLord() {
		return realLibrarian.getDisplayedFieldRuleReaderWriterLord();
	}

	@Override
	public MicroblockDefinition instantiateMicroblockDefinition(InputStream inputStream, String nameForDebugPurposes, HashMap<String, List<OverriddenPropertyInfo>> overridenDefaults) {
		return realLibrarian.instantiateMicroblockDefinition(inputStream, nameForDebugPurposes, overridenDefaults);
	}

	@Override
	public List<MicroblockDefinition> getAllMicroblocks() {
		// Returns whatever list the wrapped librarian returns; whether that list is a copy depends
		// on that librarian.
		return realLibrarian.getAllMicroblocks();
	}

	@Override
	public void walkDefinitions(DefinitionWalker definitionWalker) {
		// The walker is handed to the wrapped librarian, so it does not go through any methods a
		// subclass overrides here.
		realLibrarian.walkDefinitions(definitionWalker);
	}

	@Override
	public List<PaletteSectionDefinition> getPaletteSectionDefinitions() {
		return realLibrarian.getPaletteSectionDefinitions();
	}

	@Override
	public List<MicroblockDefinition> getMetaMicroblocks() {
		return realLibrarian.getMetaMicroblocks();
	}
	
	public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification){
		realLibrarian.equipmentClassificationChanged(controlProgram, equipmentClassification);
	}

	@Override
	public MultiblockDefinition instantiateNewMultiblockDefinition(String originalDefinition) {
		return realLibrarian.instantiateNewMultiblockDefinition(originalDefinition);
	}

	@Override
	public void mergeInto(Librarian destinationLibrarian) {
		// Called on the wrapped librarian, which receives no reference to this wrapper, so
		// overrides in a subclass are not consulted unless it overrides mergeInto too.
		realLibrarian.mergeInto(destinationLibrarian);
	}

	@Override
	public boolean hasOverriddenDefaults() {
		return realLibrarian.hasOverriddenDefaults();
	}

}

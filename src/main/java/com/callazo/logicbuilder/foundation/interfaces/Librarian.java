package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.shape.ImageLord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This interface provides methods for classes that manage the microblocks,
 * their design information, and serializations.  This is not the same as the
 * classes that manage instances of microblocks/multiblocks you might have in
 * your logic page.  This interface is only concerned with Microblocks,
 * Multiblocks, and Definitions of such classes/constructs.
 */
public interface Librarian extends CompileTypeService.CompileTypeObserver
{
	/**
	 * Interface to walk through definitions. Supply an implementation of this interface to walkDefinitions() in order to
	 * visit each definition in the context of a ControlProgram.
	 */
	public static interface DefinitionWalker
	{
		/**
		 * Called by a Librarian when a definition is visited, for each definition held by that Librarian.
		 */
		public void visitingDefinition(Definition definition );
	}


	/**
	 * Returns the definition with a given name. Returns null if no such definition is available.
	 * @param definitionName the name of the definition to get
	 * @return the related definition
	 */
	public Definition getDefinition( String definitionName );

	/**
	 * Instantiates a new multiblock definition and returns it.
	 * @param name this will be the reference name of the new multiblock definition
	 * @return a new multiblock definition with a given reference name
	 */
	public MultiblockDefinition instantiateNewMultiblockDefinition( String name );

	/**
	 * Calls back into a client supplied class, which implements the DefinitionWalker interface to walk through Definitions.
	 */
	public void walkDefinitions( DefinitionWalker walker );

	/**
	 * The palette sections that group definitions for display.
	 */
	public List<PaletteSectionDefinition> getPaletteSectionDefinitions();

	/**
	 * Before loading any control program (even a new one) when the Meta Block feature is enabled, we want to know what
	 * the compiler type is so the librarian can load the proper meta's.
	 */
	public void equipmentClassificationChanged( ControlProgram controlProgram, EquipmentClassification equipmentClassification );

	/**
	 * The iterators are untyped, so callers must cast each element.
	 */
	public Iterator figureDefinitionIterator();
	public Iterator linkDefinitionIterator();

	/**
	 * When a programmer wants to use manual methods to add new logic to the palette.
	 */
	public void addDefinitionManually( MicroblockDefinition microblockDefinition );

	/**
	 * This method will trigger an overriding of a microblock definitions design parameters when passed a definition which has the same reference name as one already loaded.  This feature is used solely when loading a strategy and the person making that strategy modified some properties of the underlying logic blocks in the same way a programmer might modify properties overridable in microblock design.
	 */
	public void overrideMicroblockDefinition( MicroblockDefinition microblockDefinition );

	/**
	 * When called from a serializer, the serializer needs to get heavy handed as far as image lord goes and load all the images at once with only the name in the dependencies, not the actual image.
	 * @return the image lord this librarian uses (depending on the case, might be the superordinate librarian).
	 */
	public ImageLord getImageLord();
	/**
	 * Lords this librarian uses for choices, choice filters, and displayed field rule reading and
	 * writing.
	 */
	public ChoiceLord getChoiceLord();
	public ChoicesFilterLord getChoicesFilterLord();
	public DisplayedFieldRuleReaderWriterLord getDisplayedFieldRuleReaderWriterLord();

	/**
	 * @return a list of all of the microblock definitions known to this librarian including multiblock definitions and meta microblock definitions.
	 */
	public List<MicroblockDefinition> getAllMicroblocks();

	/**
	 * @return a list of all the microblock definitions known to this librarian which have the meta attribute set as true.
	 */
	public List<MicroblockDefinition> getMetaMicroblocks();

	/**
	 * Builds a definition from an XML design stream; properties are overridden per reference name
	 * by the map entries.
	 */
	public MicroblockDefinition instantiateMicroblockDefinition(InputStream microblockDesignInformation, String microblockReferenceName, HashMap<String, List<OverriddenPropertyInfo>> overriddenProperties);

	/**
	 * Merges this librarian's definitions into the superordinate librarian.
	 */
	public void mergeInto(Librarian superordinateLibrarian);

	/**
	 * True when any loaded definition has defaults overridden, for example by
	 * overrideMicroblockDefinition.
	 */
	public boolean hasOverriddenDefaults();
}

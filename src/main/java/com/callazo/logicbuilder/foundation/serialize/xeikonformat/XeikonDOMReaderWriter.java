package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import org.jdom.Element;

/**
 * Reads and writes tags in a jDOM document to and from Logic Builder objects.
 */
public interface XeikonDOMReaderWriter
{
	/**
	 * Reads objects in a jDOM tag to a Logic Builder object.
	 *
	 * @param tag
	 * 		jDOM tag to serialize from.
	 * @param serviceDirector
	 * 		Control program's ServiceDirector, used to add microblock services and data types.
	 * @param control_program
	 * 		The control program being read from.
	 * @param editorInfo
	 * 		Used for some fields in Microblocks.
	 * @param interaction
	 * 		Used for some fields in Microblocks.
	 * @param modifiable
	 * 		The control program.  Also used for some fields in Microblocks.
	 * @param deserializeError
	 * 		Used to build a list of errors and warnings when deserializing files.
	 * @param resources
	 * 		Contains the resources of the file being read.
	 * @param bacnetoidHandler
	 * 		Attaches each block's backnetoid data to the block.
	 * @param valueSetIdentifier
	 * 		Only used for microblocks.
	 */
	void read(Element tag, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram control_program, DisplayedFieldEditorInfo editorInfo, EditorInteraction interaction, Modifiable modifiable, SerializeErrorInteraction deserializeError, ResourceInputter resources, MultiblockHeritageStack mfhs, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier);

	/**
	 * Writes Logic Builder objects to the jDOM tree in a tag to be rendered in a file.
	 *
	 * @param root
	 * 		Element to write to.
	 * @param o
	 * 		Object to write to file.
	 * @param all_fields_links
	 * 		Links to convert to wires.
	 * @param warnings
	 * 		For warnings during serialization.
	 */
	void write(Element root, Object o, LogicBlock all_fields_links, SerializeErrorInteraction warnings, MultiblockHeritageStack mfhs);

	/**
	 * Do any initial reading operations
	 */
	void readBeginning();
}

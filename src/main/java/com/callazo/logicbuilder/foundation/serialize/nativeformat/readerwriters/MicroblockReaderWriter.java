/*
 * Reads and writes microblock instances as JDOM elements in the native file format. Reading
 * resolves the definition through the librarian, or builds and registers a placeholder from the
 * saved defaults when it is missing. It then creates an add editor, applies per-value-set defaults
 * and overrides through a displayed-field editor, and records read-only paths. Last, it places the
 * microblock at its stored coordinates and restores its reference name, restriction, unique id and
 * property group id. Writing emits the same attributes and child elements that reading consumes,
 * and records customized choices for the first value set. The only state kept is the service
 * director and application context, which are handed to every editor and definition created here.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.RestrictedMicroblock;
import com.callazo.logicbuilder.foundation.microblock.UnknownMicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.IllegalLocationError;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.ExtraSerializationInfo;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Helper class for reading/writing information related to microblocks, including
 * user editable properties (those properties that exist in the property table)
 * and (Non-GBT) graphics.
 */
public class MicroblockReaderWriter implements DesignTimeEnabled, LockedFromUser {

	/**
	 * Error holder shared by a whole read: one instance is registered under a fixed ID, and each
	 * later microblock that meets a missing value set appends its name to the details instead of
	 * raising a new error.
	 */
	private class MissingValueSetErrorHolder extends ErrorHolder {
		public MissingValueSetErrorHolder(String errorDetails, ErrorLevel errorLevel) {
			super(errorDetails, "The following microblocks are affected:\n", errorLevel);
		}

		/**
		 * Appends one name per line, once per missing value-set element, so a microblock with two
		 * missing value sets is listed twice.
		 */
		public void appendDetails(String microblockName) {
			details += microblockName + "\n";
		}
	}

	public static enum ErrorType implements ErrorHolder.ErrorType {
		UnsupportedMicroblock}

	/**
	 * One shared empty logic list is passed to every displayed-field editor created while reading,
	 * so no list is built per call.
	 */
	private static final LogicList EMPTY_LOGIC_LIST = new LogicListInstance();

	/**
	 * Passed to every add editor and displayed-field editor this object creates.
	 */
	private ServiceDirector serviceDirector;

	/**
	 * Passed to created editors, placeholder definitions and location errors.
	 */
	private Foundation.ApplicationContext applicationContext;

	public MicroblockReaderWriter(ServiceDirector serviceDirector, Foundation.ApplicationContext applicationContext) {
		this.serviceDirector = serviceDirector;
		this.applicationContext = applicationContext;
	}

	/**
	 * Attempt to read in and add a microblock based on the information held in the microblock element.
	 * 
	 * @param microblockInstanceElement Microblock element which contains information related to microblock
	 *                                  instance including property overrides
	 * @param addService Add service that can be used to add microblock
	 * @param librarian
	 * @param target logic block instance that contains microblock
	 * @param displayedFieldEditorInfo
	 * @param valueSetIdentfierLord contains the microblocks value sets
	 * @param serializeErrorInteraction object used to interact with user when serialization error occurs
	 * @param heritage microblock heritage stack in place when reading in microblock
	 * @param resourceDirector
	 * @param languageLocaleCorrelator
	 * @param gbtInfo
	 * @param rnetMenuOrderContainer
	 * @param idToMicroblockMap
	 * @param controlProgram
	 * @return microblock read-in, or null in case of error
	 */
	public Microblock read(Element microblockInstanceElement, AddService addService, Librarian librarian, LogicBlock target, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentfierLord, HashMap<String, Element> defaultsHashMap, SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack heritage, ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo gbtInfo, RnetMenuOrderContainer rnetMenuOrderContainer, HashMap<Long, Microblock> idToMicroblockMap, ControlProgram controlProgram) {

		// The definition name is the key for both the librarian lookup and the defaults map.
		String definitionName = microblockInstanceElement.getAttributeValue("definition");
		MicroblockDefinition definition = (MicroblockDefinition) librarian.getDefinition(definitionName);
		// A placeholder made from the defaults is registered with the librarian, so later
		// microblocks with the same definition name find it through getDefinition instead of
		// rebuilding it.
		if (definition == null)
			definition = readUnknownDefinition(definitionName, librarian, defaultsHashMap);

		// Get the default values
		Element defaults = defaultsHashMap.get(definitionName);

		// Null when x or y is missing or not an integer; checked only after the other attributes
		// are read.
		Point location = readLocation(microblockInstanceElement);

		String referenceName = microblockInstanceElement.getAttributeValue("reference-name");

		String uniqueID = microblockInstanceElement.getAttributeValue("unique-id");

		String propertyGroupID = microblockInstanceElement.getAttributeValue("pgid");

		String restricted = microblockInstanceElement.getAttributeValue("restricted");

		// Bails out before any editor exists, so a microblock without usable coordinates leaves
		// only a warning. For example, x="12" with no y gives parseInt(null), a
		// NumberFormatException, a null location and this branch.
		if (location == null) {
			// failure!
			String message = serializeErrorInteraction.getLanguageInfo().getText("Failed_to_read_in_microblock_s");
			// Fills the {0} and {1} placeholders of the localized text, with the reference name
			// first and the definition name second.
			Object[] arguments = { referenceName, definitionName };
			message = MessageFormat.format(message, arguments);
			ErrorHolder error = new ErrorHolder(message, ErrorLevel.WARNING);
			serializeErrorInteraction.reportSerializationError(error);
			return null;
		}

		// The add editor is built against the lord's default value set identifier and supplies the
		// not-yet-added microblock that the reading steps below fill in.
		AddMicroblockEditor editor = (AddMicroblockEditor) definition.createAddEditor(serviceDirector, false, null, target, displayedFieldEditorInfo, displayedFieldEditorInfo, valueSetIdentfierLord.getDefaultValueSetIdentifier(), resourceDirector, gbtInfo, applicationContext, rnetMenuOrderContainer, controlProgram);
		// Marks the editor as reading from a file before it is used for naming or placement.
		editor.setSerializingIn(true);
		editor.setReferenceName(referenceName);

		// The microblock exists before placement, so value-set properties and read-only paths can
		// be set on it first; the same editor places it later.
		Microblock microblock = editor.getMicroblockBeforeBeingAdded();

		// read in list of value sets
		Iterator valueSetIter = microblockInstanceElement.getChildren("value-set").iterator();
		// Value-set children are handled in document order; a value set the lord does not know is
		// recorded as an error and does not stop the read.
		while (valueSetIter.hasNext()) {
			Element valueSet = (Element) valueSetIter.next();

			// Attempt to read in value set
			readValueSetOverrides(microblock, valueSet, defaults, displayedFieldEditorInfo, valueSetIdentfierLord, serializeErrorInteraction, languageLocaleCorrelator);
		}

		// Read-only paths are set before placement, on the same instance the overrides went into.
		readInReadOnlyProperties(microblockInstanceElement, microblock, serializeErrorInteraction);

		// Meta microblocks keep the pre-add instance and are never placed; every other microblock
		// is replaced by the result of addMicroblockAtLocation, which is null when placement
		// fails.
		if (!microblock.isMetaMicroblock())
			microblock = editor.addMicroblockAtLocation(location);

		// A failed placement is reported as an IllegalLocationError, and null is then returned to
		// the caller.
		if (microblock == null) {
			serializeErrorInteraction.reportSerializationError(new IllegalLocationError(heritage, definition, location, referenceName, editor, serializeErrorInteraction.getLanguageInfo(), applicationContext));
		} else {
			// Set on the instance actually returned, which is the one the caller receives.
			microblock.setReferenceName(referenceName);
			// Only the exact strings "true" or "false" change the restriction; a missing attribute
			// or text such as "yes" leaves the microblock's own setting, which
			// Boolean.parseBoolean alone would turn into false.
			if (microblock instanceof RestrictedMicroblock && ("true".equals(restricted) || "false".equals(restricted)))
				((RestrictedMicroblock) microblock).setRestriction(Boolean.parseBoolean(restricted));

			// The parsed id keys the caller's map, so a later microblock with the same id replaces
			// the earlier entry; non-numeric text makes parseLong throw NumberFormatException.
			if (uniqueID != null) {
				long id = Long.parseLong(uniqueID);
				microblock.setUniqueID(id);
				idToMicroblockMap.put(id, microblock);
			}
			// Integer.parseInt throws NumberFormatException for non-numeric text; an absent
			// attribute leaves the property group id untouched.
			if (propertyGroupID != null) {
				int pgId = Integer.parseInt(propertyGroupID);
				microblock.setPropertyGroupId(pgId);
			}
		}

		return microblock;
	}

	/**
	 * Handles the case where we have encountered a missing microblock definition
	 * 
	 * @param definitionName
	 * @param defaultsHashMap
	 * @return
	 */
	private UnknownMicroblockDefinition readUnknownDefinition(String definitionName, Librarian librarian, HashMap<String, Element> defaultsHashMap) {
		// Create properties for display
		Element defaults = defaultsHashMap.get(definitionName);
		// The placeholder's property tree comes only from the saved defaults for this definition
		// name.
		Property propertiesFromDefaults = createPropertiesFromDefaults(defaults);
		UnknownMicroblockDefinition definition = new UnknownMicroblockDefinition(definitionName, propertiesFromDefaults, applicationContext);
		// Registered so the rest of the read, and later lookups, use the same placeholder.
		librarian.addDefinitionManually(definition);

		return definition;
	}

	/**
	 * Each default element sets one attribute on the leaf of its target path, and the path nodes
	 * are created on demand under one root. For example,
	 * "PGRP[reference-name='Group1']/Child[reference-name='A']" with attribute "value" creates
	 * PGRP(Group1) holding Child(A) and sets the attribute on Child(A); a second default under the
	 * same path reuses both nodes.
	 */
	private Property createPropertiesFromDefaults(Element defaults) {
		Property propertyRoot = new Property();
		Iterator iterator = defaults.getChildren().iterator();
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();

			String targetPath = element.getAttributeValue("target-path");
			String targetAttribute = element.getAttributeValue("target-attribute");
			String value = element.getAttributeValue("value");

			// Add property group if one does not exist
			// PGRP[reference-name='Group1']/Child
			// <property name='PGRP' reference-name='Group1'>
			// <property name='Child'...>

			Property property = createProperty(propertyRoot, targetPath);
			property.setAttribute(targetAttribute, value);
		}
		return propertyRoot;
	}

	/**
	 * Walks the '/'-separated segments, reusing a child that matches both name and reference-name,
	 * else creating it, and returns the node for the last segment. A path with no segments returns
	 * null.
	 */
	private Property createProperty(Property parent, String path) {
		Property property = null;
		StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
		while (tokenizer.hasMoreElements()) {
			String token = (String) tokenizer.nextElement();
			PathPortion portion = new PathPortion(token);

			property = (Property) parent.getChild(portion.type, "reference-name", portion.referenceName);
			if (property == null) {
				// Need to create new property
				property = new Property();
				property.setName(portion.type);
				property.setAttribute("reference-name", portion.referenceName);

				parent.addChild(property);
			}
			// The next segment is searched under the node just found or made.
			parent = property;// keep moving down the path
		}
		return property;
	}

	/**
	 * Splits one segment of the form Type[attr='Name']: the type is the text before the first '[',
	 * and the reference name is the text between the first and last single quote.
	 * "Child[reference-name='A']" gives type "Child" and reference name "A". Each segment must
	 * contain '[' and a quoted name, or substring throws StringIndexOutOfBoundsException.
	 */
	private class PathPortion {
		private String type;

		private String referenceName;

		public PathPortion(String portion) {
			int indexOfBracket = portion.indexOf('[');
			type = portion.substring(0, indexOfBracket);

			int indexOfOpenQuote = portion.indexOf('\'');
			int indexOfCloseQuote = portion.lastIndexOf('\'');
			referenceName = portion.substring(indexOfOpenQuote + 1, indexOfCloseQuote);
		}
	}

	/**
	 * parseInt(null) also throws NumberFormatException, so a missing attribute yields null just as
	 * bad text does.
	 */
	private Point readLocation(Element microblockElement) {
		String x = microblockElement.getAttributeValue("x");
		String y = microblockElement.getAttributeValue("y");

		// Missing or malformed coordinates are reported by the caller
		try {
			return new Point(Integer.parseInt(x), Integer.parseInt(y));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * With no read-only-properties element the microblock's paths stay untouched; an element with
	 * no valid includes sets an empty list.
	 */
	private void readInReadOnlyProperties(Element microblockElement, Microblock microblock, SerializeErrorInteraction serializeErrorInteraction) {

		Element readOnlyPropertyElement = microblockElement.getChild("read-only-properties");
		if (readOnlyPropertyElement == null)
			return;

		List<Path> readOnlyProperties = new ArrayList<Path>();

		for (Iterator iterator = readOnlyPropertyElement.getChildren("include").iterator(); iterator.hasNext();) {
			Element childElement = (Element) iterator.next();
			Path path = readPath(childElement);
			// An include without target-path or target-attribute is skipped instead of failing the
			// read.
			if (path != null)
				readOnlyProperties.add(path);
		}

		microblock.setReadOnlyPropertyPaths(readOnlyProperties);
	}

	private Path readPath(Element element) {
		String path = element.getAttributeValue("target-path");
		if (path == null)
			return null;
		String attribute = element.getAttributeValue("target-attribute");
		if (attribute == null)
			return null;

		return new PathInstance(path, attribute);
	}

	/**
	 * Looks the value set up by name; found sets are applied, missing ones feed the shared error
	 * holder.
	 */
	private void readValueSetOverrides(Microblock microblock, Element valueSetElement, Element defaults, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord, SerializeErrorInteraction serializeErrorInteraction, LanguageLocaleCorrelator languageLocaleCorrelator) {
		String valueSetName = valueSetElement.getAttributeValue("reference-name");

		ValueSetIdentifier valueSetIdentifier = valueSetIdentifierLord.getValueSetIdentifier(valueSetName);

		if (valueSetIdentifier != null) {
			readPropertiesForValueSetLocale(microblock, valueSetElement, defaults, displayedFieldEditorInfo, valueSetIdentifier);
		} else {
			// need to notify that serialization error occurred
			MissingValueSetErrorHolder errorHolder = (MissingValueSetErrorHolder) serializeErrorInteraction.getErrorHolder("Missing Valueset (Microblock reader/writer) ");
			if (errorHolder == null) {
				errorHolder = new MissingValueSetErrorHolder("Cannot read properties. Failed to locate value set '" + valueSetName + "' ", ErrorLevel.WARNING);
				errorHolder.setID("Missing Valueset (Microblock reader/writer) ");
				serializeErrorInteraction.reportSerializationError(errorHolder);
			}
			errorHolder.appendDetails(microblock.getReferenceName());

		}

	}

	private void readPropertiesForValueSetLocale(Microblock microblock, Element propertiesRoot, Element defaults, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifier valueSetIdentifier) {

		// Copies the caller's info but supplies this object for both design-time and
		// locked-from-user queries, which answer true and false.
		displayedFieldEditorInfo = new DisplayedFieldEditorInfo(displayedFieldEditorInfo.getEditorInteraction(), displayedFieldEditorInfo.getModifiable(), this, this, displayedFieldEditorInfo.getControlProgramPropertyValidation());

		// The displayed-field editor writes into this microblock for the one value set identifier
		// given.
		MicroblockDisplayedFieldEditor displayedFieldEditor = (MicroblockDisplayedFieldEditor) microblock.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, EMPTY_LOGIC_LIST, microblock, null, serviceDirector, valueSetIdentifier);
		displayedFieldEditor.setSerializing(true);

		// Set default values
		applyDefaultValues(defaults, displayedFieldEditor);

		// Read in overrides
		Iterator iterator = propertiesRoot.getChildren("property").iterator();
		// Overrides are applied after the defaults, so a path present in both ends with the
		// override value.
		while (iterator.hasNext()) {
			Element propertyElement = (Element) iterator.next();
			readAndSetSingleProperty(propertyElement, displayedFieldEditor);
		}
	}

	/**
	 * The defaults element is shared by all microblocks of one definition name and may be null, in
	 * which case nothing is set.
	 */
	private void applyDefaultValues(Element defaults, MicroblockDisplayedFieldEditor displayedFieldEditor) {
		if (defaults == null)
			return;// No defaults to set

		Iterator iterator = defaults.getChildren().iterator();
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();

			readAndSetSingleProperty(element, displayedFieldEditor);
		}
	}

	/**
	 * Turns one element into a path and a string value; an absent value attribute passes null to
	 * setPropertyValue.
	 */
	private void readAndSetSingleProperty(Element propertyElement, MicroblockDisplayedFieldEditor displayedFieldEditor) {
		String targetPath = propertyElement.getAttributeValue("target-path");
		String targetAttribute = propertyElement.getAttributeValue("target-attribute");
		String value = propertyElement.getAttributeValue("value");

		Path path = new PathInstance(targetPath, targetAttribute);

		PropertyInfo propertyInfo = displayedFieldEditor.getPropertyInfo(path);
		displayedFieldEditor.setPropertyValue(propertyInfo, path, value, 1);
	}

	/**
	 * The element is attached to the parent before it is filled. The list must hold at least one
	 * value set, since the first is used as the default for customized choices. The output mirrors
	 * what read consumes: attributes, then value-set children, then read-only includes.
	 */
	public Element write(Element parentElement, Microblock microblock, SerializeErrorInteraction serializeErrorInteraction, List<ValueSetIdentifier> valueSets, ExtraSerializationInfo extraSerializationInfo) {
		Element microblockElement = new Element("microblock");
		parentElement.addContent(microblockElement);
		microblockElement.setAttribute("definition", microblock.getDefinitionName());
		microblockElement.setAttribute("reference-name", microblock.getReferenceName());
		// Unique id and pgid are always written, so read always finds numeric text for them.
		microblockElement.setAttribute("unique-id", Long.toString(microblock.getUniqueID()));
		microblockElement.setAttribute("pgid", Integer.toString(microblock.getPropertyGroupId()));
		// Written only for restricted microblocks; String.valueOf yields exactly "true" or
		// "false", the only values read accepts.
		if (microblock instanceof RestrictedMicroblock) {
			microblockElement.setAttribute("restricted", String.valueOf(((RestrictedMicroblock) microblock).isRestricted()));
		}

		writeOutLocation(microblockElement, microblock);
		Iterator<ValueSetIdentifier> valueSetIterator = valueSets.iterator();
		while (valueSetIterator.hasNext()) {
			final ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();
			final Element valueSetParentElement = writeOutValueSetHeaderElement(microblockElement, valueSetIdentifier);
			// One property element per override, with target-path, target-attribute and value, the
			// same shape that readAndSetSingleProperty reads back.
			microblock.visitOverrides(valueSetIdentifier, new Microblock.OverrideVisitor() {
				public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value) {
					createPathElement(valueSetParentElement, "property", propertyPath, value);
				}
			});
		}

		writeOutReadOnlyProperties(microblockElement, microblock, serializeErrorInteraction);

		// The first value set in the list is taken as the default when resolving customized
		// choices.
		handleCustomChoices(microblock, extraSerializationInfo, valueSets.get(0));

		return microblockElement;
	}

	/**
	 * Write out the header element for the given value set id
	 * 
	 * @param parentElement
	 * @param valueSetIdentifier
	 * @return element just created
	 */
	private Element writeOutValueSetHeaderElement(Element parentElement, ValueSetIdentifier valueSetIdentifier) {
		String name = valueSetIdentifier.getName();
		Element valueSetElement = new Element("value-set");
		valueSetElement.setAttribute("reference-name", name);
		parentElement.addContent(valueSetElement);

		return valueSetElement;
	}

	private void writeOutLocation(Element microblockElement, Microblock microblock) {
		Point location = microblock.getLocation();
		// Written as decimal integers, which readLocation parses back with Integer.parseInt.
		microblockElement.setAttribute("x", Integer.toString(location.x));
		microblockElement.setAttribute("y", Integer.toString(location.y));
	}

	/**
	 * No element is written for a null or empty list, which read treats as an absent element.
	 */
	private void writeOutReadOnlyProperties(Element microblockElement, Microblock microblock, SerializeErrorInteraction serializeErrorInteraction) {
		List<Path> readOnlyProperties = microblock.getReadOnlyPropertyPaths();
		if (readOnlyProperties == null || readOnlyProperties.isEmpty())
			return;

		Element readOnlyPropertyElement = new Element("read-only-properties");
		microblockElement.addContent(readOnlyPropertyElement);
		for (Iterator<Path> iterator = readOnlyProperties.iterator(); iterator.hasNext();) {
			Path path = iterator.next();
			createPathElement(readOnlyPropertyElement, "include", path, null);
		}
	}

	/**
	 * The value attribute is left out when value is null, which is how read-only include entries
	 * are written.
	 */
	private Element createPathElement(Element parent, String name, Path path, String value) {
		Element element = new Element(name);
		parent.addContent(element);
		element.setAttribute("target-path", path.getPath());
		element.setAttribute("target-attribute", path.getAttribute());

		if (value != null)
			element.setAttribute("value", value);

		return element;
	}

	/**
	 * Filters out properties (such as graphics) that we don't want automatically written out.
	 * 
	 * @param name of property
	 * @return true if the property should be written out
	 */
	public static boolean isWrittenOutProperty(String name) {
		// Static name check with no state: the listed names return false and every other name,
		// including null, returns true.
		if ("PGRP".equals(name))
			return false;
		if ("BLKD".equals(name))
			return false;
		if ("DIR".equals(name))
			return false;
		if ("PGRP".equals(name))
			return false;
		if ("FIXEDBOOLSET".equals(name))
			return false;
		if ("SEQ".equals(name))
			return false;
		if ("ARRAY".equals(name))
			return false;
		if ("BTRN".equals(name))
			return false;
		return true;
	}

	/**
	 * Answers the design-time query for displayed-field editors built in
	 * readPropertiesForValueSetLocale.
	 */
	public boolean isDesignTime() {
		return true;
	}

	public boolean isLockedFromUser() {
		return false;
	}

	/**
	 * For each path the definition lists, the current value in the given value set is mapped to a
	 * Choice in that property's choice set and recorded under the choice set's name. An empty list
	 * returns at once.
	 */
	private void handleCustomChoices(Microblock microblock, ExtraSerializationInfo extraSerializationInfo, ValueSetIdentifier defaultValueSetIdentifier) {
		List<Path> potentiallyCustomizedChoices = microblock.getMicroblockDefinition().getPotentiallyCustomizedChoices();
		if (potentiallyCustomizedChoices.isEmpty())
			return;
		for (Iterator<Path> iterator = potentiallyCustomizedChoices.iterator(); iterator.hasNext();) {
			Path customizedChoice = iterator.next();
			String value = microblock.getPropertyValue(customizedChoice, defaultValueSetIdentifier);
			PropertyInfo propertyInfo = microblock.getMicroblockDefinition().getPropertyInfo(customizedChoice, false);
			Choices choices = propertyInfo.getChoices();
			String name = choices.getName();
			Choice choice = choices.getChoice(value);
			extraSerializationInfo.addCustomizedChoice(name, choice);
		}
	}
}

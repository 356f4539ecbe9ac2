/*
 * Walks merged microblock definitions and their matching source definitions. For each link-bearing
 * element in the source's logic-builder section, it evaluates the link's XPath against the merged
 * definition's properties element and passes both nodes to a ProcessorInteraction callback, which
 * reports whether it changed anything. Work starts inside the constructors, so the callback must
 * be ready before construction. One conversion.xml document is loaded up front and shared across
 * every definition, so conversion edits pile up in memory. Changed source definitions and the
 * changed conversion file are pretty-printed into "results" directories, and the inputs are left
 * in place.
 */
package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.generation.MicroblockGenerationConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;


/**
 * This is a convenient way to visit and possibly adjust the XML that links to other
 * parts of the same file. This is like looking through modified XHTML to see if links
 * still work in the same file. You could make your own hierarchy search routine, but 
 * this provides a bit of structure so you don't constantly have to write apply-a-routine-to-every-link code.
 *
 */
public class MicroblockDefinitionLinkProcessor
{
	/**
	 * The processor raises these errors, and you get to decide what to do when you see them.
	 * @see #processLink(String, Element, com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionLinkProcessor.LinkType, String, String, String, String, Element)
	 *
	 */
	public static interface ProcessorInteraction
	{
		/**
		 * Called by visitLink when exactly one of a link's two attributes is present, or when
		 * evaluating its path throws anything other than a JDOMException. Also called by
		 * processLinks when a microblock marked as having an eikon equivalent has no conversion
		 * entry.
		 */
		public void reportError(String string);

		/**
		 * visitLink passes the source link element as the second argument and the node its path
		 * selected in the merged properties as the last one. That last argument is null when the
		 * path is absent, selects nothing or fails to evaluate. Returning true makes the caller
		 * save the document that owns the link; an exception thrown here is printed and counted as
		 * no change.
		 */
		boolean processLink(String definitionName, Element element, LinkType type, String path, String attribute, String pathAttribute,
		                    String attributeAttribute, Element linkElement);

    }

	/**
	 * Parses both the merged and source definition of each pair in processDefinition;
	 * getConversionDocument uses a builder of its own.
	 */
	private SAXBuilder builder;
	/**
	 * Every document written by saveSource goes through this pretty format, so saved files are
	 * reformatted as a whole, not just at the edited links.
	 */
	private XMLOutputter outputter;
	private ProcessorInteraction interaction; 
	
	/**
	 * Runs a full pass over every library as a side effect, so the fields are set before
	 * iterateMicroblockDefinitions reads them.
	 */
	public MicroblockDefinitionLinkProcessor(ProcessorInteraction interaction)
	{
		builder = new SAXBuilder();
		outputter = new XMLOutputter(Format.getPrettyFormat());
		this.interaction = interaction;

		iterateMicroblockDefinitions();
	}
	
    /**
     * Processes a single merged/source pair; a changed source definition is written straight into
     * destinationDirectory under its own file name.
     */
    public MicroblockDefinitionLinkProcessor(File mergedFile, File sourceFile, File destinationDirectory, ProcessorInteraction interaction) {
	    builder = new SAXBuilder();
		outputter = new XMLOutputter(Format.getPrettyFormat());
	    this.interaction = interaction;
	    processSingleMicroblockDefinitions(mergedFile, sourceFile, destinationDirectory);
	}
    
    /**
     * Returns the "microblocks" child of the conversion document's root element.
     */
    private Element getConversionMicroblockRoot(Document conversionDoc) {
	    return conversionDoc.getRootElement().getChild("microblocks");
	}

    /**
     * Carries no data; each constant below is an anonymous subclass whose toString gives the label
     * printed by visitLink's messages.
     */
    public static class LinkType
	{
		
	}
	
	public final static LinkType DECORATOR_LINK = new LinkType() { public String toString()  {  return "Decorator";  } };
	public final static LinkType CONDITIONAL_RECEPTACLE_LINK = new LinkType() { public String toString()  {  return "Conditional Receptacle";  } };
	public final static LinkType COMPILED_PROPERTY_LINK = new LinkType() { public String toString()  {  return "Compiled Property";  } };
	public final static LinkType COMPILED_PROPERTY_OPERATION_LINK = new LinkType() { public String toString()  {  return "Compiled Property Operation";  } };
	public final static LinkType CONDITIONALLY_COMPILED_PROPERTY = new LinkType() { public String toString()  {  return "Conditionally Compiled Property";  } };
	/**
	 * Tags include and radio-button elements found at any depth under editor-definition; its
	 * printed label is "Editor Definition".
	 */
	public final static LinkType DISPLAYED_FIELD_LINK = new LinkType() { public String toString()  {  return "Editor Definition";  } };
	public final static LinkType WELL_KNOWN_PROPERTY_LINK = new LinkType() { public String toString()  {  return "Well Known Property";  } };
	public final static LinkType VISIBLE_PROPERTY_LINK = new LinkType() { public String toString()  {  return "Visible Property";  } };
	public final static LinkType CONVERSION_LINK = new LinkType() { public String toString()  {  return "Conversion";  } };
	public final static LinkType VARIABLE_TEXT_CONDITIONS_LINK = new LinkType() { public String toString()  {  return "Variable Text Conditions";  } };
	public final static LinkType BINARY_DECORATOR_LINK = new LinkType() { public String toString()  {  return "Binary Decorator Links";  } };
	public final static LinkType CONDITIONAL_COMPILED_DEFINITION_LINK = new LinkType() { public String toString()  {  return "Conditional Compiled Definition";  } };
    public final static LinkType CONDITIONAL_SWITCH_XDATA_LINK = new LinkType() { public String toString() {  return "Conditional Switch XData";  } };
    public final static LinkType CONDITIONAL_IF_ELSE_XDATA_LINK = new LinkType() { public String toString() {  return "Conditional If-Else XData";  } };
    public final static LinkType PROPERTY_BASED_XDATA_LINK = new LinkType() { public String toString() {  return "Property-based XData";  } };
	public final static LinkType PATH_TRANSLATIONS_LINK = new LinkType() { public String toString() {  return "Path Translations";  } };
	public final static LinkType PROPERTY_ASSOCIATIONS_LINK = new LinkType() { public String toString() {  return "Property Associations";  } };
    public final static LinkType EDIT_ORDER_PROPERTIES_LINK = new LinkType() {public String toString() {  return "Edit Order Properties";  } };
    public final static LinkType METRIC_PROPERTIES_LINK = new LinkType() {public String toString() {  return "Metric Properties";  } };

    /**
     * Every directory in the definitions directory is a library whose build output holds merged
     * definitions and whose "source" folder holds editable definitions with matching file names.
     */
    private void iterateMicroblockDefinitions() {
		File conversionFile = new File(Foundation.RESOURCES_DIRECTORY, CONVERSION_XML);
		Document conversionDocument = getConversionDocument(conversionFile);

		// listFiles gives null when the directory is missing or cannot be read, and then nothing
		// is processed.
		File[] libraries = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
		if (libraries==null) {
			System.out.println("Missing library directories.");
			return;
		}
		Element conversionRootElement = getConversionMicroblockRoot(conversionDocument);
		boolean changesMadeToConversionXML = false;
		
		for (int i=0; i<libraries.length; i++) {
			File library = libraries[i];
			// Plain files and hidden entries such as dot-directories are not libraries.
			if ((!library.isDirectory()) ||  library.isHidden())
				continue;
			
			File sources = new File(library, "source");
			
			if (!sources.exists()) 
				continue;
			
			// The build directory is derived from the library's name, and each file in it is
			// treated as one merged definition.
			File builds = MicroblockGenerationConstants.getBuildDestinationDirectory(library.getName());
			File[] definitionsMerged = builds.listFiles();
			if (definitionsMerged==null) 
			{
				System.out.println("You need to generate the microblock definitions first and leave the resulting definitions in place. "+builds.getAbsolutePath());
				continue;
			}
			
			for (int j=0; j<definitionsMerged.length; j++) {
				File mergedDefinition = definitionsMerged[j];
				
				// Pairing is purely by file name; when the source file is missing, parsing it
				// throws inside processDefinition, the trace is printed and the pair counts as
				// unchanged.
				File sourceDefinitionFile = new File(sources, mergedDefinition.getName());
				
				// Created by saveSource when the first changed definition of this library is
				// written, and never otherwise.
				File destinationDirectory = new File(library, "results");
				// A single changed definition is enough to make the shared conversion document be
				// written at the end.
				boolean changes = processDefinitionFiles(destinationDirectory, mergedDefinition, sourceDefinitionFile, conversionRootElement);
				if (changes)
					changesMadeToConversionXML = true;
			}
		}
		// For example, with RESOURCES_DIRECTORY at res the edited copy goes to
		// res/results/conversion.xml and res/conversion.xml is left as it was.
		if (changesMadeToConversionXML)
			saveSource(new File(conversionFile.getParentFile(), "results"), conversionFile, conversionDocument);
		

	}

	/**
	 * Holds the files of one pair; definitionName stays null until processDefinition reads it from
	 * the merged root.
	 */
	private class DefinititionInfo {
		public DefinititionInfo(File destinationDirectory, File mergedDefinition, File sourceDefinitionFile) {
			this.destinationDirectory = destinationDirectory;
			this.mergedDefinitionFile = mergedDefinition;
			this.sourceDefinitionFile = sourceDefinitionFile;
		}
		
		private File destinationDirectory;
		private File mergedDefinitionFile;
		private File sourceDefinitionFile;
		private String definitionName;
	}

	/**
	 * Returns whether the shared conversion document changed, not whether the source definition
	 * did; hidden or directory entries in the build folder are skipped with false.
	 */
	private boolean processDefinitionFiles(File destinationDirectory, File mergedDefinition, File sourceDefinitionFile, Element conversionRootElement) {
		if ((mergedDefinition.isHidden()) || mergedDefinition.isDirectory()) return false;

		try {
			DefinititionInfo definitionInfo = new DefinititionInfo(destinationDirectory, mergedDefinition, sourceDefinitionFile);
			return processDefinition(definitionInfo, conversionRootElement);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Links are resolved against the merged tree, while the callback's edits land in the source
	 * tree, which is the only definition document ever saved. A pair with source edits is written
	 * to the destination directory, and only the conversion flag is passed back to the caller.
	 */
	private boolean processDefinition(DefinititionInfo definitionInfo, Element conversionRootElement) {
		try {
			//get the files
			File mergedDefinitionFile = definitionInfo.mergedDefinitionFile;
		    File sourceDefinitionFile = definitionInfo.sourceDefinitionFile;

		    //get the merged definition
			Document mergedDefinitionDocument = builder.build(mergedDefinitionFile);
			Element mergedDefinitionRoot = mergedDefinitionDocument.getRootElement();
			// Lowercased because the conversion lookup matches this name against the webctrl
			// attribute; for example, reference-name "Counter" becomes "counter". A root without
			// the attribute throws here and the pair is skipped by the catch below.
			definitionInfo.definitionName = mergedDefinitionRoot.getAttributeValue("reference-name").toLowerCase();
			
			// Each section, here and in processLinks, is found with JDomUtility.getChild using the
			// DIR element name and a reference-name value.
			Element mergedDefinitionLogicBuilderMainElement = JDomUtility.getChild(mergedDefinitionRoot, "DIR", "reference-name", "logic-builder");
			Element mergedPropertiesElement = JDomUtility.getChild(mergedDefinitionLogicBuilderMainElement, "DIR", "reference-name", "properties");
		
			//get the source definition
			Document sourceDefinitionDocument = builder.build(sourceDefinitionFile);
			Element sourceDefinitionRoot = sourceDefinitionDocument.getRootElement();
			Element sourceDefinitionLogicBuilderMainElement = JDomUtility.getChild(sourceDefinitionRoot, "DIR", "reference-name", "logic-builder");
			
			// The source's logic-builder section supplies the links, and the merged properties
			// element is the context every link path is evaluated from.
			Changes changes = processLinks(definitionInfo.definitionName, sourceDefinitionLogicBuilderMainElement, mergedPropertiesElement, conversionRootElement);
			if (changes.changesMadeToMicroblockDefinition) 
				saveSource(definitionInfo.destinationDirectory, sourceDefinitionFile, sourceDefinitionDocument);
			
			return changes.changesMadeToConversionXML;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
			
	    return false;
	}

	/**
	 * Runs every visitor in turn with separate if statements, so a change found early never stops
	 * later sections being visited. The per-section results are combined into one source flag, and
	 * conversion links are handled apart because they edit a different document.
	 */
	private Changes processLinks(String definitionName, Element sourceDefinitionLogicBuilderMainElement, Element mergedPropertiesElement, Element conversionRootElement) {
		Element editorDefinitionElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement,"DIR", "reference-name", "editor-definition");
		Element shapeDefinitionElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement,"DIR", "reference-name", "shape-definition");
		Element wellKnownPropertiesElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement,"DIR", "reference-name", "well-known-properties");
		Element visiblePropertiesElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement, "DIR", "reference-name", "visible-properties");
		Element pathTranslationsElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement, "DIR", "reference-name", "path-translations");
        Element propertyAssociationsElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement, "DIR", "reference-name", "property-associations");
        Element editOrderElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement, "DIR", "reference-name", "edit-order-properties");
        Element metricElement = JDomUtility.getChild(sourceDefinitionLogicBuilderMainElement, "DIR", "reference-name", "metric-properties");
		
		boolean changesMadeToSource = false;
		
		if (visitDisplayedFieldLinks(definitionName, editorDefinitionElement, mergedPropertiesElement))
			changesMadeToSource = true;
		if (visitShapeLinks(definitionName, shapeDefinitionElement, mergedPropertiesElement))
			changesMadeToSource = true;
		if (visitCompilerInfo(definitionName, sourceDefinitionLogicBuilderMainElement, mergedPropertiesElement))
			changesMadeToSource = true;
		if (visitWellKnownProperties(definitionName, wellKnownPropertiesElement, mergedPropertiesElement))
			changesMadeToSource = true;
		if ((visiblePropertiesElement!=null) && visitChildrenLinks(definitionName, visiblePropertiesElement.getChildren(), VISIBLE_PROPERTY_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
			changesMadeToSource = true;
		if ((pathTranslationsElement!=null) && visitChildrenLinks(definitionName, pathTranslationsElement.getChildren(), PATH_TRANSLATIONS_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
			changesMadeToSource = true;
        // Property associations are the one source section whose path is read from "path" instead
        // of "target-path".
        if (propertyAssociationsElement != null && visitPropertyAssociations(definitionName, propertyAssociationsElement, mergedPropertiesElement))
            changesMadeToSource = true;
        if (editOrderElement != null && visitChildrenLinks(definitionName, editOrderElement.getChildren(), EDIT_ORDER_PROPERTIES_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
            changesMadeToSource = true;
        if (metricElement != null && visitChildrenLinks(definitionName, metricElement.getChildren(), METRIC_PROPERTIES_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
            changesMadeToSource = true;

        boolean changesMadeToConversionXML = false;
		
		// The equals check is case-sensitive, so an absent attribute or a value such as "TRUE"
		// skips conversion links altogether.
		String hasEikonEquivalent = sourceDefinitionLogicBuilderMainElement.getAttributeValue("has-eikon-equivalent");
		boolean skip = !"true".equals(hasEikonEquivalent);
		if (!skip) {
			// Looks up the microblock entry keyed by the webctrl attribute and the lowercased
			// definition name in the shared conversion document.
			Element microblockConversionElement = JDomUtility.getChild(conversionRootElement, "microblock", "webctrl", definitionName);
			
			if (microblockConversionElement!=null) {
				// Each property child stores its path in "webctrl" and its attribute in
				// "attribute", and the path is still evaluated against the merged properties of
				// the definition.
				changesMadeToConversionXML = visitChildrenLinks(definitionName, microblockConversionElement.getChildren("property"), CONVERSION_LINK, mergedPropertiesElement, "webctrl", "attribute");
			}
			else {
				// Reported through the callback; the conversion flag stays false for this
				// definition.
				interaction.reportError("Missing conversion information for microblock "+definitionName);
			}
		}
		return new Changes(changesMadeToSource, changesMadeToConversionXML);
	}


	/**
	 * @return true if changes were made, false if not
	 */
	private boolean visitWellKnownProperties(String definitionName,
			Element wellKnownPropertiesElement, Element mergedPropertiesElement) {
		// A definition without a well-known-properties section contributes no links.
		if (wellKnownPropertiesElement==null) return false;
		
		boolean changesMadeToSource = false;
		//constant
		for (Iterator iterator = wellKnownPropertiesElement.getChildren().iterator(); iterator.hasNext();) {
			Element constantElement = (Element) iterator.next();
			if (visitChildrenLinks(definitionName, constantElement.getChildren("include"),WELL_KNOWN_PROPERTY_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
				changesMadeToSource = true;
		}
		return changesMadeToSource;
	}

	/**
	 * @return true if changes were made, false if not
	 */
	private boolean visitPropertyAssociations(String definitionName,
			Element propertyAssociationsElement, Element mergedPropertiesElement) {
		if (propertyAssociationsElement==null) return false;
		
		boolean changesMadeToSource = false;
		//constant
		for (Iterator iterator = propertyAssociationsElement.getChildren("property-association").iterator(); iterator.hasNext();) {
			Element constantElement = (Element) iterator.next();
			if (visitChildrenLinks(definitionName, constantElement.getChildren("include"),PROPERTY_ASSOCIATIONS_LINK, mergedPropertiesElement, "path", "target-attribute"))
				changesMadeToSource = true;
		}
		return changesMadeToSource;
	}

    /**
     * @return true if changes were made, false if not
     */
    private boolean visitCompilerInfo(String definitionName, Element definitionElement, Element mergedPropertiesElement) {
    	// The compiler section can hold three link sources: compiled properties, a
    	// conditional-definition switch and xdata. Each one that is present is visited.
    	Element compilerElement = JDomUtility.getChild(definitionElement, "DIR", "reference-name", "compiler");
    	if (compilerElement==null) return false;
    	
    	boolean changesMadeToSource = false;
    	Element compiledPropertiesElement = JDomUtility.getChild(compilerElement, "DIR", "reference-name", "properties");
        if (compiledPropertiesElement!=null && visitCompiledProperties(definitionName, compiledPropertiesElement.getChildren(), mergedPropertiesElement)) 
        	changesMadeToSource = true;

        Element conditionalDefinitionElement = compilerElement.getChild("conditional-definition");
        if (conditionalDefinitionElement!=null) {
	        Element switchElement = conditionalDefinitionElement.getChild("switch");
			if (visitLink(definitionName, CONDITIONAL_COMPILED_DEFINITION_LINK, switchElement, mergedPropertiesElement, "target-path", "target-attribute")) 
				changesMadeToSource = true;
        }

        // Within xdata, the switch child, each if child and the xdata element itself may each
        // carry a link.
        Element xDataElement = compilerElement.getChild("xdata");
        if (xDataElement !=null) {
            Element switchElement = xDataElement.getChild("switch");
            if (switchElement!=null) {
	            if (visitLink(definitionName, CONDITIONAL_SWITCH_XDATA_LINK, switchElement, mergedPropertiesElement,"target-path", "target-attribute")) 
	            	changesMadeToSource = true;
            }
            
            if (visitChildrenLinks(definitionName, xDataElement.getChildren("if"), CONDITIONAL_IF_ELSE_XDATA_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
            	changesMadeToSource = true;
            
            // The xdata element itself is checked as a link; without either target attribute
            // visitLink returns false and the callback is not called.
            if (visitLink(definitionName, PROPERTY_BASED_XDATA_LINK, xDataElement, mergedPropertiesElement, "target-path", "target-attribute")) 
            	changesMadeToSource = true;
        }
        
		return changesMadeToSource;
    }
    
    /**
     * The first flag decides whether processDefinition saves the source definition; the second
     * travels up to decide whether conversion.xml is saved.
     */
    private class Changes {
		boolean changesMadeToMicroblockDefinition;
		boolean changesMadeToConversionXML;

		public Changes(boolean changesMadeToSource, boolean changesMadeToConversionXML) {
			super();
			this.changesMadeToConversionXML = changesMadeToConversionXML;
			this.changesMadeToMicroblockDefinition = changesMadeToSource;
		}
    	
    }

	/**
	 * Recurses through the whole editor tree depth first. Children are read by index from last to
	 * first, and the list is fetched again on each step, so a callback that removes the current
	 * child does not shift the indices still to be visited. For example, children a, b, c are
	 * visited as c, b, a.
	 */
	private boolean visitDisplayedFieldLinks(String definitionName, Element editorDefinitionElement, Element mergedPropertiesElement) {
		boolean changesMade = false;
		for (int j=editorDefinitionElement.getChildren().size()-1; j>=0; j--) {
			Element editorDefinitionChildElement = ((Element )editorDefinitionElement.getChildren().get(j));
			String name = editorDefinitionChildElement.getName();
			
			// Only include and radio-button elements are links, but every child, links included,
			// is still searched for nested links below.
			if ((name.equals("include")) || (name.equals("radio-button")))
				if (visitLink(definitionName, DISPLAYED_FIELD_LINK, editorDefinitionChildElement, mergedPropertiesElement, "target-path", "target-attribute")) {
					changesMade = true;
				}

			if (visitDisplayedFieldLinks(definitionName, editorDefinitionChildElement, mergedPropertiesElement)) {
				changesMade = true;
			}
		}
		
		return changesMade;
	}

	
	/**
	 * For each shape child, link elements are taken from its inputs, outputs and decorators
	 * containers. Receptacle links are read from conditional-expression and conditional-attribute
	 * instead of the target pair.
	 */
	private boolean visitShapeLinks(String definitionName, Element shapeDefinitionElement, Element mergedPropertiesElement) {
		boolean changesMade = false;
		for (Iterator iterator = shapeDefinitionElement.getChildren("shape").iterator(); iterator.hasNext();) {
			Element shapeElement = (Element) iterator.next();
			Element inputsElement = shapeElement.getChild("inputs");
			if ((inputsElement!=null) && visitChildrenLinks(definitionName, inputsElement.getChildren(), CONDITIONAL_RECEPTACLE_LINK, mergedPropertiesElement , "conditional-expression", "conditional-attribute"))
				changesMade = true;
			Element outputsElement = shapeElement.getChild("outputs");
			if ((outputsElement!=null) && visitChildrenLinks(definitionName, outputsElement.getChildren(), CONDITIONAL_RECEPTACLE_LINK, mergedPropertiesElement, "conditional-expression", "conditional-attribute"))
				changesMade = true;
			
			Element decoratorsElement = shapeElement.getChild("decorators");
			if (decoratorsElement!=null) {
				// Every decorators child is offered as a decorator link, including variable-text
				// and binary decorations; those lacking both target attributes return false
				// without a callback.
				if (visitChildrenLinks(definitionName, decoratorsElement.getChildren(), DECORATOR_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
					changesMade = true;
				
				if (visitVariableTextDecorators(definitionName, decoratorsElement, mergedPropertiesElement))
					changesMade = true;

				// Passes each child of the decorators container, and visitBinaryDecoratorLinks only
				// acts on those children named binary-decoration.
				for (Iterator decoratorIterator = decoratorsElement.getChildren().iterator(); decoratorIterator.hasNext();) {
					Element decoratorElement = (Element) decoratorIterator.next();
					if (visitBinaryDecoratorLinks(definitionName, decoratorElement, mergedPropertiesElement))
						changesMade = true;
				}
			}
		}

		return changesMade;
	}

	/**
	 * @return true if changes were made, false if not
	 */
	private boolean visitChildrenLinks(String definitionName, List childrenElements, LinkType type, Element properties, String pathAEtting, String attributeSetting) {
		boolean changesMade = false;
		for (Iterator iterator = childrenElements.iterator(); iterator.hasNext();) {
			Element linkElement = (Element) iterator.next();
        	if (visitLink(definitionName, type, linkElement, properties, pathAEtting, attributeSetting)) 
        		changesMade = true;
		}
		return changesMade;
	}

	
	/**
	 * Each compiled property is a link in its own right, and its compiler-operation-include and
	 * conditionally-compile children are links of their own kinds.
	 */
	private boolean visitCompiledProperties(String definitionName, List compiledPropertyElements, Element mergedPropertiesElement) {
		boolean changesMade = false;
		for (Iterator iterator = compiledPropertyElements.iterator(); iterator.hasNext();) {
			Element linkElement = (Element) iterator.next();
        	if (visitLink(definitionName, COMPILED_PROPERTY_LINK, linkElement, mergedPropertiesElement, "target-path", "target-attribute")) 
        		changesMade = true;
        	
        	if (visitChildrenLinks(definitionName, linkElement.getChildren("compiler-operation-include"), COMPILED_PROPERTY_OPERATION_LINK, mergedPropertiesElement, "target-path", "target-attribute"))
        		changesMade = true;

        	if (visitChildrenLinks(definitionName, linkElement.getChildren("conditionally-compile"), CONDITIONALLY_COMPILED_PROPERTY, mergedPropertiesElement, "target-path", "target-attribute"))
        		changesMade = true;

		}
		return changesMade;
	}
	
	/**
	 * @return true if changes were made, false if not
	 */
	private boolean visitLink(String definitionName, LinkType type, Element linkElement, Element properties, String pathAttribute, String attributeAttribute) {
		boolean changesMade = false;
		String path = linkElement.getAttributeValue(pathAttribute);
		String attribute = linkElement.getAttributeValue(attributeAttribute);
		
		Element currentElement = null;
		
		if ((path==null) || (attribute==null)) {
			// Reached only when at least one value is null, so equality here means both are null:
			// the element is not a link and no callback is made.
			if (path==attribute)
				return false;
			
			// With only one value present, the error is reported and processing still continues.
			// For example, target-path="prop" without target-attribute is reported, evaluated, and
			// then passed to the callback with a null attribute.
			interaction.reportError(definitionName+" microblock link ("+type+") has either the path or attribute null, but not both (as expected). Path: "+path+". Attribute: "+attribute);
		}

		try {
			if (path!=null) {
				// The expression is compiled anew for each link and evaluated with the merged
				// properties element as context, so relative paths start there.
				XPath target = XPath.newInstance(path);
				currentElement = (Element) target.selectSingleNode(properties);
			}
		} catch (JDOMException e) {} catch (Exception e) {
			interaction.reportError("Exception at "+definitionName+" "+pathAttribute+" "+attributeAttribute);
			e.printStackTrace();
		}
		
		try {
            // If the callback throws, the link's details and all its attributes are printed and
            // the link counts as unchanged.
            changesMade = interaction.processLink(definitionName, linkElement, type, path, attribute, pathAttribute, attributeAttribute, currentElement);
		}
		catch (Exception e) {
			System.out.println("Error at "+definitionName+" for type '"+type+"' path: '"+path+"' attribute: '"+attribute+"' pathAttribute: '"+pathAttribute+"' attributeAttribute: '"+attributeAttribute+"'");
			if (linkElement!=null) {
				System.out.println("<"+linkElement.getName()+">");
				for (Iterator iterator = linkElement.getAttributes().iterator(); iterator.hasNext();) {
					Attribute attr = (Attribute) iterator.next();
					System.out.println(attr.getName()+"='"+linkElement.getAttributeValue(attr.getName())+"'");
				}
			}
			
			e.printStackTrace();
		}
		
		return changesMade;
	}

	
	/**
	 * Creates the destination directory on first use and writes the document under the input
	 * file's name, replacing any earlier file of that name there; write failures are only printed.
	 */
	private void saveSource(File destinationDirectory, File definitionFile, Document definitionDocument) {
		if (!destinationDirectory.exists())
			destinationDirectory.mkdirs();
		
		File newDefinitionFile = new File(destinationDirectory, definitionFile.getName());
		try {
			
			FileOutputStream fileOutputStream = new FileOutputStream(newDefinitionFile);
			outputter.output(definitionDocument, fileOutputStream);
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Each variable child of a variable-text-decoration is a separate condition link that shares
	 * one link type.
	 */
	private boolean visitVariableTextDecorators(String definitionName, Element decoratorsElement, Element mergedPropertiesElement) {
		boolean changesMade = false;
		
		for (Iterator iterator = decoratorsElement.getChildren("variable-text-decoration").iterator(); iterator.hasNext();) {
			Element variableTextDecoratorElement = (Element) iterator.next();
			
			for (Iterator iterator2 = variableTextDecoratorElement.getChildren("variable").iterator(); iterator2.hasNext();) {
				Element variableLinkElement = (Element) iterator2.next();
				if (visitLink(definitionName, VARIABLE_TEXT_CONDITIONS_LINK, variableLinkElement, mergedPropertiesElement, "target-path", "target-attribute"))
					changesMade = true;
			}
		}
		
		return changesMade;
	}

	
	/**
	 * Visits the type-link, active-text-link and inactive-text-link children. Each link is
	 * optional, so a missing child is skipped.
	 */
	private boolean visitBinaryDecoratorLinks(String definitionName, Element decoratorsElement, Element mergedPropertiesElement) {
		String decoratorName = decoratorsElement.getName();
		if (!decoratorName.equals("binary-decoration")) return false;
		
		boolean changesMade = false;
		
		
		// All three links share BINARY_DECORATOR_LINK, so a callback has to tell them apart by the
		// link element's name.
		Element typeLinkElement = decoratorsElement.getChild("type-link");
		if (typeLinkElement != null && visitLink(definitionName, BINARY_DECORATOR_LINK, typeLinkElement, mergedPropertiesElement, "target-path", "target-attribute"))
		{
			changesMade = true;
		}
		
		Element activeTextLinkElement = decoratorsElement.getChild("active-text-link");
		if (activeTextLinkElement != null && visitLink(definitionName, BINARY_DECORATOR_LINK, activeTextLinkElement, mergedPropertiesElement, "target-path", "target-attribute"))
		{
			changesMade = true;
		}
			
		Element inactiveTextLinkElement = decoratorsElement.getChild("inactive-text-link");
		if (inactiveTextLinkElement != null && visitLink(definitionName, BINARY_DECORATOR_LINK, inactiveTextLinkElement, mergedPropertiesElement, "target-path", "target-attribute"))
		{
			changesMade = true;
		}
		
		return changesMade;
	}
	
	
	/**
	 * Both entry points resolve this name under the resources directory and, on change, write the
	 * copy into a "results" folder beside it.
	 */
	public static final String CONVERSION_XML = "conversion.xml";
	

	/**
	 * Uses a builder of its own and returns null when parsing fails. A missing microblocks element
	 * only prints a message and still returns the document.
	 */
	private Document getConversionDocument(File conversionFile) {
		Document conversionDocument = null;
		Element conversionRootElement = null;

		try {
			SAXBuilder builder = new SAXBuilder();
			conversionDocument = builder.build(conversionFile);
			conversionRootElement = conversionDocument.getRootElement().getChild("microblocks");
			if (conversionRootElement==null) {
				System.out.println("Error with conversion file!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conversionDocument;
	}
	
	/**
	 * Applies the same conversion-file handling as the full pass to a single pair. It returns
	 * before processing when the definitions directory cannot be listed, and saves conversion.xml
	 * only if this pair changed it.
	 */
	private void processSingleMicroblockDefinitions(File mergedDefinition, File sourceDefinition, File destinationDirectory) {
		File conversionFile = new File(Foundation.RESOURCES_DIRECTORY, CONVERSION_XML);
		Document conversionDocument = getConversionDocument(conversionFile);
		Element conversionRootElement = getConversionMicroblockRoot(conversionDocument);
		
		File[] libraries = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
		if (libraries==null) {
			System.out.println("Missing library directories.");
			return;
		}

		boolean changesMadeToConversionXML = false;

		boolean changes = processDefinitionFiles(destinationDirectory, mergedDefinition, sourceDefinition, conversionRootElement);
		if (changes)
			changesMadeToConversionXML = true;
		
		if (changesMadeToConversionXML)
			saveSource(new File(conversionFile.getParentFile(), "results"), conversionFile, conversionDocument);
		

	}

}

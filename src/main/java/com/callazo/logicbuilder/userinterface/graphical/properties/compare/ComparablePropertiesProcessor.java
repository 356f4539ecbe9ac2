/*
 * Builds a callback object and hands it to a MicroblockDefinitionProcessor, which drives the work
 * through the callback's methods. For each definition reported to processDefinition, setType reads
 * the merged core properties, finds the data and then the structure element, and writes a "type"
 * CHSTR under the source logic-builder root. The source comparable-properties element then loses
 * its "type" entry. Progress goes to standard output and errors are shown in a modal dialog.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionProcessor;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayNameInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom.Element;

public class ComparablePropertiesProcessor
{
	
	public ComparablePropertiesProcessor()
	{
		
	}

	public void process()
	{
		MyProcessInteraction interaction = new MyProcessInteraction();
		
		// The processor instance is not kept, so this class sees results only through the
		// interaction's callbacks.
		new MicroblockDefinitionProcessor(interaction);		
	}
	
	private class MyProcessInteraction implements MicroblockDefinitionProcessor.ProcessorInteraction
	{
		@Override
		public boolean processDefinition(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements, MicroblockDefinitionProcessor.KeyElements mergedKeyElements, File libraryDirectory)
		{
			readLogicBuilderProperties(definitionName, sourceKeyElements, mergedKeyElements);
			// Returns true even when setType fails.
			return true;
		}

		@Override
		public void reportError(String errorMessage)
		{
            JOptionPane.showMessageDialog(null, "Bad Mojo! - " + errorMessage, "Danger Will Robinson!", JOptionPane.ERROR_MESSAGE);
		}

		/**
		 * Path from the logic-builder DIR to the "type" CHSTR that setType creates; it is
		 * registered below as the only comparable path for "type".
		 */
		String typePath = "DIR[@reference-name='logic-builder']/CHSTR[@reference-name='type']";

		private void readLogicBuilderProperties(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements, MicroblockDefinitionProcessor.KeyElements mergedKeyElements)
		{
			ComparableProperties comparableProperties = new ComparableProperties();

			Element logicBuilderMainRoot = sourceKeyElements.getLogicBuilderMainRoot();
			
			// Reads from the merged elements but writes into the source main root.
			boolean didSet = setType(logicBuilderMainRoot, mergedKeyElements.getCoreProperties());			
			if(didSet)
			{
				System.out.println("Type set for " +  definitionName);				
			}
			else
			{
				System.out.println("Type NOT set for " + definitionName);								
			}
			
			// The "type" entry is always added, and the local ComparableProperties is not stored
			// or returned, so its only effect is through the hasValues check.
			List<PathWithDisplayName> comparablePaths = new ArrayList<PathWithDisplayName>();
			comparablePaths.add(new PathWithDisplayNameInstance(typePath, "type", "type"));
			comparableProperties.put("type", comparablePaths);
			System.out.println("added type path");
			if(comparableProperties.hasValues())
			{
				Element comparablePropertiesRoot = sourceKeyElements.getComparableProperties();
				if(comparablePropertiesRoot != null) // now that we have the type, we don't want to put this in the source anymore
				{
					// Finds the child tagged "name" = "type" and detaches it, which changes the
					// source document tree in place.
					Element type = JDomUtility.getChild(comparablePropertiesRoot, "name", "type");
					if(type != null)
					{
						type.detach();
					}
				}
			}			
		}
		
		/**
		 * Builds one property element holding one include per path, each carrying target-path and
		 * target-attribute, and appends it to the given root.
		 */
		private void addComparablePropertyElement(String name, List<PathWithDisplayName> paths, Element comparablePropertiesRoot)
		{
			Element propertyElement = new Element("property");
			propertyElement.setAttribute("name", name);
			
			for (Iterator<PathWithDisplayName> iterator = paths.iterator(); iterator.hasNext();)
			{
				PathWithDisplayName path = iterator.next();
				Element include = new Element("include");
				include.setAttribute("target-path", path.getPath());
				include.setAttribute("target-attribute", path.getAttribute());
				String displayNameKey = path.getDisplayNameKey();
				// display-name-key is written only when the key is neither null nor empty.
				if(displayNameKey != null && !"".equals(displayNameKey))
				{
					include.setAttribute("display-name-key", displayNameKey);					
				}
				propertyElement.addContent(include);				
			}
			
			comparablePropertiesRoot.addContent(propertyElement);				
			System.out.println("added comparable property = " + name);			
		}

	}
	
	/**
	 * Takes the first child of the core definition, steps to its data child and then its structure
	 * child (both matched on reference-name), and stores the structure element's tag name, not its
	 * reference-name, as the new CHSTR's value. It returns false at any missing step, and the
	 * catch also turns failures such as an empty child list (get(0) throws) into false.
	 */
	private boolean setType(Element logicBuilderRoot, Element coresDefinitionElement)
	{
		try
		{
			if(coresDefinitionElement == null)
			{
				return false;				
			}
			
			List<?> children = coresDefinitionElement.getChildren();
			if(children == null)
			{
				return false;
			}
			Element defRoot = (Element) children.get(0);
			Element dataElement = JDomUtility.getChild(defRoot, "reference-name", "data");
			if(dataElement == null)
			{
				return false;
			}
			Element structureElement = JDomUtility.getChild(dataElement, "reference-name", "structure");
			if(structureElement == null)
			{
				return false;
			}
			Element typeElement = JDomUtility.addElement(logicBuilderRoot, "CHSTR","reference-name","type");
			typeElement.setAttribute("value", structureElement.getName());
			return true;		
		}
		catch(Exception e)
		{
			return false;
		}
	}

    /**
     * Entry point that runs the processor on its own with no arguments.
     */
    public static void main( String... args )
    {
    	ComparablePropertiesProcessor propertiesProcessor = new ComparablePropertiesProcessor();
    	propertiesProcessor.process();
    }
    
}

/*
 * Applies default attribute values from "defaults.xml" in the microblock definitions directory to
 * the combined core block definitions. Each "microblock" entry names a definition and lists
 * "default" entries. A default carries target-path, target-attribute and value. Problems with a
 * definition, target or attribute are passed to the MicroblockGeneratorInteraction instead of
 * being thrown.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class DefaultsApplicator {
	
	private static final String LOGIC_BUILDER_PREFIX = "DIR[@reference-name='logic-builder']";
	public static final String CORE_PREFIX         = "DIR[@reference-name='core']";
	private static final String MICROBLOCK_TAG      = "microblock";
	private static final String DEFAULT_TAG         = "default";
	
	private static final String DEFAULTS_FILE_NAME = "defaults.xml";
	
	/**
	 * Receives the reports for missing definitions, targets and attributes.
	 */
	private MicroblockGeneratorInteraction interaction;
	
	public DefaultsApplicator(MicroblockGeneratorInteraction interaction){
		this.interaction = interaction;
	}
	
	/**
	 * Reads and parses the defaults file on every call, then handles its "microblock" children in
	 * order.
	 */
	public void applyDefaults(Element completeCBs){
		
		Element defaultsRootElement = getDefaultsRootElement();
		
		Iterator iterator = defaultsRootElement.getChildren(MICROBLOCK_TAG).iterator();
		
		while(iterator.hasNext()){
			Element defaultMicroblockElement = (Element) iterator.next();
			
			applyDefaults(defaultMicroblockElement, completeCBs);
		}
	}

	/**
	 * "CbProgram" is skipped. For any other definition, its defaults apply only if a BLKD with
	 * that reference-name exists in completeCBs.
	 */
	private void applyDefaults(Element defaultMicroblockElement, Element completeCBs){
		
		String definitionName = defaultMicroblockElement.getAttributeValue("definition");
		
		if (definitionName.equals("CbProgram")){
			return;
		}
		
		// Core Definition
		Element cbsMicroblockElement = JDomUtility.getChild(completeCBs, 
				"BLKD", "reference-name", definitionName);

		
		if(cbsMicroblockElement == null){
			interaction.reportMissingCoreDefinitionElement(definitionName, "Applying Defaults");
			return;
		}
		
		Iterator iterator = defaultMicroblockElement.getChildren(DEFAULT_TAG).iterator();
		
		while(iterator.hasNext()){
			Element defaultElement = (Element) iterator.next();
			
			applyDefaultToSingleMicroblock(definitionName, defaultElement, completeCBs);
		}
	}
	
	
	private void applyDefaultToSingleMicroblock(String definitionName, Element defaultElement, Element completeCBs){
		
		String path      = defaultElement.getAttributeValue("target-path");
		String attribute = defaultElement.getAttributeValue("target-attribute");
		String value     = defaultElement.getAttributeValue("value");
		
		
		// Paths under the logic-builder directory are ignored, so only core paths are applied.
		if (path.startsWith(LOGIC_BUILDER_PREFIX)){
			
			//TODO Only applying to core definitions at the moment.
			return;
		}
		
		
		// Strips the core prefix and the following separator character. For example,
		// "DIR[@reference-name='core']/BLKD[@reference-name='X']" becomes
		// "BLKD[@reference-name='X']", which is then evaluated from completeCBs.
		if(path.startsWith(CORE_PREFIX)){
			path = path.substring(CORE_PREFIX.length() + 1);
		}
				
		try {
	        XPath xPath = XPath.newInstance(path);
	        Element target = (Element) xPath.selectSingleNode(completeCBs);
	        
	        if(target == null){
	        	interaction.reportUnableToLocateCoreTargetElement(definitionName, path, "Applying Defaults");
	        	return;
	        }
	        	
	        // "value" may be created when absent, but any other attribute must already exist on
	        // the target, or the default is reported and skipped.
	        if(!attribute.equals("value") && target.getAttribute(attribute) == null){
				interaction.reportUnableToLocateCoreTargetAttribute(definitionName, path, attribute);
				return;
	        }
	        
	        target.setAttribute(attribute, value);
	        
        }catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Returns null when the file cannot be read or parsed.
	 */
	private Element getDefaultsRootElement() {
		try{
			File defaultFile = new File(Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY, DEFAULTS_FILE_NAME);
			SAXBuilder builder = new SAXBuilder();
	        Document document = builder.build(defaultFile);
	        
			return document.getRootElement();
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
}

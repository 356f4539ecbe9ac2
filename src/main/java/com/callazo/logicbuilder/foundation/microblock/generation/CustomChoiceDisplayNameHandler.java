/*
 * Marks editor fields whose property uses a user-selectable choice definition, by recording them
 * in a "customizable-choices" directory of the merged microblock document. The constructor caches
 * the lower-cased keys of every user choice from ChoiceEditor. markCustomChoiceFields then walks
 * the "editor-definition" tree depth first. For each qualifying "include", it resolves the target
 * property with XPath and compares that property's "definition" attribute against the cache. A
 * match appends an "include" entry under the logic-builder root.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class CustomChoiceDisplayNameHandler {

	/**
	 * Lower-cased user-choice keys, filled once per instance, so choices registered later are not
	 * seen by this handler.
	 */
	private List<String> customChoiceDefinitions;
	
	public CustomChoiceDisplayNameHandler(){
		customChoiceDefinitions = buildCustomizableDefinitions();
	}
	
	/**
	 * Public entry point: returns without change when the logic-builder root has no
	 * "editor-definition" directory.
	 */
	public void markCustomChoiceFields(String microblockDefinitionName, final Document mergedDocument){
		Element logicBuilderMainRoot = getLogicBuilderMainRoot(mergedDocument.getRootElement());
		
		Element editorDefinition = JDomUtility.getChild(logicBuilderMainRoot, "DIR", "reference-name", "editor-definition");
    	if(editorDefinition == null){
    		return;
    	}

    	markCustomChoiceFields(microblockDefinitionName, mergedDocument, editorDefinition);
	}
	
	/**
	 * Keys are lower-cased here and definitions are lower-cased before lookup, so matching ignores
	 * case, e.g. "YesNo" matches "yesno".
	 */
	private List<String> buildCustomizableDefinitions(){
		final List<String> definitions = new ArrayList<String>();
		
		List<ChoiceEditor.UserChoice> values = ChoiceEditor.getAllRnetUserChoices();
		
		ListUtil.forEach(values, new ListUtil.Operation<ChoiceEditor.UserChoice>() {
			
			@Override
			public void operate(ChoiceEditor.UserChoice userChoice) {
				definitions.add(userChoice.getKey().toLowerCase());
			}
		});
		
		return definitions;
	}
	
	
    /**
     * Recursive walk: each child is checked before its own children, so the whole subtree under
     * the editor definition is visited in document order.
     */
    private void markCustomChoiceFields(String microblockDefinitionName, final Document mergedDocument, Element editorDefinitionElement){
    	Iterator iterator = editorDefinitionElement.getChildren().iterator();
    	
    	while(iterator.hasNext()){
    		Element childElement = (Element) iterator.next();
    		
    	    handleCustomField(microblockDefinitionName,mergedDocument, customChoiceDefinitions, childElement);    	    
    	    
        	markCustomChoiceFields(microblockDefinitionName, mergedDocument, childElement);
    	}
    }
	
    /**
     * Only "include" elements that set both target-path and target-attribute, with the attribute
     * exactly "value", are candidates; anything else is skipped silently.
     */
    private void handleCustomField(String microblockDefinitionName, Document mergedDocument, List<String> customChoiceDefinitions, Element editorDefinitionElement){
	    	
	    if(!editorDefinitionElement.getName().equals("include")){
	    	return;
	    }
	    	
	    String path = editorDefinitionElement.getAttributeValue("target-path");
	    String attribute = editorDefinitionElement.getAttributeValue("target-attribute");
	    
	    if (path == null || attribute == null ) {
	    	return;
	    }
	    
	    if(!"value".equals(attribute)){
	    	return;
	    }
	    
	    // A path that finds no element is only logged and skipped, while a malformed XPath throws
	    // from getTargetPropertyElement and stops the whole walk.
	    Element targetElement = getTargetPropertyElement(mergedDocument.getRootElement(), path, microblockDefinitionName);
	    
	    if (targetElement == null) {
	    	System.out.println("Cannot find path " + path);
	    	
	    	return;
	    }
	    
	    String definition = targetElement.getAttributeValue("definition");
	    
	    if (definition == null) {
	    	return;
	    }
	    
	    definition = definition.toLowerCase();
	    
	    if (!customChoiceDefinitions.contains(definition)) {
	    	return;
	    }
    	
	    // There is no duplicate check, so two qualifying includes with the same path add two
	    // identical entries.
	    markCustomChoiceField(mergedDocument, path, attribute);
	}
	
	/**
	 * Creates the "customizable-choices" directory lazily on the first match, then adds an
	 * "include" carrying the same target-path and target-attribute as the editor entry.
	 */
	private void markCustomChoiceField(Document mergedDocument, String path, String attribute){
		Element logicbuilderRoot = getLogicBuilderMainRoot(mergedDocument.getRootElement());
		
    	Element customizableChoicesRoot = JDomUtility.getChild(logicbuilderRoot, "DIR", "reference-name", "customizable-choices");
    	
    	if(customizableChoicesRoot == null){
    		customizableChoicesRoot = JDomUtility.addElement(logicbuilderRoot, "DIR", "reference-name", "customizable-choices");
    	}
    	
    	Element pathElement = new Element("include");
    	customizableChoicesRoot.addContent(pathElement);
    	pathElement.setAttribute("target-path", path);
    	pathElement.setAttribute("target-attribute", attribute);
	}

	
    /**
     * The XPath is evaluated relative to the "properties" directory under the logic-builder root,
     * so target paths must be written from there. The result is the first matching node cast to
     * Element, or null when nothing matches. Any XPath failure is printed and rethrown as a
     * RuntimeException naming the path and definition.
     */
    public static Element getTargetPropertyElement(Element mergedDocumentRoot, String  targetPath, String definitionName){
        
        Element logicbuilderRoot = getLogicBuilderMainRoot(mergedDocumentRoot);
        
        Element propertiesRoot = JDomUtility.getChild(logicbuilderRoot, "DIR", "reference-name", "properties");
        
        try {
	        XPath xPath = XPath.newInstance(targetPath);
	        return (Element) xPath.selectSingleNode(propertiesRoot);
        }catch (Exception e){
        	e.printStackTrace();
        	throw new RuntimeException("Failed to locate target node at '" + targetPath + "' for " + definitionName);
        }
    }    

	
	private static Element getLogicBuilderMainRoot(Element mergedDocumentRoot){
        return JDomUtility.getChild(mergedDocumentRoot, "DIR", "reference-name", "logic-builder");
	}
	
}

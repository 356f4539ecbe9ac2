/*
 * Finds editor "include" entries that point at the same target-path and target-attribute more than
 * once. It lists those pairs in a new "duplicated-editor-properties" directory under the
 * logic-builder root. handleDuplicates drives it: a recursive scan fills a used list and a
 * duplicated list, and the duplicated list is then written out as "include" elements.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class DuplicateEditorPropertyHandler {

	/**
	 * If an editor definition exists, the output directory is always added, even when nothing is
	 * duplicated. Nothing is added when the editor definition is missing.
	 */
	public static void handleDuplicates(String microblockDefinitionName, Document microblockDocument){
		Element logicBuilderMainRoot = JDomUtility.getChild(microblockDocument.getRootElement(), 
				"DIR", "reference-name", "logic-builder");
		
		Element editorDefinition = JDomUtility.getChild(logicBuilderMainRoot, "DIR", "reference-name", "editor-definition");
    	if(editorDefinition == null){
    		return;
    	}

    	List<Path> duplicatedPaths = new ArrayList<Path>();
    	List<Path> usedPaths = new ArrayList<Path>();
    	
    	buildListOfUsedProperties(duplicatedPaths, usedPaths, editorDefinition);
    	
    	addDuplciatedPathsToDefinition(microblockDefinitionName, logicBuilderMainRoot, duplicatedPaths);
	}
	
	
	
	/**
	 * Depth-first scan of the editor tree. The first sighting of a pair goes into usedPaths and
	 * later sightings go into duplicatedPaths once. For example, three includes of the same pair
	 * yield one used entry and one duplicated entry. Membership relies on PathInstance equality.
	 */
	public static void buildListOfUsedProperties(List<Path> duplicatedPaths, List<Path> usedPaths, Element editorDefinitionElement){
    	Iterator iterator = editorDefinitionElement.getChildren().iterator();
    	
    	while(iterator.hasNext()){
    		Element childElement = (Element) iterator.next();
    		
    		if(childElement.getName().equals("include")){
	    		String path            = childElement.getAttributeValue("target-path");
	    		String attribute       = childElement.getAttributeValue("target-attribute");

				// Includes missing either attribute are ignored, though their children are still
				// scanned below.
				if (path != null && attribute != null ) {
					PathInstance pathInstance = new PathInstance(path, attribute);
					if(usedPaths.contains(pathInstance)){
						if(!duplicatedPaths.contains(pathInstance)) {
							duplicatedPaths.add(pathInstance);
						}
					}else{
						usedPaths.add(pathInstance);
					}
				}
    		}
    		
    		buildListOfUsedProperties(duplicatedPaths, usedPaths, childElement);
    	}
	}
	
	
	/**
	 * Output order follows the order in which each duplicate was first detected.
	 */
	private static void addDuplciatedPathsToDefinition(String microblockDefinitionName, Element logicBuilderMainRoot, List<Path> duplicatedPaths){
		
		Element duplicatedPropertiesElementRoot = new Element("DIR");
		duplicatedPropertiesElementRoot.setAttribute("reference-name", "duplicated-editor-properties");
		
		logicBuilderMainRoot.addContent(duplicatedPropertiesElementRoot);
    	
		if(!duplicatedPaths.isEmpty()){
	    	Iterator iterator = duplicatedPaths.iterator();

	    	while(iterator.hasNext()){
	    		Path path = (Path) iterator.next();
	    		
	    		Element duplicatedProperty = new Element("include");
	    		duplicatedProperty.setAttribute ("target-path", path.getPath());
	    		duplicatedProperty.setAttribute ("target-attribute", path.getAttribute());
	    		
	    		duplicatedPropertiesElementRoot.addContent(duplicatedProperty);
	    	}
     	}
	}
	
	
	
}

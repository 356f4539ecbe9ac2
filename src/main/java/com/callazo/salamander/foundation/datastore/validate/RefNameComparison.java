package com.callazo.salamander.foundation.datastore.validate;

import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the reference names found per logic, sequence and graphic identifier for a single option;
 * each map keeps one list per identifier.
 */
public class RefNameComparison {

	private String optionName = "";
	private HashMap<LogicIdentifier, List<String>> logicRefNameMap = new HashMap<LogicIdentifier, List<String>>();
 	private HashMap<SequenceIdentifier, List<String>> sequenceRefNameMap = new HashMap<SequenceIdentifier, List<String>>();
	private HashMap<GraphicIdentifier, List<String>> graphicRefNameMap = new HashMap<GraphicIdentifier, List<String>>();

	/**
	 * @return Returns the optionName.
	 */
	public String getOptionName() {
		return optionName;
	}
	/**
	 * @param s The optionName to set.
	 */
	public void setOptionName(String s) {
		this.optionName = s;
	}
	//Logic
	/**
	 * @return Returns the logicRefNameMap.
	 */
	public HashMap<LogicIdentifier, List<String>> getLogicReferenceNames() {
		return logicRefNameMap;
	}
	/**
	 * @param logicRefNameMap The logicRefNameMap to set.
	 */
	public void setLogicReferenceNames(HashMap<LogicIdentifier, List<String>> logicRefNameMap) {
		// Replaces the map instead of copying it, so later changes through the caller's reference
		// are seen here.
		this.logicRefNameMap = logicRefNameMap;
	}
	
	public void addLogicReferenceNames(LogicIdentifier id, List<String> logicRefNames){
		// A second call with the same identifier replaces the earlier list instead of merging the
		// two.
		logicRefNameMap.put(id , logicRefNames) ;
	}
	
	//Sequence
	/**
	 * @return Returns the sequenceRefNameMap.
	 */
	public HashMap<SequenceIdentifier, List<String>> getSequenceReferenceNames() {
		return sequenceRefNameMap;
	}
	/**
	 * @param sequenceRefNameMap The sequenceRefNameMap to set.
	 */
	public void setSequenceReferenceNames(HashMap<SequenceIdentifier, List<String>> sequenceRefNameMap) {
		this.sequenceRefNameMap = sequenceRefNameMap;
	}
	
	public void addSequenceReferenceNames(SequenceIdentifier id, List<String> sequenceRefNames){
		sequenceRefNameMap.put(id, sequenceRefNames);
	}
	
	//Graphic
	/**
	 * @return Returns the graphicRefNameMap.
	 */
	public HashMap<GraphicIdentifier, List<String>> getGraphicReferenceNames() {
		return graphicRefNameMap;
	}
	/**
	 * @param graphicRefNameMap The graphicRefNameMap to set.
	 */
	public void setGraphicReferenceNames(HashMap<GraphicIdentifier, List<String>> graphicRefNameMap) {
		this.graphicRefNameMap = graphicRefNameMap;
		
	}
	
	public void addGraphicReferenceNames(GraphicIdentifier id, List<String> graphicRefNames){
		graphicRefNameMap.put(id, graphicRefNames);
	}
	
	/**
	 * Validates a reference name to indicate whether it is valid (or not).
	 * 
	 * The validation only occurs on the base logic for the ICE.
	 * The case of the reference name is ignored.
	 *  
	 * @param referenceName reference name to test
	 * @return true if the reference name is a custom ref name for the base logic otherwise returns false.
	 */
	public boolean validateReferenceName(String referenceName){
		boolean found = false;
		
		// Only the list stored under the base identifier is checked; names known only to other
		// logic entries count as invalid.
		List<String> logicRefNames = logicRefNameMap.get(LogicIdentifier.base);
		if(logicRefNames != null){
			for(String logicRefName : logicRefNames){
				// Throws NullPointerException when referenceName is null and the base list is not
				// empty.
				if(referenceName.equalsIgnoreCase(logicRefName)){
					found = true;
				}
			}
		}
		
		return found;
		
	}
	
	
}

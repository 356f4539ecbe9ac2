/*
 * Implements every handler question by reporting UnknownDifference, the only unacceptable level
 * and the most severe, so no difference is excused. The one exception is default values, which are
 * handed to EquipmentComparator's straight comparison. ComparisonDifferenceHandlerConstants holds
 * the single instance as NO_DIFFERENCES_ALLOWED and falls back to it when a name lookup fails.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparator;

import java.util.List;

import org.jdom.Element;

/**
 * ComparisonDifferenceHandler which offers no ignored differences.
 */
public class NoDifferencesAcceptedDifferencesHandler implements ComparisonDifferenceHandler 
{

	/**
	 * Package-private, so only code in this package creates it; the constants class compares
	 * against its one instance with ==.
	 */
	NoDifferencesAcceptedDifferencesHandler() {
	}
	
	@Override
	public CompileVersion getCompileVersion()
	{
		// Having no version, it is kept by identity for every version and removed before searching
		// by version.
		return null;
	}

	@Override
	public String toString() {
		// This text is the key that ComparisonDifferenceHandlerConstants.get matches; changing it
		// changes which string selects this handler.
		return "No Differences Allowed";
	}
	
	@Override
	public DifferenceLevel getMicroblockDefaultValuesDifferenceLevel(String microblockReferenceName, String microblockDefinition, String attribute, String experimentalValue, String controlValue, boolean isCaseSensitive, Element controlElement) {
		// The result depends only on the two values and the case flag; the definition, names and
		// element are unused here.
		return EquipmentComparator.getStraightComparisonDifferenceLevel(experimentalValue, controlValue, isCaseSensitive);
	}

	@Override
	public DifferenceLevel getAttributeValuesDifferenceLevel(String attribute, String experimentalValue, String controlValue, Element controlElement, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement, String microblockDefinition) {
		// A caller asks only after finding a difference, so returning UnknownDifference keeps it;
		// getMostSevereDifference will never replace it with a lower level.
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromControl(String microblockDefinition, Element defaultElement, String expression, Librarian librarian) {
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromExperimental(String microblockDefinition, Element defaultElement, String expression) {
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingEquipmentInfoChild(Element controlEquipmentInfoElementChild, Element experimentalEquipmentInfoElementChild) {
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromExperimental(String microblockDefinition, Element controlElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement) {
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromControl(String microblockDefinition, Element experimentalElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement) {
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForOrderedChildrenDifference(Element controlElement, List controlChildren, Element experimentalElement, List experimentalChildren, ComparisonFeature comparisonFeature) {
		return DifferenceLevel.UnknownDifference;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForDefaultDifference(String microblockDefinition, Element experimentalDefaultsElement, Element controlDefaultsElement) {
		return DifferenceLevel.UnknownDifference;
	}
}

package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

import java.util.List;

import org.jdom.Element;

/**
 * This class is used to tell the Comparator which types of differences to ignore.
 *
 * Note that the methods in this class are defined such that any difference found by one of these methods must be
 * handled if the appropriate Error Level is returned.
 */
public interface ComparisonDifferenceHandler
{
	/**
	 * Gets the compile version number associated with the compilation differences which this handler will be handling.
	 * @return the CompileVersion associated with the compilation differences which this handler will be handling.
	 */
	public CompileVersion getCompileVersion();


    /**
     * Gets the DifferenceLevel based on the microblock default values from 2 different compiles.
     *
     * @param microblockReferenceName name of the microblock
     * @param microblockDefinition name of the microblock definition
     * @param attribute the attribute name of the default value
     * @param experimentalValue the EXPERIMENTAL default value, or null if the value is actually missing.
     * @param controlValue the CONTROL default value, or null if the value is actually missing.
     * @param isCaseSensitive indicates if strings should be compared case sensitively or not.
     * @param controlElement the default value element (used for handling special cases).
     * @return the DifferenceLevel for this information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getMicroblockDefaultValuesDifferenceLevel(String microblockReferenceName,
			String microblockDefinition, String attribute, String experimentalValue,
			String controlValue, boolean isCaseSensitive, Element controlElement);


    /**
     * Gets the DifferenceLevel for a GQL default value that is missing from the control version.
     *
     * @param microblockDefinition the name of the microblock definition
     * @param defaultElement the default value element.
     * @param expression the expression of the default value
     * @param librarian the current Librarian associated with the current class processing
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromControl(String microblockDefinition, Element defaultElement, String expression, Librarian librarian);


    /**
     * Gets the DifferenceLevel for a GQL default value that is missing from the experimental version.
     *
     * @param microblockDefinition the name of the microblock definition
     * @param defaultElement the default value element.
     * @param expression the expression of the default value
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromExperimental(String microblockDefinition, Element defaultElement, String expression);


    /**
     * Gets the DifferenceLevel based on if the equipment-info XML element from the control version is missing in the
     * experimental version and has been cleared to be missing (i.e., the difference is ignored)
     *
     * @param controlEquipmentInfoElementChild the child of the equipment-info XML element from the control version
     * @param experimentalEquipmentInfoElementChild the equipment-info XML element from the experimental version
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForMissingEquipmentInfoChild(Element controlEquipmentInfoElementChild, Element experimentalEquipmentInfoElementChild);


    /**
     * Gets the DifferenceLevel based on XML differences in general, in which a microblock
     * is a child of another microblock in the control version, but the child microblock is not found in the
     * experimental version, or the child is found in a different location in each version.
     *
     * @param microblockDefinition the name of the microblock definition
     * @param controlElement the control structure's parent microblock element
     * @param referenceName the name of the microblock association of interest
     * @param comparisonFeature the kind of element being compared (e.g., an element for a Input, a Text, a TVar, etc.)
     * @param experimentalMicroblockElement the root experimental microblock element
     * @param controlMicroblockElement the root control microblock element
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromExperimental(String microblockDefinition, Element controlElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement);




	/**
     * Gets the DifferenceLevel based on XML differences in general, in which a microblock
     * is a child of another microblock in the experimental version, but the child microblock is not found in the
     * control version, or the child is found in a different location in each version.
     *
     * @param microblockDefinition the name of the microblock definition
     * @param experimentalElement the experimental structure's parent microblock element
     * @param referenceName the name of the microblock association of interest
     * @param comparisonFeature the kind of element being compared (e.g., an element for a Input, a Text, a TVar, etc.)
     * @param experimentalMicroblockElement the root experimental microblock element
     * @param controlMicroblockElement the root control microblock element
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromControl(String microblockDefinition, Element experimentalElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement);


    /**
     * Gets the DifferenceLevel based on XML differences in general, in which a microblock
     * is a child of another microblock but the order of the children is different between the control and experimental.
     *
     * @param controlElement the control structure's parent microblock element
     * @param controlChildren the list of children of the control structure's parent microblock element
     * @param experimentalElement the experimental structure's parent microblock element
     * @param experimentalChildren the list of children of the experimental structure's parent microblock element
     * @param comparisonFeature the kind of element being compared
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForOrderedChildrenDifference(Element controlElement, List controlChildren, Element experimentalElement, List experimentalChildren, ComparisonFeature comparisonFeature);


    /**
     * Get the DifferenceLevel for the case when a part of a microblock's attributes is different, including when a part of it is missing.
     * For example, this function is called when comparing a jdom Element representing a microblock's attributes (such as Input, Text, TVar)
     * In the control and experimental compiles.
     * @param attribute name of the attribute that is different
     * @param experimentalValue the value for that particular attribute in the experimental microblock element
     * @param controlValue the value for that particular attribute in the control microblock element
     * @param controlElement the control jdom element
     * @param comparisonFeature the kind of element being compared
     * @param experimentalMicroblockElement the experimental jdom microblock element
     * @param controlMicroblockElement the control jdom microblock element
     * @param microblockDefinition the microblock definition for the microblock elements which contain the different attribute values.
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getAttributeValuesDifferenceLevel(String attribute, String experimentalValue, String controlValue, Element controlElement, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement, String microblockDefinition);


    /**
     * Gets the DifferenceLevel for a difference between the defaults elements of a microblock.
     *
     * @param microblockDefinition the name of the microblock definition
     * @param experimentalDefaultsElement the experimental defaults element
     * @param controlDefaultsElement the control defaults element
     * @return the DifferenceLevel for the information, such as "unknown difference", "ignored difference", etc.
     */
	public DifferenceLevel getDifferenceLevelForDefaultDifference(String microblockDefinition, Element experimentalDefaultsElement, Element controlDefaultsElement);



    /**
     * Enumeration used to distinguish the type of element being compared when a value for an attribute is different.
     */
    public enum ComparisonFeature
    {
        /**
         * Values are reported to handlers to say which part of the element tree differed; handlers
         * switch on them, so renaming one changes which differences they ignore.
         */
        RootElement,
        MicroblockDefaults,
        Other,
        /** Element for an entire microblock. */
        MicroblockRoot,
        PropertyPageText,
        /** For a microblock's location. */
        Extents,
        EditPrivilege,
        Text,
        /** Microblock-based input value. */
        Inputs,
        /** Microblock-based x-data value. */
        XData,
        /** Microblock-based tvar value. */
        TVars,
        DisplayOrder,
        ExecutionOrder,
        OCLPropertyTemplate,
        OCLLogicTemplate,
        OCLExec,
        OCLData,
        OCLInputs,
        OCLOutputs,
        OCLPGRPChildren,
    }
}

package com.callazo.cprunner;

import java.util.List;

/**
 * Represents the representation of a microblock's configuration
 * that is used by the controller and maintains data used by the workbench.
 * 
 * This interface is a superset of the MicroblockData class
 * that is used by the controller. This latter class will
 * need to be modified if any changes are made in the
 * interface.
 * 
 */
public interface MicroblockData
{
    /*
     * Returns the current value of the given field. (If the field is
     * linked to another microblock input, the value will be null.)
     */
    String getValue(String fieldName);

    /**
     * Returns the reference name for this microblock.
     * This is the XML file's reference-name, e.g. "block101"
     */
    String getReferenceName();

    /**
     * Returns the name the microblock code was given when defined.
     * This is the XML file's object-name, e.g. "vavcpu"
     */
    String getMicroblockDefinitionName();

	/**
	 * Gets the list of this microblock's fields.
	 */
    List getInputs();
}

package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;

/**
 * 
 * CLASS TO KEEP TRACK OF EACH MULTI STATE TOGGLE CONTROL VALUE AND ITS DESCRIPTION
 * AND ITS OPTIONAL FUNCTION KEY ASSIGNMENT
 */

public class BacviewMultiStateValue {

	private String value;
	private String description;

	private BacviewConstants.FUNCTION_KEY functionKey = BacviewConstants.FUNCTION_KEY.NONE; // function keys linked to values
	private boolean hasFunctionKeyAssignment = false;
	
	/**
	 * True only when built with the function-key constructor; setFunctionKey does not change it.
	 */
	public boolean hasFunctionKeyAssignment() { return hasFunctionKeyAssignment; }
	
	public BacviewMultiStateValue(String value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public BacviewMultiStateValue(String value, String description, BacviewConstants.FUNCTION_KEY key) {
		this(value, description); // also set the value and the description
		this.functionKey = key;
		this.hasFunctionKeyAssignment = true; 
	}

	/**
	 * Empty value and description with no function key assigned.
	 */
	public BacviewMultiStateValue() {
		this.value = "";
		this.description = "";
		this.functionKey = BacviewConstants.FUNCTION_KEY.NONE;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// key press assignment
	public BacviewConstants.FUNCTION_KEY getFunctionKey() {
		return functionKey;
	}

	// key press assignment
	public void setFunctionKey(BacviewConstants.FUNCTION_KEY functionKey) {
		this.functionKey = functionKey;
	}

	/**
	 * The copy keeps the key only if one was assigned at construction, so a key set later via
	 * setFunctionKey is dropped.
	 */
	public BacviewMultiStateValue copy() {
		if (hasFunctionKeyAssignment)
			return new BacviewMultiStateValue(this.value, this.description, this.functionKey);
		else 
			return new BacviewMultiStateValue(this.value, this.description);
	}

    /**
     * Case-insensitive, so "nop" and "Nop" also count.
     */
    public boolean isNOPValue() {
        if ("NOP".equalsIgnoreCase(this.value)) {
            return true;
        }
        return false;
    }    
    
}

package com.callazo.green.addonsupport.bacnet;

/**
 * Is thrown when a ReadPropertyRequest gets no value.
 */
public class MissingPropertyException extends BACnetException {

	/**
	 * Always reports class property and code unknownProperty, whatever the message says.
	 */
	public MissingPropertyException(String s) {
        super(ErrorClasses.property, ErrorCodes.unknownProperty, s, null);
	}
	public MissingPropertyException(String s, Throwable t) {
        super(ErrorClasses.property, ErrorCodes.unknownProperty, s, t);
    }
}

/*
 * Lets a card supply the resource key for the Next button's label.
 */
package com.callazo.green.builder.userinterface.graphical.system;

public interface NextCardLabelIdentifier
{
    String getNextButtonResourceKey();
    
}

/*
 * Contract asking whether choices should be imported.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

public interface ImportChoicesInteraction
{
   public boolean importChoices();
}

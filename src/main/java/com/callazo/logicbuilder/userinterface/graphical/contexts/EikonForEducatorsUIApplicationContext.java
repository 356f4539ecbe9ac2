/*
 * Adds the Swing-facing parts to EikonForEducatorsApplicationContext: an icon from
 * logic-builder.gif looked up through the language info, a fixed application type string, and
 * plugins switched off.
 */
package com.callazo.logicbuilder.userinterface.graphical.contexts;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.contexts.EikonForEducatorsApplicationContext;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import javax.swing.ImageIcon;

public class EikonForEducatorsUIApplicationContext extends EikonForEducatorsApplicationContext implements Application.UIApplicationContext
{
    @Override
  public ImageIcon getImageIcon(LanguageInfo languageInfo)
  {
      return languageInfo.getImageIcon("logic-builder.gif");
  }
    
    /**
     * Returns the same constant on every call, whatever the language.
     */
    public String getApplicationType()
    {
        return "eikonforeducators";
    }

    @Override    
    public boolean usesPlugins()
    {
        return false;
    }
    
}

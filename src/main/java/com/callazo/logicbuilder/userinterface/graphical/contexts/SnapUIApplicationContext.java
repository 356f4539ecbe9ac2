/*
 * Extends SnapApplicationContext with the UI methods of Application.UIApplicationContext, taking
 * its icon from programming.png through the language info and reporting that plugins are used.
 */
package com.callazo.logicbuilder.userinterface.graphical.contexts;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.contexts.SnapApplicationContext;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import javax.swing.ImageIcon;

public class SnapUIApplicationContext extends SnapApplicationContext implements Application.UIApplicationContext
{
  @Override
  public ImageIcon getImageIcon(LanguageInfo languageInfo)
  {
      return languageInfo.getImageIcon("programming.png");
  }

    @Override
    public boolean usesPlugins()
    {
        return true;
    }
}

/*
 * Gives LogicBuilderApplicationContext the UI methods of Application.UIApplicationContext: the
 * logic-builder.gif icon, looked up through the given language info, and plugins switched on.
 */
package com.callazo.logicbuilder.userinterface.graphical.contexts;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import javax.swing.ImageIcon;

public class LogicBuilderUIApplicationContext extends LogicBuilderApplicationContext implements Application.UIApplicationContext
{
  @Override
  public ImageIcon getImageIcon(LanguageInfo languageInfo)
  {
      return languageInfo.getImageIcon("logic-builder.gif");
  }

    @Override
    public boolean usesPlugins()
    {
        return true;
    }
}

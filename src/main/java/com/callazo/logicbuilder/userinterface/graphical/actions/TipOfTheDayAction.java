/*
 * Shows the tip of the day using the app.tips resource and tip texts made by
 * LogicBuilderTipFactory. The menu action always calls the static displayTipOfTheDay with
 * forceShow true. Other callers can pass their own flag. No tip state is kept in the action,
 * because each call builds a new TipOfTheDay and dialog.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.HTMLTipInfoInteraction;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;
import com.callazo.green.common.ui.HTMLTipOfTheDayDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderTipFactory;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFrame;

/**
 * Action that handles displaying the tip of the day using the standard mechanism in
 * the Tip of the Day library
 */

public class TipOfTheDayAction extends InternationalizedAbstractAction
{
  private JFrame parent;
  private LanguageInfo languageInfo;
  private Foundation.ApplicationContext applicationContext;

  public TipOfTheDayAction(JFrame parent, LanguageInfo languageInfo, Foundation.ApplicationContext applicationContext)
  {
    super(languageInfo, "tip-of-the-day", "resources/toolbar/empty.gif", "tip-of-the-day-mnemonic", null, null);
    this.parent = parent;
    this.languageInfo = languageInfo;
    this.applicationContext = applicationContext;
  }

  public void actionPerformed(ActionEvent e)
  {
    // The menu path always passes true for forceShow, together with the parent frame, language and
    // context stored at construction.
    displayTipOfTheDay(parent, languageInfo, true, applicationContext);
  }

  public static void displayTipOfTheDay(JFrame parent, LanguageInfo languageInfo, boolean forceShow, Foundation.ApplicationContext applicationContext)
  {
    File tipsDirectory = getTipsFile();
    // The tips location, the HTML tip info built from the literal arguments shown, and a factory
    // bound to the given language and context are combined into a new TipOfTheDay for each call.
    TipOfTheDay tipOfTheDay = new TipOfTheDay(tipsDirectory, new HTMLTipInfoInteraction("LogicBuilder", 1), new LogicBuilderTipFactory(languageInfo, applicationContext));
    HTMLTipOfTheDayDialog tipd = new HTMLTipOfTheDayDialog(tipOfTheDay);
    // The parent frame, language and forceShow flag are passed through to the dialog's show.
    tipd.show(parent, languageInfo, forceShow);
  }

  @SuppressWarnings({"WeakerAccess"})
  public static File getTipsFile()
  {
    // The path is built from Foundation.RESOURCES_DIRECTORY and the fixed name app.tips.
    // displayTipOfTheDay passes it on as its tips location.
    return new File(Foundation.RESOURCES_DIRECTORY, "app.tips");
  }
}

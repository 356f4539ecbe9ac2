/*
 * Adapts a shared LanguageFontPanel to the preferences dialog and feeds it language and font
 * settings from the InternationalizationLord. preDisplay records the current locale and loads the
 * panel with the lord's font relations and current language. postDisplay forwards the save flag.
 * On save, it makes the panel's chosen default locale the application language. The panel calls
 * back through the Interaction methods to read and set the default locale.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.LanguageFontPanel;

import java.awt.Component;
import java.util.Locale;

public class LogicBuilderLanguageFontPanel implements PreferencesDialog.PreferencesPanel, LanguageFontPanel.Interaction
{
   // ivar's **************************************************************************************
   private LanguageFontPanel languageFontPanel;
   private InternationalizationLord internationalizationLord;
   private Locale currentLocale;

   //**********************************************************************************************
   // Construction
   
   
   public LogicBuilderLanguageFontPanel(InternationalizationLord internationalizationLord)
   {
      this.internationalizationLord = internationalizationLord;
      // Passes this object as the panel's callback for the Interaction methods.
      languageFontPanel = new LanguageFontPanel(this);
   }

   //**********************************************************************************************
   // PreferencesPanel implementation

   public Component getComponent()
   {
      return languageFontPanel.getMainPanel();
   }

   public String getTabNameResourceKey()
   {
      return "fonts-title";
   }

   public void preDisplay()
   {
      currentLocale = internationalizationLord.getCurrentApplicationLanguageInfo().getLocale();
      // Both arguments are fetched fresh, so each showing starts from the lord's current relations
      // and language.
      languageFontPanel.preDisplay(internationalizationLord.getLanguageFontRelations(), internationalizationLord.getCurrentApplicationLanguageInfo());
   }

   public void postDisplay(boolean saveSettings)
   {
      // The panel handles its own save or cancel first. Only then is its chosen default locale
      // read back.
      languageFontPanel.postDisplay(saveSettings);
      if (saveSettings)
      {
         Locale newLocale = languageFontPanel.getDefaultLocale();
         // Turns the chosen locale into a LanguageInfo and installs it as the application
         // language.
         LanguageInfo newLanguageInfo = internationalizationLord.getLanguageInfo(newLocale);
         internationalizationLord.setCurrentApplicationLanguageInfo(newLanguageInfo);
      }
   }

   public void languageInfoChanged(LanguageInfo languageInfo)
   {
      languageFontPanel.languageInfoChanged(languageInfo);
   }

   //**********************************************************************************************
   // LanguageFontPanel.Interaction

   public Locale getDefaultLocale()
   {
      return internationalizationLord.getCurrentApplicationLanguageInfo().getLocale();
   }

   public void setDefaultLocale(Locale locale)
   {
      // Sets the locale on the lord directly, while postDisplay installs a full LanguageInfo.
      internationalizationLord.setCurrentLocale(locale);
   }

   public String getHelpID() {
      // This tab has no help topic.
      return null;
   }

}

/*
 * Builds a preferences tab with three check boxes and moves their values between those boxes and
 * stored settings. preDisplay copies the stored values into the boxes. postDisplay(true) writes
 * the boxes back, while postDisplay(false) leaves every setting as it was. Two settings live in
 * the user Preferences node for this class's package and are read and written through the static
 * accessors. The third is read and written through SwingMergeInteraction. The accessors are public
 * and static, so callers need no panel instance to read or change the same values the tab edits.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class GeneralPreferencesPanel implements PreferencesDialog.PreferencesPanel
{
   // preference property names *******************************************************************
   private static final String AUTO_CONVERT_SPACES_TO_UNDERSCORES = "auto-convert-spaces-to-underscores";
   /**
    * Used twice: as the stored preference key and as the label resource key of the metric check
    * box.
    */
   private static final String CREATE_NEW_CONTROL_PROGRAMS_AS_METRIC = "create-new-control-programs-as-metric";

   // ivar's **************************************************************************************
   private JPanel mainPanel;
   private InternationalizedCheckBox convertSpacesToUnderscoresCheckBox, metricCheckBox, showMergeConflictsOnPaste;

   //**********************************************************************************************
   // Construction helpers
   
   public GeneralPreferencesPanel(LanguageInfo languageInfo)
   {
      setupUI(languageInfo);
   }

   private void setupUI(LanguageInfo languageInfo)
   {
      mainPanel = new JPanel();
      // Children stack top to bottom, and the 10-pixel empty border pads all four sides of the
      // tab.
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

      // Each string is a resource key that the box resolves to a label in the given language.
      metricCheckBox = new InternationalizedCheckBox(CREATE_NEW_CONTROL_PROGRAMS_AS_METRIC, languageInfo);
      convertSpacesToUnderscoresCheckBox = new InternationalizedCheckBox("convert-spaces-to-underscores-automatically", languageInfo);
      showMergeConflictsOnPaste = new InternationalizedCheckBox("show-reference-name-conflicts-after-pasting-microblocks", languageInfo);

      JPanel inner = new JPanel();
      inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
      inner.add(metricCheckBox);
      inner.add(Box.createVerticalStrut(10));
      inner.add(convertSpacesToUnderscoresCheckBox);
      inner.add(Box.createVerticalStrut(10));
      inner.add(showMergeConflictsOnPaste);

      // Putting the column in WEST keeps the boxes at their preferred width on the left; the glue
      // added without a constraint lands in CENTER and takes the spare width.
      JPanel outter = new JPanel(new BorderLayout());
      outter.add(inner, BorderLayout.WEST);
      outter.add(Box.createHorizontalGlue());
      // The strut gives top spacing and the trailing vertical glue soaks up extra height, so the
      // boxes stay at the top when the dialog grows.
      mainPanel.add(Box.createVerticalStrut(10));
      mainPanel.add(outter);
      mainPanel.add(Box.createVerticalGlue());
   }

   public void preDisplay()
   {
      // Reloads from storage on every showing, so edits left in the boxes after a cancel are
      // replaced by the stored values.
      convertSpacesToUnderscoresCheckBox.setSelected(getConvertSpacesToUndersoresSetting());
      metricCheckBox.setSelected(getCreateNewControlProgramsAsMetricSetting());
      showMergeConflictsOnPaste.setSelected(SwingMergeInteraction.displayConflictsToUser());
   }

   public Component getComponent()
   {
      return mainPanel;
   }

   public String getTabNameResourceKey()
   {
      return "general-preferences-title";
   }

   public void postDisplay(boolean save)
   {
      // Only a save writes back. Otherwise the boxes keep their edited state until the next
      // preDisplay overwrites it.
      if (save)
      {
         setConvertSpacesToUndersoresSetting(convertSpacesToUnderscoresCheckBox.isSelected());
         setCreateNewControlProgramsAsMetricSetting(metricCheckBox.isSelected());
         SwingMergeInteraction.displayConflictsToUser(showMergeConflictsOnPaste.isSelected());
      }
   }

   public void languageInfoChanged(LanguageInfo languageInfo)
   {
      // Relabels each box in the new language without rebuilding the layout.
      convertSpacesToUnderscoresCheckBox.languageInfoChanged(languageInfo);
      metricCheckBox.languageInfoChanged(languageInfo);
      showMergeConflictsOnPaste.languageInfoChanged(languageInfo);
   }

   public static boolean getConvertSpacesToUndersoresSetting()
   {
      // userNodeForPackage yields the node for this package. False is returned when the key was
      // never written.
      Preferences prefs = Preferences.userNodeForPackage(GeneralPreferencesPanel.class);
      return prefs.getBoolean(AUTO_CONVERT_SPACES_TO_UNDERSCORES, false);
   }

   public static void setConvertSpacesToUndersoresSetting(boolean convert)
   {
      Preferences prefs = Preferences.userNodeForPackage(GeneralPreferencesPanel.class);
      prefs.putBoolean(AUTO_CONVERT_SPACES_TO_UNDERSCORES, convert);
   }

   public static boolean getCreateNewControlProgramsAsMetricSetting()
   {
      Preferences prefs = Preferences.userNodeForPackage(GeneralPreferencesPanel.class);
      return prefs.getBoolean(CREATE_NEW_CONTROL_PROGRAMS_AS_METRIC, false);
   }

   public static void setCreateNewControlProgramsAsMetricSetting(boolean isMetric)
   {
      Preferences prefs = Preferences.userNodeForPackage(GeneralPreferencesPanel.class);
      prefs.putBoolean(CREATE_NEW_CONTROL_PROGRAMS_AS_METRIC, isMetric);
   }

   /**
    * Help topic id for this tab.
    */
   public String getHelpID() {
      return "preferences_general";
   }

}

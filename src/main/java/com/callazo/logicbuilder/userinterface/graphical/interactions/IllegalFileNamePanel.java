/*
 * Panel stacking a localized illegal-file-name warning, the reason text and a checkbox for
 * converting spaces to underscores automatically. The checkbox starts from the general preference,
 * and close() writes its state back.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.preferences.GeneralPreferencesPanel;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IllegalFileNamePanel extends JPanel
{
   private JLabel warningLabel;
   private JLabel reasonLabel;
   private JCheckBox autoCorrectCheckBox;

   public IllegalFileNamePanel(LanguageInfo languageInfo, String reason)
   {
      setupUI(languageInfo, reason);
   }

   private void setupUI(LanguageInfo languageInfo, String reason)
   {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      warningLabel = new JLabel(languageInfo.getText("file-name-is-illegal"));
      reasonLabel = new JLabel(reason);
      autoCorrectCheckBox = new JCheckBox(languageInfo.getText("convert-spaces-to-underscores-automatically"));
      // Preset from the stored preference, so the user sees their previous choice.
      autoCorrectCheckBox.setSelected(GeneralPreferencesPanel.getConvertSpacesToUndersoresSetting());
      add(warningLabel);
      add(reasonLabel);
      // A 10-pixel gap separates the checkbox from the two text lines.
      add(Box.createVerticalStrut(10));
      add(autoCorrectCheckBox);
   }

   public boolean isAutoCorrectSelected()
   {
      return autoCorrectCheckBox.isSelected();
   }

   public void close()
   {
      // Only this call persists the checkbox state; if close() is not called, the user's change is
      // lost.
      GeneralPreferencesPanel.setConvertSpacesToUndersoresSetting(isAutoCorrectSelected());
   }
}

/*
 * Edits default permission settings in a preferences tab and stores them in DefaultFormatVersion
 * and PermissionsMarkerHolder. The PermissionsPanel is built on the first preDisplay and reused
 * afterwards. Every preDisplay loads a new DefaultPermissionsEditor built from the template marker
 * and the stored format version, so edits left unsaved from a cancel are discarded. On save,
 * postDisplay reads the editor's settings and writes the format version and vendor permissions,
 * saving each store.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.DefaultPermissionsEditor;
import com.callazo.green.common.foundation.permissions.FilePermissionsEditor;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.ui.permissions.PermissionsPanel;
import com.callazo.logicbuilder.userinterface.graphical.PermissionsMarkerHolder;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PermissionsPreferencesPanel implements PreferencesDialog.PreferencesPanel
{
   private PermissionsMarkerHolder permissionsMarkerHolder;
   private LanguageInfo currentApplicationLanguageInfo;
   private DefaultFormatVersion defaultFormatVersion;

   /**
    * Created eagerly so getComponent works before the first preDisplay, although the panel is
    * empty until then.
    */
   private JPanel mainPanel = new JPanel(new BorderLayout());
   private PermissionsPanel<DefaultPermissionsEditor> permissionsPanel;

   public PermissionsPreferencesPanel(PermissionsMarkerHolder permissionsMarkerHolder, LanguageInfo currentApplicationLanguageInfo, DefaultFormatVersion defaultFormatVersion)
   {
      this.permissionsMarkerHolder = permissionsMarkerHolder;
      this.currentApplicationLanguageInfo = currentApplicationLanguageInfo;
      this.defaultFormatVersion = defaultFormatVersion;
   }

   public void preDisplay()
   {
      // The panel is built once; later showings only reload it.
      if (permissionsPanel == null)
      {
         // Uses the language passed to the constructor.
         permissionsPanel = new PermissionsPanel(currentApplicationLanguageInfo, false);
         mainPanel.add(permissionsPanel, BorderLayout.NORTH);
         mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      }
      DefaultPermissionsEditor defaultEditor = new DefaultPermissionsEditor(Manager.getManagerInstance(), permissionsMarkerHolder.getTemplateMarker(), ProcessIdentity.Equipment, new PermissionsEditor.StandardLicensingConfiguration());
      // Starts the editor from the enabled flag of the stored format version.
      defaultEditor.initialize(defaultFormatVersion.getFormatVersion().arePermissionsEnabled());
      permissionsPanel.load(defaultEditor, null);
   }

   public Component getComponent()
   {
      return mainPanel;
   }

   public String getTabNameResourceKey()
   {
      return "default.permission.permissions.tab.name";
   }

   public void postDisplay(boolean save)
   {
      if (save)
      {
         FilePermissionsEditor.PermissionsInfo currentSettings =  permissionsPanel.getEditor().getSettingsForSave();
         // A null result leaves both stores untouched.
         if (currentSettings != null)
         {
            // Each store is saved right after it is updated: the format version first, then the
            // marker holder.
            defaultFormatVersion.setFormatVersion(currentSettings.getFormatVersion());
            defaultFormatVersion.save();
            permissionsMarkerHolder.setPermission(currentSettings.supportedVendors, currentSettings.arePermissionsEnabled);
            permissionsMarkerHolder.save();
         }
      }
   }

   public void languageInfoChanged(LanguageInfo languageInfo)
   {
      // Before the first preDisplay there is no panel to relabel, so the call does nothing.
      if (permissionsPanel != null)
      {
         permissionsPanel.languageInfoChanged(languageInfo);
      }
   }

   public String getHelpID() {
      // Help topic id for this tab.
      return "preferences_permissions";
   }
}

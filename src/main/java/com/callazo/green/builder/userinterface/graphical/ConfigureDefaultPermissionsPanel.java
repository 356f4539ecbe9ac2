/*
 * Builds a preferences tab that edits the permissions new views get by default and writes them
 * back when applied. The constructor makes a DefaultPermissionsEditor for the given template
 * marker with ProcessIdentity.Views and standard licensing. It seeds the editor from whether the
 * stored default format version has permissions enabled, then loads it into the panel. apply reads
 * the settings back from the panel's editor, saves the format version, and passes the active
 * permissions and supported vendors to Manager for the marker. Last, it saves the marker to the
 * user preferences node of Foundation's package.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.DefaultPermissionsEditor;
import com.callazo.green.common.foundation.permissions.FilePermissionsEditor;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.ui.permissions.PermissionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The preferences tab with the permissions new views get by default: the vendors they are for and
 * whether permissions are on. Applying stores the template marker and the default file format.
 */
public class ConfigureDefaultPermissionsPanel implements PreferencesDialog.PreferencesDialogInterface
{
    /**
     * Shared between the constructor and apply: the marker whose permissions, vendors and
     * enabled-by-default flag are set and then saved.
     */
    private final TemplateMarker templateMarker;
    private final LanguageInfo languageInfo;
    /**
     * Read once in the constructor to seed the editor's enabled state, then overwritten and saved
     * by apply.
     */
    private final DefaultFormatVersion defaultFormatVersion;
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * apply asks this panel for its current editor to get the settings to store.
     */
    private final PermissionsPanel<DefaultPermissionsEditor> permissionsPanel;

    public ConfigureDefaultPermissionsPanel(TemplateMarker templateMarker, LanguageInfo languageInfo, DefaultFormatVersion defaultFormatVersion)
    {
        this.templateMarker = templateMarker;
        this.languageInfo = languageInfo;
        this.defaultFormatVersion = defaultFormatVersion;

        permissionsPanel = new PermissionsPanel<DefaultPermissionsEditor>(languageInfo, false);
        // In the NORTH slot of a BorderLayout the panel keeps its preferred height at the top of
        // the tab instead of stretching to fill it.
        mainPanel.add(permissionsPanel, BorderLayout.NORTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        DefaultPermissionsEditor editor = new DefaultPermissionsEditor(Manager.getManagerInstance(), templateMarker,
                ProcessIdentity.Views, new PermissionsEditor.StandardLicensingConfiguration());
        // The editor starts from the enabled flag of the stored default format version, so the tab
        // opens on what apply last saved.
        editor.initialize(defaultFormatVersion.getFormatVersion().arePermissionsEnabled());
        permissionsPanel.load(editor, null);
    }

    @Override
    public String toString()
    {
        // The tab's label is looked up in the language resources on each call.
        return languageInfo.getText("default.permission.permissions.tab.name");
    }

    public String getHelp()
    {
        return "preferences_permissions";
    }

    public Component getDisplay()
    {
        return mainPanel;
    }

    /**
     * Stores the edited defaults; nothing is stored when the editor has no settings to save.
     */
    public void apply()
    {
        FilePermissionsEditor.PermissionsInfo settings = permissionsPanel.getEditor().getSettingsForSave();
        if (settings == null)
            return;
        // The format version is set and saved before the permission calls that can throw, so it is
        // stored even when setting the permissions fails.
        defaultFormatVersion.setFormatVersion(settings.getFormatVersion());
        defaultFormatVersion.save();
        try
        {
            // If setPermissions throws, the enabled-by-default flag on the next line is not set;
            // the exception is printed and the method goes on to store the vendors and save.
            Manager.setPermissions(templateMarker, settings.supportedVendors.getActivePermissions());
            templateMarker.setArePermissionsEnabledByDefault(settings.arePermissionsEnabled);
        }
        catch (PermissionsException e)
        {
            e.printStackTrace();
        }
        // Runs whether or not the try block threw.
        Manager.setSupportedVendors(templateMarker, settings.supportedVendors);
        // Saved last so the stored marker holds the permissions, flag and vendors set above.
        templateMarker.save(Preferences.userNodeForPackage(Foundation.class));
    }

    public boolean shouldUse()
    {
        return true;
    }
}

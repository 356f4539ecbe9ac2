package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.FilePermissionsEditor;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.Securable;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.FormatVersionable;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the permissions dialog on the current item (a file being edited) and stores what the user
 * accepts. Subclasses say what the current item is and how its permissions are stored.
 *
 * @param <T> the kind of item
 */
public abstract class AbstractEditPermissionsAction<T> extends InternationalizedAbstractAction implements PermissionsStatusBarComponent.EditPermissionsInteraction
{
    /**
     * The item to edit, with its vendors and format version.
     */
    protected class PermissionsInfo
    {
        /**
         * The item may be of any type; only a Securable item can be shown read-only.
         */
        private final T item;
        private final SupportedVendors supportedVendors;
        private final FormatVersionable formatVersionable;

        /**
         * @param action the action the info is for
         */
        public PermissionsInfo(AbstractEditPermissionsAction<T> action, T item, SupportedVendors supportedVendors, FormatVersionable formatVersionable)
        {
            this.item = item;
            this.supportedVendors = supportedVendors;
            this.formatVersionable = formatVersionable;
        }

        public T getItem()
        {
            return item;
        }

        public SupportedVendors getSupportedVendors()
        {
            return supportedVendors;
        }

        public FormatVersion getFormatVersion()
        {
            // A null FormatVersionable or a null version is treated as
            // FormatVersion.WithoutPermissions, so callers never get null.
            FormatVersion version = formatVersionable == null ? null : formatVersionable.getFormatVersion();
            return version == null ? FormatVersion.WithoutPermissions : version;
        }
    }

    private final Window parent;
    private final TemplateMarker templateMarker;
    private final ProcessIdentity processIdentity;
    private final PermissionsDialog.HelpInteraction helpInteraction;

    protected AbstractEditPermissionsAction(Window parent, LanguageInfo languageInfo, TemplateMarker templateMarker, ProcessIdentity processIdentity,
                                            PermissionsDialog.HelpInteraction helpInteraction)
    {
        super(languageInfo, "permissions.edit.action");
        this.parent = parent;
        this.templateMarker = templateMarker;
        this.processIdentity = processIdentity;
        this.helpInteraction = helpInteraction;
    }

    /**
     * @return the current item, null when there is none
     */
    protected abstract PermissionsInfo getPermissionInfo();

    /**
     * Called only after the user pressed OK on an item that is not read-only, and only when the
     * editor gave settings to save.
     */
    protected abstract void savePermissions(T item, SupportedVendors supportedVendors, FormatVersion formatVersion);

    protected abstract LanguageInfo getLanguageInfo();

    public void actionPerformed(ActionEvent e)
    {
        showCurrentPermissions();
    }

    /**
     * Shows the dialog on the current item and stores the result when the user accepts it and it
     * can be stored. The permissions of a protected item the user may not change are only shown.
     */
    public void showCurrentPermissions()
    {
        PermissionsInfo info = getPermissionInfo();
        // With no current item, no dialog is shown and nothing happens.
        if (info == null)
        {
            return;
        }
        FilePermissionsEditor editor = new FilePermissionsEditor(Manager.getManagerInstance(), templateMarker, info.getSupportedVendors(),
                info.getFormatVersion().arePermissionsEnabled(), processIdentity, new PermissionsEditor.StandardLicensingConfiguration());
        // Read-only only when the item is Securable and the Manager will not let its marker be
        // edited; any other item is editable here.
        boolean readOnly = info.getItem() instanceof Securable && !Manager.canEditMarker(((Securable) info.getItem()).getMarker());
        PermissionsDialog<FilePermissionsEditor> dialog = new PermissionsDialog<FilePermissionsEditor>(parent, getLanguageInfo(), editor, helpInteraction, readOnly);
        // Even if the user presses OK on a read-only dialog, nothing is saved.
        if (dialog.showDialog() && !readOnly)
        {
            FilePermissionsEditor.PermissionsInfo settings = editor.getSettingsForSave();
            // When the editor gives no settings, nothing is saved.
            if (settings != null)
            {
                savePermissions(info.getItem(), settings.supportedVendors, settings.getFormatVersion());
            }
        }
    }
}

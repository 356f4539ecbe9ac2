/*
 * Edits the current control program's permissions by filling in the hooks of the generic
 * AbstractEditPermissionsAction, typed to ControlProgram. getPermissionInfo supplies the program
 * and the supported vendors from its marker. savePermissions writes the chosen vendors back,
 * clears the modified flag and sets encrypted file format from the format version. It then makes
 * the logic page's suppression follow the see-logic permission. Language info is fetched from the
 * internationalization lord at each use rather than stored.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.ui.permissions.AbstractEditPermissionsAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.LogicPageSuppressionOption;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingPermissionsHelpInteraction;

import java.awt.Window;

/**
 * Action to edit a control program's permissions.
 */
public class EditPermissionsAction extends AbstractEditPermissionsAction<ControlProgram> implements EnableDisableLord.Enableable {

    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    private LogicPageSuppressionOption logicPageSuppressionOption;
    private Foundation foundation;

    public EditPermissionsAction(final Window parent, final ControlProgramViewInfoLord controlProgramViewInfoLord, final InternationalizationLord internationalizationLord, final LogicPageSuppressionOption logicPageSuppressionOption, final FrameParentHTMLViewer frameParentHTMLViewer, final Foundation foundation) {
        // The base action gets the template marker from Foundation, the Equipment process identity
        // and a help interaction that displays help through the HTML viewer.
        super(parent, internationalizationLord.getCurrentApplicationLanguageInfo(), Foundation.getTemplateMarker(), ProcessIdentity.Equipment, new SwingPermissionsHelpInteraction(frameParentHTMLViewer));
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        this.logicPageSuppressionOption = logicPageSuppressionOption;
        this.foundation = foundation;
    }

    /**
     * Returns null when no program is current; otherwise the program fills two argument roles,
     * with the vendors read from its marker between them.
     */
    protected PermissionsInfo getPermissionInfo() {

        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null) {
            return null;
        }

        final Marker marker = controlProgram.getMarker();
        final SupportedVendors supportedVendors = marker.getSupportedVendors();
        return new PermissionsInfo(this, controlProgram, supportedVendors, controlProgram);
    }

    @Override
    protected void savePermissions(final ControlProgram controlProgram, final SupportedVendors supportedVendors, final FormatVersion formatVersion) {
        // The vendors are stored before the modified flag is cleared with the OTHER kind and the
        // encryption setting is changed.
        controlProgram.setMarkerPermissions(supportedVendors);
        controlProgram.setModified(false, Modifiable.OTHER);
        // The file is set to encrypted format exactly when the chosen format version has
        // permissions enabled.
        foundation.getServiceDirector().getService(FileSerializationService.class).setEncryptedFileFormat(controlProgram, formatVersion.arePermissionsEnabled());

        // update the logic page suppression to match the see-logic permission
        try {
            final Permissions permissions = supportedVendors.getActivePermissions();
            // The change notification is triggered on the active permissions before the see-logic
            // value is read from them.
            permissions.manualNotifyChange();
            // Suppression is the inverse of PermitSeeLogic: a true value shows the logic page
            // (suppress false), and a false value suppresses it.
            controlProgram.suppressLogicPage(!permissions.getPermissionsValue(PermissionsType.PermitSeeLogic));
            // The option is told after the program has been updated, so it sees the new
            // suppression state.
            logicPageSuppressionOption.suppressLogicPageChanged(controlProgram);
        } catch (PermissionsException e) {
            e.printStackTrace();
        }
    }

    protected LanguageInfo getLanguageInfo() {
        // Fetched from the lord on each call, so it follows the current application language.
        return internationalizationLord.getCurrentApplicationLanguageInfo();
    }
}

/*
 * Connects view-level permission editing to the shared abstract permissions action. This class
 * supplies two hooks. getPermissionInfo loads the vendor settings of whichever view is active.
 * savePermissions stores the edited vendors and format version through the file permissions
 * actuator. The dialog owner is the builder's parent window, and ProcessIdentity.Views marks the
 * kind of process being edited.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.FilePermissionsActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingPermissionsHelpInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.ui.permissions.AbstractEditPermissionsAction;

import java.awt.Window;

public class FilePermissionsAction extends AbstractEditPermissionsAction<View>
{
    private LanguageInfo languageInfo;
    private ViewDirector viewDirector;
    private FilePermissionsActuator filePermissionsActuator;

    public FilePermissionsAction(final ActuatorsDirector actuatorsDirector,
                                 final BuilderUI builder,
                                 final ViewDirector viewDirector,
                                 final LanguageInfo languageInfo,
                                 final TemplateMarker templateMarker)
    {
        // builder.getParent() is cast to Window, so it must be a Window at runtime; otherwise
        // construction throws ClassCastException.
        super((Window) builder.getParent(), languageInfo, templateMarker, ProcessIdentity.Views, new SwingPermissionsHelpInteraction());

        this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;

        filePermissionsActuator = (FilePermissionsActuator) actuatorsDirector.getActuator(FilePermissionsActuator.class);
    }

    protected PermissionsInfo getPermissionInfo()
    {
        // The active view is read at call time, so the permissions shown follow whichever view
        // currently has focus.
        View activeView = viewDirector.getActiveView();

        if (activeView != null) {
            Marker marker = activeView.getPermissionsMarker();
            SupportedVendors supportedVendors = marker.getSupportedVendors();
            // The info bundles this action, the view, its current vendor set from the permissions
            // marker and the view's info; the marker is assumed non-null for an active view.
            return new PermissionsInfo(this, activeView, supportedVendors, activeView.getViewInfo());
        } else {
            // With no active view there is nothing to edit, and null is returned instead of an
            // info object.
            return null;
        }
    }

    protected void savePermissions(final View view, final SupportedVendors supportedVendors, final FormatVersion formatVersion)
    {
        // Marker and format version are stored together in a single actuator call for the given
        // view.
        filePermissionsActuator.setMarkerAndFormatVersion(view, supportedVendors, formatVersion);
    }

    protected LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }
}

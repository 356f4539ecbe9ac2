/*
 * Builds FileServices either from a running Application or from parts supplied directly. The
 * Application overload pulls the foundation, internationalization, error-correction interaction,
 * default permissions and view info lord from the application. It wraps the application and the
 * error-correction interaction in a SwingSerializeInteractionFactory. It then delegates to the
 * second overload, which only adds the foundation's ServiceDirector.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.action;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.interactions.SerializeInteractionFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.interactions.SwingSerializeInteractionFactory;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.PermissionsMarkerHolder;

import org.jetbrains.annotations.NotNull;

public class FileServicesFactory {
    public FileServices create(@NotNull Application application) {
        Foundation foundation = application.getFoundation();
        InternationalizationLord internationalizationLord = application.getInternationalizationLord();
        ErrorCorrectionInteraction errorCorrectionInteraction = application.getErrorCorrectionInteraction();
        // The default permissions become the FileServices permissions holder, so createNew takes
        // its template marker from them.
        PermissionsMarkerHolder defaultPermissions = application.getDefaultPermissions();
        ControlProgramViewInfoLord controlProgramViewInfoLord = application.getControlProgramUI().getControlProgramViewInfoLord();
        // The error-correction interaction is used only here, to build the Swing interaction
        // factory, and is not passed on to FileServices itself.
        SerializeInteractionFactory serializeInteractionFactory = new SwingSerializeInteractionFactory(application, errorCorrectionInteraction);

        return create(foundation, internationalizationLord, defaultPermissions, controlProgramViewInfoLord, serializeInteractionFactory);
    }

    /**
     * Lets callers supply their own SerializeInteractionFactory; FileServices casts the
     * interactions it returns to BasicSerializeErrorInteraction, so they must be of that type.
     */
    public FileServices create(@NotNull Foundation foundation,
                               @NotNull InternationalizationLord internationalizationLord,
                               @NotNull PermissionsMarkerHolder defaultPermissions,
                               @NotNull ControlProgramViewInfoLord controlProgramViewInfoLord,
                               @NotNull SerializeInteractionFactory serializeInteractionFactory) {
        ServiceDirector serviceDirector = foundation.getServiceDirector();
        return new FileServices(serviceDirector, internationalizationLord, defaultPermissions, controlProgramViewInfoLord, serializeInteractionFactory);
    }
}

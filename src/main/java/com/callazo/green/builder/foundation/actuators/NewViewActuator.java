/*
 * Creates a new view of a chosen type and makes it the active view. activate narrows the
 * librarian's supported types through the interaction's filter and lets the interaction pick one
 * when more than one remains. It then builds an instance: a plain one for internal use, otherwise
 * an authored one that a type-specific creation interaction may replace. Creator, lock state,
 * permissions marker, format version and fixer ids are set on it before it goes to the view
 * director. createDefaultView drives the same path with a fixed interaction that answers with the
 * librarian's default type.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.interaction.ViewCreationDirector;
import com.callazo.green.builder.foundation.interaction.ViewCreationInteraction;
import com.callazo.green.builder.foundation.serialization.views.fixer.SourceFixerRunner;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;

import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;

public class NewViewActuator extends ActuatorAbstract {
    private ViewDirector viewDirector;
    private TemplateMarker templateMarker;
    private DefaultFormatVersion defaultFormatVersion;
    private ViewLibrarian viewLibrarian;
    private ViewCreationDirector viewCreationDirector;

    public NewViewActuator(ViewLibrarian viewLibrarian, ViewDirector viewDirector, TemplateMarker templateMarker,
                           DefaultFormatVersion defaultFormatVersion, ViewCreationDirector viewCreationDirector) {
        this.viewLibrarian = viewLibrarian;
        this.viewDirector = viewDirector;
        this.templateMarker = templateMarker;
        this.defaultFormatVersion = defaultFormatVersion;
        this.viewCreationDirector = viewCreationDirector;
    }

    public void activate(NewViewInteraction interaction) {
        Class<? extends View> selectedViewType = getSelectedView(interaction);
        // A null type means no type survived the filter or the interaction returned no choice, and
        // nothing is created or added.
        if (selectedViewType == null)
            return;

        View newView;

        if(interaction.isForInternalUse())
            newView = viewLibrarian.getViewInstance(selectedViewType);
        else {
            newView = viewLibrarian.getAuthoredViewInstance(selectedViewType);

            // The creation director may be null; in that case authored views skip any custom
            // creation step.
            if(viewCreationDirector!=null){

                ViewCreationInteraction viewCreationInteraction = viewCreationDirector.getCreationInteraction(newView.getClass());

                if(viewCreationInteraction!=null){ // this view type has a custom creation interaction

                    ViewCreationInteraction.CreationResponse creationResponse = viewCreationInteraction.selectCreationProperties(newView); // ask how to proceed

                    if(creationResponse==ViewCreationInteraction.CreationResponse.CANCEL) // user canceled view creation
                        return;
                    
                    newView = viewCreationInteraction.getCreationView(); // use custom-created view

                }

            }
        }

        newView.setCreatedBy(interaction.getViewCreator());
        newView.setLockedFromUser(interaction.isViewLockedFromUser());

        // The marker is built from the fully configured view, so it reflects a custom-created
        // replacement rather than the first instance.
        final Marker marker = templateMarker.getMarkerInstance(newView);

        if(License.isSuperSet()){
            marker.getSupportedVendors().setActiveState(VendorId.makeALC(), true);
        }
        newView.setPermissionsMarker(marker);
        // Permission protection and the stored format version both come from the same default
        // format version, which keeps the two settings consistent with each other.
        newView.setPermissionsProtected(defaultFormatVersion.getFormatVersion().arePermissionsEnabled());
        newView.getViewInfo().setFormatVersion(defaultFormatVersion.getFormatVersion());
        // Stores the runner's current fixer ids on the new view as its applied fixes.
        newView.setAppliedFixesIds(SourceFixerRunner.getInstance().getFixerIds());
        // The view is added to the director before it is made active, and both calls receive the
        // same instance.
        viewDirector.addView(newView);
        viewDirector.changeActiveView(newView);
    }

    private Class getSelectedView(NewViewInteraction interaction) {
        List<Class> viewTypes = getFilteredViews(interaction);
        if(viewTypes.size()==0)
            return null;

        Class selectedViewType;

        // With exactly one candidate the interaction is not asked, so its selectNewView never
        // runs. For example, createDefaultView with a single supported type gets that type, even
        // if it differs from the default type.
        if(viewTypes.size()==1) {
            selectedViewType = viewTypes.get(0);
        }
        else
            selectedViewType = interaction.selectNewView(viewTypes);
        return selectedViewType;
    }

    private List<Class> getFilteredViews(NewViewInteraction interaction) {
        List<Class> viewTypes = viewLibrarian.getSupportedViewTypes();
        viewTypes = interaction.filterViews(viewTypes);
        return viewTypes;
    }

    public void createDefaultView() {
        // Nothing is created without a default type. Otherwise the anonymous interaction keeps
        // every supported type, marks the view as neither internal nor locked, and answers any
        // type choice with the default type.
        if(viewLibrarian.getDefaultViewType()==null)
            return;
        activate(new NewViewInteraction() {
            public String getViewCreator() {
                if(ViewLibrarian.isViewBuilderExpressProduct())
                    return "ViewBuilderExpress";
                else
                    return "End User";
            }

            public Class<? extends View> selectNewView(List<Class> viewTypes) {
                return viewLibrarian.getDefaultViewType();
            }

            public File getSystemDirectory() {
                return null;
            }

            public boolean isViewLockedFromUser() {
                return false;
            }

            public boolean isForInternalUse() {
                return false;
            }

            public List<Class> filterViews(List<Class> views) {
                return views;
            }

        });
    }

    public String getTitleResourceKey() {
        return "file.new";
    }

    public ImageIcon getIcon() {
        return VbImage.IMAGE_NEW.getIcon();
    }
}

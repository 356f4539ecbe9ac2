/*
 * Opens views by deserializing them through the serialization director and registering the result
 * with the view director as the active view. Both activate overloads return null and change
 * nothing when deserialization yields no view. Otherwise they drop an unmodified default view,
 * record the file in the recently used list and clear the error flag. The first overload keeps the
 * view unmodified and gives unprotected views a template marker. The second renames the view, ties
 * it to a file name built from the view type, and leaves it modified.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.salamander.api.view.ViewType;

import java.io.File;

import javax.swing.ImageIcon;

public class OpenViewActuator extends ActuatorAbstract{
    private ViewDirector viewDirector;
    private SerializationDirector serializerDirector;
    private TemplateMarker templateMarker;
    private MostRecentlyUsedListManager recentlyUsedListManager;

    public OpenViewActuator(ViewDirector viewDirector, SerializationDirector serializerDirector, TemplateMarker templateMarker, MostRecentlyUsedListManager recentlyUsedListManager) {
        this.viewDirector = viewDirector;
        this.serializerDirector = serializerDirector;
        this.templateMarker = templateMarker;
        this.recentlyUsedListManager = recentlyUsedListManager;
    }

    public String getTitleResourceKey() {
        return "file.open";
    }

    public ImageIcon getIcon() {
        return VbImage.IMAGE_OPEN.getIcon();
    }

    public View activate(SerializationDirector.SerializeInInteraction interaction, LanguageInfo languageInfo) {
        View view = serializerDirector.serializeIn(interaction, null, viewDirector, languageInfo);

        if (view != null) {
            viewDirector.removeUnmodifiedDefaultView();
            recentlyUsedListManager.addFile(view.getFile());
            view.setModified(false);
            view.setViewErrorFlag(0); // clear the view error state

            // Views without permission protection get a marker from the template
            if(!view.isPermissionsProtected()){
                final Marker marker = templateMarker.getMarkerInstance(view);

                if(License.isSuperSet()){
                    marker.getSupportedVendors().setActiveState(VendorId.makeALC(), true);
                }

                view.setPermissionsMarker(marker);
            }

            viewDirector.addView(view);
            viewDirector.changeActiveView(view);
        }
        return view;
    }

    /**
     * Unlike the first overload, this one applies no template marker, marks the view modified and
     * stamps it with a fixed last-editor name.
     */
    public View activate(SerializationDirector.SerializeInInteraction interaction, LanguageInfo languageInfo, String viewName, ViewType viewType) {
        View view = serializerDirector.serializeIn(interaction, null, viewDirector, languageInfo);

        if (view != null) {
            viewDirector.removeUnmodifiedDefaultView();
            view.setName(viewName);
            view.setModified(true);
            view.setLastEditedBy("EquipmentBuilder");

            try {
                final File viewFile = new File(viewName + getExtension(viewType));

                view.setFile(viewFile);
                view.setNamedView(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            recentlyUsedListManager.addFile(view.getFile());
            view.setViewErrorFlag(0); // clear the view error state
            viewDirector.addView(view);
            viewDirector.changeActiveView(view);
        }
        return view;
    }

    /**
     * Maps bacview1 and bacview2 to ".bacview" and every other type to ".view"; for example, a
     * view named Pump of type bacview2 gets the file Pump.bacview.
     */
    private String getExtension(ViewType viewType) {
        final String extension;
        switch (viewType) {
            case bacview1:
            case bacview2:
                extension = ".bacview";
                break;
            default:
                extension = ".view";
                break;
        }

        return extension;
    }
}

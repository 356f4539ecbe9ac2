/*
 * Holds the TemplateMarker that Foundation supplies at construction, exposes it, and creates
 * per-Source markers from it. It applies vendor permission settings to the marker and saves or
 * restores it in a user preferences node. That node is chosen by the package of the class given at
 * construction.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.logicbuilder.foundation.Foundation;

import java.util.prefs.Preferences;

public class PermissionsMarkerHolder
{
    private Class parentPreferencesClass;
    private TemplateMarker templateMarker;

    public PermissionsMarkerHolder(Class parentPreferencesClass)
    {
        this.parentPreferencesClass = parentPreferencesClass;
        templateMarker = Foundation.getTemplateMarker();
    }

    public Marker getMarker(Source source)
    {
       return templateMarker.getMarkerInstance(source);
    }

    public TemplateMarker getTemplateMarker()
    {
        return templateMarker;
    }

    public void setPermission(SupportedVendors supportedVendors, boolean arePermissionsEnabled)
    {
        try
        {
            // If setPermissions throws, the stack trace is printed and the enabled-by-default flag
            // is left unchanged.
            Manager.setPermissions(templateMarker, supportedVendors.getActivePermissions());
            templateMarker.setArePermissionsEnabledByDefault(arePermissionsEnabled);
        }
        catch (PermissionsException e)
        {
            e.printStackTrace();
        }
        // This call sits outside the try, so the supported vendors are applied even when setting
        // the permissions failed.
        Manager.setSupportedVendors(templateMarker, supportedVendors);
    }

    public void save()
    {
        Preferences pref;
        // The node depends only on the package of parentPreferencesClass, so save and restore
        // reach the same data only when they are given classes from the same package.
        pref = Preferences.userNodeForPackage(parentPreferencesClass);
        templateMarker.save(pref);
    }

    public void restore()
    {
        Preferences pref;
        pref = Preferences.userNodeForPackage(parentPreferencesClass);
        templateMarker.restore(pref);
    }
}

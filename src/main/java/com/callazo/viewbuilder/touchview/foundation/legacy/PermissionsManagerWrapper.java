/*
 * Exposes the static permission operations of Manager as instance methods on a lazily created
 * Spring component. Each method passes its arguments unchanged to the static method of Manager
 * with the same name, then returns that result or lets its exceptions propagate.
 */
package com.callazo.viewbuilder.touchview.foundation.legacy;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/* Class necessary because methods in Manager class are static, messing with spring metaphysics */
@Component
@Lazy
public class PermissionsManagerWrapper
{
    public boolean isPermitted(PermissionsType permissionsType, Marker marker)
    {
        return Manager.isPermitted(permissionsType, marker);
    }

    /**
     * Any exception Manager raises while reading from dataInputter reaches the caller unchanged,
     * which is why the method declares throws Exception.
     */
    public Marker getPermissionsMarkerFromDataInputter(DataInputter dataInputter, ProcessIdentity processIdentity, SourceType sourceType)throws Exception
    {
        return Manager.getPermissionsMarkerFromDataInputter(dataInputter, processIdentity, sourceType);
    }

    public void serializeOut(Marker marker, DataOutputterEx dataOutputter)throws Exception{
        Manager.serializeOut(marker, dataOutputter);
    }

    public TemplateMarker createTemplateMarker(ProcessIdentity processIdentity)
    {
        // The explicit type argument makes the generic createMarker return a TemplateMarker for
        // the given process identity.
        return Manager.<TemplateMarker>createMarker(processIdentity);
    }
}

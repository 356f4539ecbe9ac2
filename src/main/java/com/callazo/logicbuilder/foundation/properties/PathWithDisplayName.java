package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * A path with an associated display name, for use when a property is to be displayed; the
 * path will be associated with a name if the referenced microblock in that path is not private.
 * This indicates what the public name of the microblock is being referenced. The path continues
 * to a specific private microblock.
 * <p>
 * This interface is preferred over {@link PathWithDisplayNameInstance} so that other types of
 * implementations can safely implement as a less specific implementation class will ensure 
 * the possibility of an more derived class whose implementation can be ignored via type "upcasting" and loss of
 * functionality.
 */
public interface PathWithDisplayName extends Path {
    
    /** Gets the display name key for the path */
    public String getDisplayNameKey();
    
}

package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * A path with an associated display name, for use when a property is to be displayed; the
 * path will be associated with a name if the referenced microblock in that path is not private.
 * This indicates what the public name of the microblock is being referenced. The path continues
 * to a specific private microblock.
 * <p>
 * This is for use by helper methods that want to allow any type of implementation of a "path with
 * display name", due to a less specific implementation class not ensuring the possibility of an more
 * derived class whose implementation can be ignored via type "upcasting" and loss of functionality.
 * If type upcasting is not a problem in the class or method you are working with, use the {@link PathWithDisplayName} interface
 * instead, and use the {@link PathWithDisplayName#getDisplayNameKey()} accessor instead of the 
 * {@link PathWithDisplayNameInstance#displayNameKey} member.
 */
public class PathWithDisplayNameInstance extends PathInstance implements PathWithDisplayName {

        protected String displayNameKey;

        public PathWithDisplayNameInstance(Path path) {
            // The display name key is left null, which equals below treats as matching any key of
            // the other object.
            this(path.getPath(), path.getAttribute(), null);
        }
        
        public PathWithDisplayNameInstance(Path path, String displayNameKey) {
            this(path.getPath(), path.getAttribute(), displayNameKey);
        }
        
        public PathWithDisplayNameInstance(String path, String attribute, String displayNameKey)  {
            super(path, attribute);
            this.displayNameKey = displayNameKey;
        }
        
        public String getDisplayNameKey() {
            return displayNameKey;
        }

        @Override
        public boolean equals(Object obj) {
            // A plain PathInstance is compared on path and attribute alone, so the display name
            // key is ignored for it.
            if(obj instanceof PathInstance && !(obj instanceof PathWithDisplayNameInstance)) {
                // if the other object is just a Path and not a PathWithDisplayName, ignore the display name
                // key in our comparison.
                return super.equals(obj);
            }
            if (!(obj instanceof PathWithDisplayNameInstance)) {
                return false;
            }

            PathWithDisplayNameInstance other = (PathWithDisplayNameInstance) obj;
            // A null key on either side matches any key.
            if (displayNameKey != null && other.displayNameKey != null && !displayNameKey.equals(other.displayNameKey)) {
                return false;
            }

            // Path and attribute must still match once the keys agree.
            return super.equals(obj);                                                                      
        }

    }

package com.callazo.logicbuilder.foundation.properties;

/**
 * Contains an association between a microblock's localeable name, the job's reference name for the microblock,
 * and a flag indicating wheter a resource key has been set by the user or not.
 * 
 */
public class ResourceAssociation {
    private String displayName;
    private String referenceName;
    private boolean isResourceKey;
    
    public ResourceAssociation(String displayName, String referenceName, boolean isResourceKey) {
        this.displayName = displayName;
        this.referenceName = referenceName;
        this.isResourceKey = isResourceKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public boolean isResourceKey() {
        return isResourceKey;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResourceAssociation)) {
            return false;
        }
        
        ResourceAssociation resourceAssociation = (ResourceAssociation) obj;
        // Throws if either side has a null name, and the resource key flag is not compared.
        // hashCode is not overridden, so equal objects may hash apart.
        return resourceAssociation.displayName.equalsIgnoreCase(displayName) && 
                        resourceAssociation.referenceName.equalsIgnoreCase(referenceName);
    }
    
    @Override
    public String toString() {
        return referenceName+" = "+displayName+" "+(isResourceKey ? "(is a resource key)" : "(is not a resource key)");
    }
}

package com.callazo.thirdparty.foundation;

/**
 * A member of a discovered object group. The member wraps the discovered object along with generated data used to supply
 * the proposed engineering model consumer with proposed names and flags. Client code can modify the names and flags but
 * should only do so through the users expectation that the given modules and points will actually be created or not. The
 * modifications are only consulted when grouping options change.
 * 
 * @see GeneratorObjectInfo
 */
public class DiscoveredObjectGroupMember {
    private DiscoveredObjectGroup parentGroup;
    private DiscoveredObject discoveredObject;
    private GeneratorObjectInfo generatorObjectInfo;
    private boolean isDuplicatedReferenceName;

    /**
     * The member is tied to its parent group, which is fixed when the member is created.
     */
    DiscoveredObjectGroupMember(DiscoveredObjectGroup parentGroup,
            DiscoveredObject discoveredObject, GeneratorObjectInfo generatorObjectInfo) {
        this.discoveredObject = discoveredObject;
        this.parentGroup = parentGroup;
        this.generatorObjectInfo = generatorObjectInfo;
    }

    public DiscoveredObjectGroup getParentGroup() {
        return parentGroup;
    }

    public DiscoveredObject getDiscoveredObject() {
        return this.discoveredObject;
    }

    public GeneratorObjectInfo getGeneratorObjectInfo() {
        return this.generatorObjectInfo;
    }

    public boolean isDuplicatedReferenceName() {
        return isDuplicatedReferenceName;
    }

    /**
     * Marks the the member as being the duplicate of another member with respect to point reference name.
     */
    public void setDuplicatedReferenceNameInternal(boolean duplicatedReferenceName) {
        // This also overwrites the parent group's flag, so clearing a single member can clear the
        // group flag while other members are still duplicates.
        isDuplicatedReferenceName = duplicatedReferenceName;

        parentGroup.setHasMemberWithDuplicatedReferenceName(duplicatedReferenceName);
    }

    public String toString() {
        return this.discoveredObject.toString();
    }
}

package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Tool to help find a property path for a microblock when a client
 * has a particular microblock's external name.
 * 
 */
public class PathLocator {

    private MicroblockDefinition microblockDefinition;
    
    /**
     * Create an instance of a path locator
     * @param microblockDefinition the microblock definition object associated with the microblock 
     * in which navigation of private children will occur
     */
    public PathLocator(MicroblockDefinition microblockDefinition) {
        this.microblockDefinition = microblockDefinition;
    }

    public Path findPathForExternalNameFromPieces(String soughtExternalName) {
        // Note I avoid checking if the external name is found on the public inputs and outputs because there
        // is public access, and whoever called findPathForExternalName should check that, not this method.
        if (soughtExternalName == null) {
            // to maintain consistency with invalid inputs, a NULL external name is just not found.
            return null;
        }
        // Searches only the editor definition pieces; public inputs and outputs are left for the
        // caller to check.
        return findPathForExternalNameFromPieces(microblockDefinition.getEditorDefinitionPieces(), soughtExternalName);
    }

    /**
     * Recursively locates a property path from the EDFs contained within the microblock
     * corresponding to a given external name (also referred to as an alias)
     * @param editorDefinitionPieces a list of editor definition fields at the level of name resolution
     * @return the {@link PathInstance} corresponding to the external name, or null if the path could not be found
     */
    private Path findPathForExternalNameFromPieces( List<EditorDefinitionPiece> editorDefinitionPieces,String soughtExternalName) {
        
        // Depth-first in list order: the first match wins, even if a later sibling or a deeper
        // piece has the same name.
        for (EditorDefinitionPiece editorDefinitionPiece : editorDefinitionPieces) {
            // first, and most importantly, check it's not inside of me.
            Path path = findPathForExternalNameFromSinglePieceAndChildren(editorDefinitionPiece, soughtExternalName);
            if (path != null) {
                return path;
            }
        }
        // fall thru if not found
        return null;
    }

	private Path findPathForExternalNameFromSinglePieceAndChildren(EditorDefinitionPiece editorDefinitionPiece,String soughtExternalName) {
		if (editorDefinitionPiece instanceof ExternalNamedPiece) {
		    ExternalNamedPiece externalNamedPiece = (ExternalNamedPiece)editorDefinitionPiece;
		    String externalName = externalNamedPiece.getExternalName();
		    // The match ignores case, and a null external name on a piece never matches.
		    if (soughtExternalName.equalsIgnoreCase(externalName)) {
		        return externalNamedPiece.getPropertyPath();
		    }
		}
		// not for me; check my children.
		return findPathForExternalNameFromPieces(editorDefinitionPiece.getChildPieces(), soughtExternalName);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public boolean equals(Object that) {
        // Compares every field by reflection, so two locators are equal only if their microblock
        // definitions are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}

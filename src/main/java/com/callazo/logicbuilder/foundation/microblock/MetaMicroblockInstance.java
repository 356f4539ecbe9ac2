/*
 * A microblock instance bound to a meta context and, optionally, to a parent block. Setting a
 * parent also writes the parent's reference name, in the default value set, into the property
 * named by the definition's first comparable "parent" entry. Highlighting is forwarded to the
 * parent. Equality compares unique ID, reference name, definition name, default value set and
 * context, and hashing uses all of these except the unique ID.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;

import org.jetbrains.annotations.Nullable;

public class MetaMicroblockInstance extends MicroblockInstance
{
    private MetaContextID metaContextID;
    private Microblock parent;

    /**
     * Kept here as well as passed to the superclass, because setParent, equals and hashCode read
     * it.
     */
    protected ValueSetIdentifier defaultValueSetIdentifier;

    MetaMicroblockInstance(MetaContextID metaContextID, MicroblockDefinition microblockDefinition,
                           ValueSetIdentifier defaultValueSetIdentifier, String referenceName)
    {
        super(microblockDefinition, defaultValueSetIdentifier);
        this.metaContextID = metaContextID;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;

        // The name comes from the creating definition, for example meta0.
        setReferenceName(referenceName);
    }

    public MetaContextID getMetaContextID()
    {
        return metaContextID;
    }

    public boolean isMetaMicroblock()
    {
        return true;
    }

    public Microblock getParent()
    {
        return parent;
    }

    public void setParent(@Nullable Microblock parent)
    {
        this.parent = parent;

        Path parentPath;
        // Any exception while reading the first "parent" entry leaves parentPath null, so no
        // property is written. This covers an absent key, an empty list or an entry that is not a
        // Path.
        try
        {
            parentPath = (Path) microblockDefinition.getComparableProperties().get("parent").get(0);
        }
        catch (Exception e)
        {
            parentPath = null;
        }

        // A null parent only clears the field; a value written by an earlier call stays in the
        // overrides.
        if (parent != null && parentPath != null)
            propertyOverrides.setPropertyValue(defaultValueSetIdentifier, parentPath, parent.getReferenceName());
    }

    public void highlight(Graphics2D g2, float zoomFactor, Color highlightColor, ValueSetIdentifier valueSetIdentifier)
    {
        // Without a parent, nothing is drawn.
        if (parent != null)
            parent.highlight(g2, zoomFactor, highlightColor, valueSetIdentifier);
    }

    public void strongerHighlight(Graphics2D g2, float zoomFactor, Color highlightColor, ValueSetIdentifier valueSetIdentifier)
    {
        if (parent != null)
            parent.strongerHighlight(g2, zoomFactor, highlightColor, valueSetIdentifier);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof MetaMicroblockInstance))
            return false;

        MetaMicroblockInstance that = (MetaMicroblockInstance) o;

        if (this.getUniqueID() != that.getUniqueID())
            return false;
        if (!this.getReferenceName().equals(that.getReferenceName()))
            return false;
        if (!this.getDefinitionName().equals(that.getDefinitionName()))
            return false;
        if (!defaultValueSetIdentifier.equals(that.defaultValueSetIdentifier))
            return false;
        // Contexts are compared by identity, not with equals.
        if (metaContextID != that.metaContextID)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;

        // The unique ID is left out of the hash. Equal instances still hash alike, because every
        // field hashed here is also compared in equals.
        result = metaContextID.hashCode();
        result = 31 * result + getReferenceName().hashCode();
        result = 31 * result + getDefinitionName().hashCode();
        result = 31 * result + defaultValueSetIdentifier.hashCode();

        return result;
    }
}

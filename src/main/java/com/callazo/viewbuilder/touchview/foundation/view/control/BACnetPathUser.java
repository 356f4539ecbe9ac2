/*
 * Holds at most one BACnet path for a control and enforces what may be stored: only BACnetPath
 * instances, and only ones that report a path. Each BACnet control owns one and forwards getPath,
 * setPath, collectPaths, getPathType and hasErrors to it, so these rules define their path
 * behaviour. Equality, hash code and string form are built by reflection over the single field.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class BACnetPathUser implements PathUser
{
    private BACnetPath bacnetPath;

    public BACnetPathUser(){}

    public BACnetPathUser(BACnetPath gqlPath)
    {
        this.setPath(gqlPath);
    }

    @Override
    @JsonProperty("BACP")
    public Path getPath()
    {
        return bacnetPath;
    }

    @Override
    public void setPath(Path path)
    {
        // The field is cleared before the checks. A non-BACnet argument therefore throws with the
        // old path already gone, and a BACnetPath whose hasPath() is false leaves the field null.
        bacnetPath = null;
        if (path != null)
        {
            if (!(path instanceof BACnetPath))
            {
                throw new RuntimeException("Illegal assignment.  Argument must be type BACnetPath.");
            }
            if(path.hasPath()){
                bacnetPath = (BACnetPath) path;
            }
        }
    }

    @Override
    public List<Path> collectPaths()
    {
        ArrayList<Path> allPaths = new ArrayList<>();

        if (bacnetPath != null && bacnetPath.hasPath())
            allPaths.add(bacnetPath);

        return allPaths;
    }

    @Override
    public Path.Type getPathType()
    {
        return Path.Type.BACnet;
    }

    public boolean hasErrors(){
        return bacnetPath == null || !bacnetPath.hasPath() || !bacnetPath.isValidPath();
    }

    @Override
    public boolean equals(Object other)
    {
        // Because empty paths are never stored, two users given different empty paths compare
        // equal, since both hold null.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}

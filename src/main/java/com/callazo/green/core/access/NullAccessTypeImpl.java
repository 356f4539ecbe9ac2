/*
 * Provides an AccessTypeSpecifier that records only an AccessType and answers questions about that
 * type. Every other accessor, the parser and setIndex throw UnsupportedOperationException.
 * PropAccessType extends it with ACCESS_TYPE_PROP and overrides the property, index, context,
 * optional, priority and propSize accessors, plus fromString and setIndex. On that subclass those
 * calls work, while encoding, size, pad, skip, position and the Gen5 lookups still throw.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

public class NullAccessTypeImpl implements AccessTypeSpecifier
{

    /**
     * Set once by the constructor and never reassigned in this class; getType, getTypeAsEnum and
     * isType all read it.
     */
    private AccessType type;

    public NullAccessTypeImpl(AccessType type)
    {
        this.type = type;
    }

    public AccessType getTypeAsEnum()
    {
        return type;
    }

    public String getType()
    {
        return type.toString();
    }

    public boolean isType(AccessType t)
    {
        // Compares by identity, which is exact for enum constants; a null argument yields false
        // unless the stored type is also null.
        return type == t;
    }

    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        // Throws the unchecked UnsupportedOperationException rather than the declared checked
        // exception, so a subclass that parses specifiers must override this method.
        throw new UnsupportedOperationException("Method fromString(StringTokenizer toks) is not implemented.");
    }


    public Encoding getEncodingAsEnum()
    {
        throw new UnsupportedOperationException("Method getEncodingAsEnum() is not Supported");
    }

    public int getSize()
    {
        throw new UnsupportedOperationException("Method getSize() is not Supported");
    }

    public String getEncoding()
    {
        throw new UnsupportedOperationException("Method getEncoding() is not Supported");
    }

    public int getPad()
    {
        throw new UnsupportedOperationException("Method getPad() is not Supported");
    }

    public int getSkip()
    {
        throw new UnsupportedOperationException("Method getSkip() is not Supported");
    }

    public int getContext()
    {
        throw new UnsupportedOperationException("Method getContext() is not Supported");
    }

    public int getOptional()
    {
        throw new UnsupportedOperationException("Method getOptional() is not Supported");
    }

    public int getPosition()
    {
        throw new UnsupportedOperationException("Method getPosition() is not Supported");
    }

    public int getProperty()
    {
        throw new UnsupportedOperationException("Method getProperty() is not Supported");
    }

    public Gen5PropertyId getGen5PropertyId(CoreNode coreNode, Gen5Type type)
    {
        // The node and Gen5 type arguments are ignored here; the Gen5 lookups in this base class
        // always throw.
        throw new UnsupportedOperationException("Method getGen5PropertyId() is not Supported");
    }

    public int getIndex()
    {
        throw new UnsupportedOperationException("Method getIndex() is not Supported");
    }

    public int getPriority()
    {
        throw new UnsupportedOperationException("Method getPriority() is not Supported");

    }

    public int getPropSize()
    {
        throw new UnsupportedOperationException("Method getPropSize() is not Supported");

    }

    public Gen5PropertyGroupPath getPropertyGroupPath(CoreNode coreNode, Gen5Type type)
    {
        throw new UnsupportedOperationException("Method getPropertyGroupPath() is not Supported");
    }

    public CoreNode getPropertyGroupOwner(CoreNode coreNode)
    {
        throw new UnsupportedOperationException("Method getPropertyGroupOwner() is not Supported");
    }

    public void setIndex(int index)
    {
        // Because this base throws, only subclasses that override setIndex, such as
        // PropAccessType, accept an index.
        throw new UnsupportedOperationException("Method setIndex(int index) not supported.");
    }
}

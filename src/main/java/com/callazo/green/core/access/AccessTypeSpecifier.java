/*
 * Contract for the part of an access string before the ';', which describes the data: its type,
 * size, encoding, position and Gen5 property details. Methods that take a CoreNode receive the
 * owner from AccessSpecifierImpl on each call.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

public interface AccessTypeSpecifier
{
    AccessType getTypeAsEnum();
    String getType();
    int getSize();
    String getEncoding();
    Encoding getEncodingAsEnum();
    int getPad();
    int getSkip();
    int getContext();
    int getOptional();
    int getPosition();
    int getProperty();
    Gen5PropertyId getGen5PropertyId(CoreNode owner, Gen5Type genVersion);
    int getIndex();
    int getPropSize();
    Gen5PropertyGroupPath getPropertyGroupPath(CoreNode owner, Gen5Type type);
    CoreNode getPropertyGroupOwner(CoreNode owner);
    int getPriority();
    /**
     * Receives a tokenizer whose type keyword has already been read, and consumes the remaining
     * comma-separated fields.
     */
    void fromString(StringTokenizer accessTokens)
            throws InvalidAccessSpecifierException;
    boolean isType(AccessType type);
    void setIndex(int index);
}

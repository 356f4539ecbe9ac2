/*
 * Holds one column's description as built by MetadataAccessImpl.getColumns from a JDBC columns
 * result: name, type code, type name, length, digits and nullability. All fields are final and set
 * once in the constructor, then read through getters. equals and hashCode use all six fields, so
 * instances that describe the same column are interchangeable as set members or map keys.
 */
package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.ColumnMetadata;

import org.jetbrains.annotations.NotNull;

public class ColumnMetadataImpl implements ColumnMetadata
{
    @NotNull
    private final String name;
    /**
     * JDBC type code taken from column 5 of the columns result, that is a java.sql.Types value.
     */
    private final int rawType;
    /**
     * Only the first token of the driver's type name, cut at a parenthesis or space, so
     * "VARCHAR(20)" is stored as "VARCHAR".
     */
    @NotNull
    private final String typeName;
    private final int length;
    private final int digits;
    /**
     * True only when the JDBC NULLABLE value is 1, so unknown nullability counts as false.
     */
    private final boolean allowsNull;

    public ColumnMetadataImpl(@NotNull String name,
                              int rawType,
                              @NotNull String typeName,
                              int length,
                              int digits,
                              boolean allowsNull)
    {
        this.name = name;
        this.rawType = rawType;
        this.typeName = typeName;
        this.length = length;
        this.digits = digits;
        this.allowsNull = allowsNull;
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    public int getRawType()
    {
        return rawType;
    }

    @NotNull
    public String getTypeName()
    {
        return typeName;
    }

    public int getLength()
    {
        return length;
    }

    public int getDigits()
    {
        return digits;
    }

    public boolean doesAllowNull()
    {
        return allowsNull;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // An exact class match rather than instanceof, so a subclass instance never equals this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        ColumnMetadataImpl that = (ColumnMetadataImpl) o;

        return allowsNull == that.allowsNull &&
                digits == that.digits &&
                length == that.length &&
                rawType == that.rawType &&
                name.equals(that.name) &&
                typeName.equals(that.typeName);
    }

    @Override
    public int hashCode()
    {
        int result = name.hashCode();
        result = 31 * result + rawType;
        result = 31 * result + typeName.hashCode();
        result = 31 * result + length;
        result = 31 * result + digits;
        result = 31 * result + (allowsNull ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ColumnMetaData[name='" + getName() + '\'' +
                ", rawType=" + getRawType() +
                ", typeName='" + getTypeName() + '\'' +
                ", length=" + getLength() +
                ", digits=" + getDigits() +
                ", allowNull=" + doesAllowNull() +
                ']';
    }
}

/*
 * Models a user-defined conditional whose first operand is a BACnet path and whose second operand
 * is text, a number or another BACnet path, as the inherited value2Type selects. The constructor
 * and updateValues set the shared comparator, type and text first, then attach the first path and
 * rebuild the second path from the text. The paths and their indexes are exposed to JSON and
 * handed to ConditionalLibrarian through collectPaths. Equality covers every operand, so the
 * librarian can spot duplicates.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(use= JsonTypeInfo.Id.MINIMAL_CLASS, include= JsonTypeInfo.As.PROPERTY, property="@class")
public class BACnetCustomConditional extends CustomConditionalBase implements PathUser
{
    /**
     * Holds only BACnet paths; setPath turns any other Path kind into null.
     */
    private BACnetPath value1Path;
    /**
     * Parsed from value2 by setValue2, and left unchanged while value2Type is not Path.
     */
    private BACnetPath value2Path;

    @Deprecated
    public BACnetCustomConditional() {
        // For Jackson
    }

    public BACnetCustomConditional(ConditionalKey conditionalKey, BACnetPath value1Path, Comparator comparator, OperandType value2Type, String value2) {
        super(conditionalKey, comparator, value2Type, value2);
        // super must run first, so value2Type is already set when setValue2 decides whether to
        // build value2Path.
        setPath(value1Path);
        setValue2(value2);
    }

    @JsonProperty("v1BACP")
    public Path getPath() {
        // A path object with no actual path counts as absent, so callers and JSON see null.
        if (value1Path != null && value1Path.hasPath()) {
            return value1Path;
        }

        return null;
    }

    @JsonProperty("v1BACP.index")
    public int getPathIndex() {
        if (getPath() != null) {
            return getPath().getIndex();
        }

        return -1;
    }

    @Override
    public void setPath(Path value1Path) {
        this.value1Path = null;
        if (value1Path != null && value1Path instanceof BACnetPath) {
            this.value1Path = (BACnetPath) value1Path;
        }
    }

    @JsonProperty("v2BACP")
    public BACnetPath getPath2() {
        // The stored value2Path is returned only for a Path operand, so an object kept from an
        // earlier Path type stays hidden.
        if (value2Type == OperandType.Path) {
            return value2Path;
        }

        return null;
    }

    @JsonProperty("v2BACP.index")
    public int getPath2Index() {
        if (getPath2() != null) {
            return getPath2().getIndex();
        }

        return -1;
    }

    @Override
    public void setValue2(String value2) {
        super.setValue2(value2);

        // For Text or Number operands only the text is stored, and value2Path is not rebuilt.
        if (value2Type == OperandType.Path) {
            value2Path = new BACnetPath(getValue2());
        }
    }

    @Override
    void updateValues(CustomConditionalBase customConditional) {
        super.updateValues(customConditional);
        // Runs after super.updateValues, so value2Type already holds the new type; a source with
        // no path, or a non-BACnet one, leaves value1Path null.
        setPath(customConditional.getPath());
        setValue2(customConditional.getValue2());
    }

    @Override
    public List<Path> collectPaths() {
        List<Path> gqlPaths = new ArrayList<Path>();
        // The first path is added as stored; the second only when value2 is a path operand.
        gqlPaths.add(value1Path);
        if (getPath2() != null) {
            gqlPaths.add(getPath2());
        }

        return gqlPaths;
    }

    @Override
    public Path.Type getPathType() {
        return Path.Type.BACnet;
    }

    @Override
    public String toString() {
        if (value1Path == null || value1Path.getPath().isEmpty()) {
            return "New";
        } else {
            // Example: path "AV1" with GreaterThan and value2 "5" gives "AV1 > 5", while True
            // gives "AV1 is TRUE" because boolean comparators take no second operand.
            StringBuilder builder = new StringBuilder(value1Path.getPath()).append(" ");
            builder.append(comparator.toString());
            if (!comparator.isBoolean()) {
                builder.append(" ").append(value2);
            }
            return builder.toString();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Conditional.equals compares only type, so the operand checks below decide equality.
        if (!super.equals(o)) return false;

        BACnetCustomConditional that = (BACnetCustomConditional) o;

        if (comparator != that.comparator) return false;
        if (value1Path != null ? !value1Path.equals(that.value1Path) : that.value1Path != null) return false;
        if (value2 != null ? !value2.equals(that.value2) : that.value2 != null) return false;
        if (value2Path != null ? !value2Path.equals(that.value2Path) : that.value2Path != null) return false;
        if (value2Type != that.value2Type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        result = 31 * result + (value1Path != null ? value1Path.hashCode() : 0);
        result = 31 * result + (value2Type != null ? value2Type.hashCode() : 0);
        result = 31 * result + (value2 != null ? value2.hashCode() : 0);
        return result;
    }
}

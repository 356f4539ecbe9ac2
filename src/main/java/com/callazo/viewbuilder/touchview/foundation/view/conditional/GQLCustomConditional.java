/*
 * Models a user-defined conditional whose first operand is a GQL path and whose second operand is
 * text, a number or another GQL path, as value2Type selects. Construction and updateValues set the
 * inherited comparator, type and text first, then attach the first path and rebuild the second
 * path from the text. Paths and their indexes are written to JSON under short property names, with
 * absent second paths left out. Equality covers every operand, so ConditionalLibrarian can merge
 * duplicates.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson writes the listed properties first, ahead of the rest.
 */
@JsonPropertyOrder({"value2type", "value2"})
@JsonTypeInfo(use= JsonTypeInfo.Id.MINIMAL_CLASS, include= JsonTypeInfo.As.PROPERTY, property="@class")
public class GQLCustomConditional extends CustomConditionalBase implements PathUser
{
    // Holds only GQL paths; setPath turns any other Path kind into null.
    private GQLPath value1Path;
    // Parsed from value2 by setValue2, and left unchanged while value2Type is not Path.
    private GQLPath value2Path;

    @Deprecated
    public GQLCustomConditional() {
        // For Jackson
    }

    public GQLCustomConditional(ConditionalKey conditionalKey, GQLPath value1Path, Comparator comparator, OperandType value2Type, String value2) {
        super(conditionalKey, comparator, value2Type, value2);
        setPath(value1Path);
        // super must run first, so value2Type is already set when setValue2 decides whether to
        // build value2Path.
        setValue2(value2);
    }

    @JsonProperty("v1GQLP")
    public Path getPath() {
        // A path object with no actual path counts as absent, so callers and JSON see null.
        if (value1Path != null && value1Path.hasPath()) {
            return value1Path;
        }

        return null;
    }

    @JsonProperty("v1GQLP.index")
    public int getPathIndex() {
        if (getPath() != null) {
            return getPath().getIndex();
        }

        return -1;
    }

    @Override
    public void setPath(Path value1Path) {
        this.value1Path = null;
        if (value1Path != null && value1Path instanceof GQLPath) {
            this.value1Path = (GQLPath) value1Path;
        }
    }

    // Omitted from JSON when null, which covers every Text or Number operand.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("v2GQLP")
    public GQLPath getValue2Path() {
        // The stored value2Path is returned only for a Path operand, so an object kept from an
        // earlier Path type stays hidden from JSON and collectPaths.
        if (value2Type == OperandType.Path) {
            return value2Path;
        }

        return null;
    }

    // NegativeOneFilter decides whether this index, or the -1 returned without a second path, is
    // written.
    @JsonInclude(value=JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("v2GQLP.index")
    public int getPath2Index() {
        if (getValue2Path() != null) {
            return getValue2Path().getIndex();
        }

        return -1;
    }

    @Override
    public void setValue2(String value2) {
        super.setValue2(value2);

        // For Text or Number operands only the text is stored, and value2Path is not rebuilt.
        if (value2Type == OperandType.Path) {
            value2Path = new GQLPath(getValue2());
        }
    }

    @Override
    void updateValues(CustomConditionalBase customConditional) {
        super.updateValues(customConditional);
        // Runs after super.updateValues, so value2Type already holds the new type; a source with
        // no path, or a non-GQL one, leaves value1Path null.
        setPath(customConditional.getPath());
        setValue2(customConditional.getValue2());
    }

    @Override
    public List<Path> collectPaths() {
        List<Path> gqlPaths = new ArrayList<Path>();
        // The first path is added as stored; the second only when value2 is a path operand.
        gqlPaths.add(value1Path);
        if (getValue2Path() != null) {
            gqlPaths.add(getValue2Path());
        }

        return gqlPaths;
    }

    @Override
    public Path.Type getPathType() {
        return Path.Type.GQL;
    }

    @Override
    public String toString() {
        if (value1Path == null || value1Path.getPath().isEmpty()) {
            return "New";
        } else {
            // Example: path "temp" with LessOrEqual and value2 "20" gives "temp ≤ 20", while False
            // gives "temp is FALSE" because boolean comparators take no second operand.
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

        GQLCustomConditional that = (GQLCustomConditional) o;

        if (comparator != that.comparator) return false;
        if (value1Path != null ? !value1Path.equals(that.value1Path) : that.value1Path != null) return false;
        if (value2 != null ? !value2.equals(that.value2) : that.value2 != null) return false;
        if (value2Path != null ? !value2Path.equals(that.value2Path) : that.value2Path != null) return false;
        if (value2Type != that.value2Type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals, so equal objects still hash alike.
        int result = super.hashCode();
        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        result = 31 * result + (value1Path != null ? value1Path.hashCode() : 0);
        result = 31 * result + (value2Type != null ? value2Type.hashCode() : 0);
        result = 31 * result + (value2 != null ? value2.hashCode() : 0);
        return result;
    }
}

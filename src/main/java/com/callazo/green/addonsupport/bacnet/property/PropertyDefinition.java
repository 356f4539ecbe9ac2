package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.property.PriorityPropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a property by identifier and type, with optional array index and command priority
 * supplied by subclasses.
 */
public class PropertyDefinition<P extends BACnetAny> implements Comparable<PropertyDefinition> {
    @NotNull
    private PropertyIdentifier propId;
    @NotNull
    private PropertyType<P> type;

    protected PropertyDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier propId) {
        this.propId = propId;
        this.type = type;
    }

    /**
     * -1 means no array index; subclasses override this, and equals, hashCode and compareTo all
     * read it through this method.
     */
    public int getIndex() {
        return -1;
    }

    /**
     * Return the command priority, or -1 if priority is not specified.
     */
    public int getPriority() {
        return -1;
    }

    /**
     * Create a PropertyDefinition with the specified command priority for accessing a Commandable property.
     * @param priority  The priority to assign this command.
     * @return A PriorityPropertyDefinition with the specified priority.
     */
    public PropertyDefinition<P> priority(int priority) {
        // Priorities outside 1 to 16 throw, so a PriorityPropertyDefinition never holds an
        // out-of-range value.
        if (priority >= 1 && priority <= 16) {
            return new PriorityPropertyDefinition<>(this, priority);
        }
        throw new IllegalArgumentException("Command priority must be between 1 and 16, inclusive");
    }

    /**
     * @return the propId Code for the property encoded or to be encoded
     */
    @NotNull
    public PropertyIdentifier getIdentifier() {
        return propId;
    }

    /**
     * @return the type Type to decode next or last decoded
     */
    @NotNull
    public PropertyType<P> getType() {
        return type;
    }

    /**
     * Compare two property definitions for the purpose of sorting in an array.
     * @param o The other property definition.
     * @return positive if greater, negative if less, zero if equal.
     * @see java.lang.Comparable
     */
    @Override
    public int compareTo(PropertyDefinition o) {
        // Sorts by property identifier first, then by index, so a whole-property definition at -1
        // sorts before its indexed elements. Type and priority are not compared, so two
        // definitions can compare equal yet be unequal under equals.
        int propDiff = propId.getId() - o.propId.getId();
        if (propDiff != 0) return propDiff;
        return getIndex() - o.getIndex();
    }


    /**
     * @return human friendly string
     */
    @Override
    public String toString() {
        return "PropertyDefinition{" +
                "propId=" + propId +
                ", type=" + type +
                '}';
    }

    /**
     * @return true if two objects are equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyDefinition)) return false;

        PropertyDefinition<?> that = (PropertyDefinition) o;

        // Priority takes part in equality, so the same property at two priorities counts as two
        // distinct keys.
        return propId.equals(that.propId) && type.equals(that.type) && getIndex() == that.getIndex() &&
                getPriority() == that.getPriority();
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals so equal definitions hash alike.
        int result = propId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + Integer.hashCode(getIndex());
        result = 31 * result + Integer.hashCode(getPriority());
        return result;
    }

}

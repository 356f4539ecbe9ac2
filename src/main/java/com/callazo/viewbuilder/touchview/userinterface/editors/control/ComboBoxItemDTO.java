/*
 * Pairs a display name with a value for a combo box, and toString returns the name the box shows.
 * Two items are equal when both name and value are equal, and hashCode uses the same two parts.
 * The builders accept nulls, so a null value such as the "<no link>" entry compares without error.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ComboBoxItemDTO<T> {

	private String itemName;
	private T item;

	public ComboBoxItemDTO(String itemName, T item) {
		this.itemName = itemName;
		this.item = item;
	}

	public String toString() {
		return itemName;
	}

	public T getItem() {
		return item;
	}

    public boolean equals(final Object that) {
        if (that instanceof ComboBoxItemDTO) {
            // The unchecked cast is harmless here because only the two fields are compared.
            ComboBoxItemDTO<T> other = (ComboBoxItemDTO<T>) that;

            EqualsBuilder builder = new EqualsBuilder();
            builder.append(this.itemName,other.itemName);
            builder.append(this.item,other.item);
            return builder.isEquals();
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(itemName);
        builder.append(item);
        return builder.toHashCode();
    }

}

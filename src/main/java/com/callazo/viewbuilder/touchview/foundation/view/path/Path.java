package com.callazo.viewbuilder.touchview.foundation.view.path;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stored JSON records implementations by class name relative to this package. Renaming or moving
 * BACnetPath or GQLPath stops older data from deserializing.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface Path {
	/**
	 * Get the path to the item.
	 * @return {@link String} The path to the item, otherwise {@code null} if there is no associated path.
	 */
	public String getPath();
	
	/**
	 * Returns {@code true} if there exists an associated path to this item. For non-GQL path types, it checks to
	 * see if the general String path is populated or not.
	 * @return Returns {@code true} if a path exists.
	 */
	public boolean hasPath();

	/**
	 * Set the path.
	 * @param path {@link String} A path to set within this {@link Path} implementation.
	 */
	public void setPath(String path);
	
	/**
	 * Get the index.
	 * @return int The index.
	 */
	public int getIndex();
	
	/**
	 * Set the index.
	 * @param index int The index.
	 */
	public void setIndex(int index);
	
	/**
	 * Reset the index to its initial/default value.
	 */
	public void resetIndex();
	
	/**
	 * Returns {@code true} if there is a valid path according to rules defined by the implementing class.
	 * @return {@link boolean} Returns {@code true} if there is a valid path, otherwise {@code false}.
	 */
	@JsonIgnore
	public boolean isValidPath();
	
	/**
	 * Compare this object with the object passed to determine it's equality.
	 * @param that {@link Object} The object to compare this object with.
	 * @return {@code true} if the two items are equal, otherwise {@code false}.
	 */
	@Override
	public boolean equals(Object that);
	
	/**
	 * Create the hash code for this object.
	 * @return int The has code value.
	 */
	@Override
	public int hashCode();
	
	/**
	 * Create a {@link String} representation of this object.
	 * @return {@link String} This objects state and information.
	 */
	@Override
	public String toString();

	/**
	 * Returns true if a non-empty path exists.
	 * @return True if a non-empty path exists, false otherwise
	 */
	@JsonIgnore
	public boolean isPopulated();
	
	/**
	 * Types of supported paths.
	 */
	public static enum Type {
		/**
		 * toString gives the label, "Microblock" for GQL. getPathType matches the constant name,
		 * "GQL", so passing the label returns null.
		 */
		BACnet("BACnet"),
		GQL("Microblock");
		
		/** The path type name. */
		private String name;
		
		/**
		 * Constructor.
		 * @param name {@link String} The path type string name.
		 */
		private Type(String name) {
			this.name = name;
		}
		
		/**
		 * Get the path type name.
		 * @return {@link String} The path type name.
		 */
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Find the path type associated with this name.
	 * @param pathTypeName {@link String} The path type name you would like to find the path type for.
	 * @return Type The first path type enumerator that matches the path type name, otherwise {@code null}.
	 */
	public static Type getPathType(String pathTypeName) {
		// Case-sensitive match on the constant name. A null or unknown name returns null.
		for (Path.Type type : Path.Type.values()) {
			if (type.name().equals(pathTypeName)) {
				return type;
			}
		}
		return null;
	}
}
